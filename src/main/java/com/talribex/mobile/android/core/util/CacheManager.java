/*
 * Picks one base directory for the app's temp, database, image and localStorage folders and hands
 * out paths under it. On the first getInstance call, init measures free space on internal storage
 * and, when mounted, on external storage. It picks internal when that has more than
 * REQUIRED_TEMP_SPACE free, otherwise external if that qualifies and is writable, and internal as
 * the last resort, then creates the four subfolders. The chosen base is static, so the static
 * getTempDir and clearAll use it too and need init to have run first.
 */
package com.talribex.mobile.android.core.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class CacheManager {

    private static final String TAG = "FileStorageHelper";
    private final static int cacheSize = 2 * 1024 * 1024;

    /**
     * 100 MiB, or 104,857,600 bytes; a base qualifies only with strictly more free space than
     * this.
     */
    private static final int REQUIRED_TEMP_SPACE = 100 * 1024 * 1024;

    private static String intStorageBase = null;
    private static String extStorageBase = null;
    private static boolean isSDCardMounted = false;
    private static boolean isInited = false;

    private static CacheManager instance = new CacheManager();

    /**
     * Set only by init; before that, the path getters join null into the path and return strings
     * that begin with "null".
     */
    private static String currentStorageBase;
    private static String tempStoragePath = File.separator + "temp";
    private static String dbStoragePath = File.separator + "databases";
    private static String imageStoragePath = File.separator + "image";
    private static String localStoragePath = File.separator + "localStorage";

    public CacheManager() {}

    public void init(Context context) {
        intStorageBase = context.getFilesDir().getAbsolutePath();
        extStorageBase = Environment.getExternalStorageDirectory().getAbsolutePath();

        StatFs intStats = new StatFs(Environment.getDataDirectory().getAbsolutePath());
        long intFreeSize;
        // The Long variants exist only above API 17. On older releases one operand is widened to
        // long before multiplying, so that, for example, 1,000,000 blocks of 4,096 bytes give
        // 4,096,000,000 instead of overflowing int.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            intFreeSize = intStats.getAvailableBlocksLong() * intStats.getBlockSizeLong();
        } else {
            intFreeSize = intStats.getAvailableBlocks() * (long) intStats.getBlockSize();

        }
        long extFreeSize = 0;
        boolean storageOk = isMedialMounted();
        if (storageOk) {
            try {
                Logger.info(CacheManager.class, "Storage mounted");
                // If StatFs throws here, extFreeSize stays 0 and the suffix below is never added,
                // so external storage cannot be chosen.
                StatFs extStats = new StatFs(extStorageBase);

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    extFreeSize = extStats.getAvailableBlocksLong() * extStats.getBlockSizeLong();
                } else {
                    extFreeSize = extStats.getAvailableBlocks() * (long) extStats.getBlockSize();
                }
                // The external base becomes the external root plus "/Android/data/", the package
                // name and "/.rbc".
                extStorageBase += "/Android/data/";
                String packageName = context.getPackageName();
                extStorageBase += packageName;
                extStorageBase    += "/.rbc";
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Logger.info(CacheManager.class, "Storage unmounted");
        }
        Logger.info(CacheManager.class, "Storage: intFreeSize="+intFreeSize+" extFreeSize="+extFreeSize);
        // Example: 50 MiB free internally with 200 MiB on mounted, writable external storage
        // selects external; when both are under the limit, the "Bad case" branch falls back to
        // internal.
        if (intFreeSize > REQUIRED_TEMP_SPACE) {
            currentStorageBase = intStorageBase;
        } else if (storageOk && extFreeSize > REQUIRED_TEMP_SPACE
                && !Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED_READ_ONLY)) {
            currentStorageBase = extStorageBase;
        } else {
            Logger.info(CacheManager.class, "Bad case");
            currentStorageBase = intStorageBase;
        }
        initDirs();
        isInited = true;
    }

    /**
     * mkdirs creates each folder along with any missing parents; a folder that already exists is
     * left as it is.
     */
    private void initDirs() {
        File tempStorage = new File(currentStorageBase + tempStoragePath);
        if (tempStorage.mkdirs()) {
            tempStorage.mkdir();
        }
        File imageStorage = new File(currentStorageBase + imageStoragePath);
        if(imageStorage.mkdirs()){
            imageStorage.mkdir();
        }
        File dbStorage = new File(currentStorageBase + dbStoragePath);
        if(dbStorage.mkdirs()){
            dbStorage.mkdir();
        }
        File localStorageStorage = new File(currentStorageBase + localStoragePath);
        if(localStorageStorage.mkdirs()){
            localStorageStorage.mkdir();
        }
    }

    public static synchronized void notifyIntent(Intent intent) {
        isSDCardMounted = true;
    }

    private static boolean isMedialMounted() {
        return (Environment.getExternalStorageState()).equals(
                Environment.MEDIA_MOUNTED);
    }

    public static String getTempDir() {
        return currentStorageBase + tempStoragePath;
    }

    public String getDataBaseDir(){
        return currentStorageBase + dbStoragePath;
    }

    public String getImageStorageDir() {
        return currentStorageBase + imageStoragePath;
    }

    /**
     * Runs init only on the first call; later calls return the same instance and ignore the
     * context.
     */
    public static CacheManager getInstance(Context context) {
        if (!isInited) {
            instance.init(context);
        }
        return instance;
    }

    /**
     * Empties the database, image and localStorage trees but leaves the temp folder untouched.
     */
    public static void clearAll() {
        File dbFile = new File(currentStorageBase + dbStoragePath);
        deleteFiles(dbFile);
        File imageFile = new File(currentStorageBase + imageStoragePath);
        deleteFiles(imageFile);
        File localStorageFile = new File(currentStorageBase + localStoragePath);
        deleteFiles(localStorageFile);
    }

    /**
     * Deletes regular files recursively but keeps every directory in place, nested ones included.
     */
    private static void deleteFiles(File file){
        if(file.exists() && file.isDirectory()){
            File[] files = file.listFiles();
            for(File f : files){
                if(f.exists()){
                    if(f.isDirectory()){
                        deleteFiles(f);
                    } else{
                        f.delete();
                    }
                }
            }
        }
    }

    /**
     * Copies with FileChannel.transferTo, looping because one call may move fewer bytes than
     * requested, and stops early if a call moves nothing. Returns true only when position reaches
     * the source size. Opening the target truncates any existing file.
     */
    public static boolean directCopy(File sourceLocation, File targetLocation) {
        FileChannel in = null;
        FileChannel out = null;
        boolean result = false;
        try {
            in = new FileInputStream(sourceLocation).getChannel();
            out = new FileOutputStream(targetLocation).getChannel();
            long size = in.size();
            long position = 0;
            long count;
            while (position < size && (count = in.transferTo(position, size - position, out)) > 0) {
                position += count;
            }
            result = position == size;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if(out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
