/*
 * Stores values as files under a key-value directory, then reads or deletes them by path. Each
 * putKeyValueItem overload builds a path from the storage root, an optional user-id folder, the
 * numeric id and an optional extension. It replaces any file already there, writes the value and
 * returns the path, or null when writing fails. Callers keep that path for getKeyValueItem or
 * deleteKeyValueItem.
 */
package com.talribex.mobile.android.core.util;

import android.content.Context;
import android.os.Environment;

import com.talribex.mobile.android.core.storage.UserItem;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

public class FileStorageHelper {

	/**
	 * Created at class load; the private constructor keeps this the only instance.
	 */
	private static FileStorageHelper instance = new FileStorageHelper();

	public static final String KEYVALUES = "/keyvalues/";

	private FileStorageHelper() {
	}

	public static FileStorageHelper getInstance() {
		return instance;
	}

	/**
	 * Writes the string with the platform default charset. The path is root + user id + separator
	 * + id: user 42 with id 7 gives ".../keyvalues/42/7", while a null user or a user id of -1
	 * gives ".../keyvalues/7".
	 */
	public String putKeyValueItem(Context context, UserItem user, long id,
			String valueString) {
		String filePath = getKeyValueStoragePath(context)
				+ ((user != null && user.getId() != -1L) ? user.getId()
						+ File.separator : "") + id;
		FileOutputStream fileOut = null;
		File keyvalue = new File(filePath);

		// Only the parent folders are created, so the target name stays free for the new file.
		if (keyvalue.getParentFile() != null) {
			keyvalue.getParentFile().mkdirs();
		}

		// Deleting first means the write always starts from an empty file.
		if (keyvalue.exists()) {
			keyvalue.delete();
		}

		try {
			keyvalue.createNewFile();
			fileOut = new FileOutputStream(keyvalue);

			OutputStreamWriter streamWriter = new OutputStreamWriter(fileOut);

			streamWriter.write(valueString, 0, valueString.length());
			streamWriter.flush();

			return filePath;

		} catch (FileNotFoundException exp) {
			exp.printStackTrace();
		} catch (IOException exp) {
			exp.printStackTrace();
		} finally {
			if (fileOut != null) {
				try {
					fileOut.close();
				} catch (IOException exp) {
					exp.printStackTrace();
				}
			}

		}

		// Reached only after an exception, so null means nothing usable was written.
		return null;
	}

	/**
	 * Uses the app's folder on external storage when it is mounted, else the internal files
	 * directory. The result ends in "/keyvalues/" so ids append directly. The root follows the
	 * mount state at each call, so callers should keep full returned paths.
	 */
	public static String getKeyValueStoragePath(Context context) {
		String localPath = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			localPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/Android/data/"
					+ context.getPackageName()
					+ KEYVALUES;
		} else {
			localPath = context.getFilesDir().getAbsolutePath() + KEYVALUES;
		}

		return localPath;
	}

	public String putKeyValueItem(Context context, UserItem user, long id,
			byte[] valueBytes) {
		String filePath = getKeyValueStoragePath(context)
				+ ((user != null && user.getId() != -1L) ? user.getId()
						+ File.separator : "") + id;
		FileOutputStream fileOut = null;
		File keyvalue = new File(filePath);

		// mkdirs creates the whole path, leaf included, as directories. The exists check then
		// deletes that empty leaf directory and leaves its parents in place for createNewFile.
		keyvalue.mkdirs();

		if (keyvalue.exists()) {
			keyvalue.delete();
		}

		try {
			keyvalue.createNewFile();
			fileOut = new FileOutputStream(keyvalue);

			DataOutputStream streamWriter = new DataOutputStream(fileOut);

			streamWriter.write(valueBytes, 0, valueBytes.length);
			streamWriter.flush();

			return filePath;

		} catch (FileNotFoundException exp) {
			exp.printStackTrace();
		} catch (IOException exp) {
			exp.printStackTrace();
		} finally {
			if (fileOut != null) {
				try {
					fileOut.close();
				} catch (IOException exp) {
					exp.printStackTrace();
				}
			}

		}

		return null;
	}

	/**
	 * Like the byte overload, but appends "." + fileType when fileType is not null, so id 7 with
	 * "jpg" gives ".../7.jpg".
	 */
	public String putKeyValueItem(Context context, UserItem user, long id,
			byte[] valueBytes, String fileType) {
		String filePath = getKeyValueStoragePath(context)
				+ ((user != null && user.getId() != -1L) ? user.getId()
						+ File.separator : "") + id
				+ (fileType != null ? "." + fileType : "");
		FileOutputStream fileOut = null;
		File keyvalue = new File(filePath);

		keyvalue.mkdirs();

		if (keyvalue.exists()) {
			keyvalue.delete();
		}

		try {
			keyvalue.createNewFile();
			fileOut = new FileOutputStream(keyvalue);

			DataOutputStream streamWriter = new DataOutputStream(fileOut);

			streamWriter.write(valueBytes, 0, valueBytes.length);
			streamWriter.flush();

			return filePath;

		} catch (FileNotFoundException exp) {
			exp.printStackTrace();
		} catch (IOException exp) {
			exp.printStackTrace();
		} finally {
			if (fileOut != null) {
				try {
					fileOut.close();
				} catch (IOException exp) {
					exp.printStackTrace();
				}
			}

		}

		return null;
	}

	/**
	 * Copies the stream in 1024-byte chunks until read returns -1. The input stream is left open
	 * for the caller to close.
	 */
	public String putKeyValueItem(Context context, UserItem user, long id,
			InputStream stream, String fileType) {
		String filePath = getKeyValueStoragePath(context)
				+ ((user != null && user.getId() != -1L) ? user.getId()
						+ File.separator : "") + id
				+ (fileType != null ? "." + fileType : "");
		FileOutputStream fileOut = null;
		File keyvalue = new File(filePath);

		if (keyvalue.getParentFile() != null) {
			keyvalue.getParentFile().mkdirs();
		}

		if (keyvalue.exists()) {
			keyvalue.delete();
		}

		try {
			keyvalue.createNewFile();
			fileOut = new FileOutputStream(keyvalue);

			// Create a DataOutputStream
			DataOutputStream streamWriter = new DataOutputStream(fileOut);
			byte[] buffer = new byte[1024];
			int len;

			while ((len = stream.read(buffer)) != -1) {
				streamWriter.write(buffer, 0, len);
			}
			streamWriter.flush();

			return filePath;

		} catch (FileNotFoundException exp) {
			exp.printStackTrace();
		} catch (IOException exp) {
			exp.printStackTrace();
		} finally {
			if (fileOut != null) {
				try {
					fileOut.close();
				} catch (IOException exp) {
					exp.printStackTrace();
				}
			}

		}

		return null;
	}

	/**
	 * Reads the whole file into memory in 2048-byte chunks. Returns null for a missing path, a
	 * directory or a read error, and an empty array for an empty file.
	 */
	public byte[] getKeyValueItem(String filePath) {
		File keyValue = new File(filePath);
		byte[] bytes = null;

		if (keyValue.exists() && !keyValue.isDirectory()) {

			FileInputStream fileIn = null;
			ByteArrayOutputStream byteOut = null;
			try {
				fileIn = new FileInputStream(keyValue);
				DataInputStream in = new DataInputStream(fileIn);
				byte[] buffer = new byte[2048];
				int len;
				byteOut = new ByteArrayOutputStream();
				while ((len = in.read(buffer)) > -1) {
					byteOut.write(buffer, 0, len);
				}
				// read file and return data
				bytes = byteOut.toByteArray();
			} catch (FileNotFoundException exp) {
				exp.printStackTrace();
			} catch (Throwable exp) {
				exp.printStackTrace();
			} finally {
				if (fileIn != null) {
					try {
						fileIn.close();
					} catch (IOException exp) {
						exp.printStackTrace();
					}
				}
				if (byteOut != null) {
					try {
						byteOut.close();
					} catch (IOException exp) {
						exp.printStackTrace();
					}
				}
			}
		}
		return bytes;
	}

	/**
	 * Missing paths are ignored, and the result of delete is not checked.
	 */
	public void deleteKeyValueItem(String filePath) {
		File key = new File(filePath);
		if (key.exists()) {
			key.delete();
		}
	}

}
