package com.talribex.mobile.android.core.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes strings for the PIN and pattern locks, the crypto bridge module and the storage.
 */
public class HashUtil {

    /**
     * Returns the digest of the UTF-8 bytes of data under the named algorithm as lower-case hex.
     * An unknown algorithm throws NoSuchAlgorithmException.
     */
    public static String hash(String data, String algorithm) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        byte[] bytes = digest.digest(data.getBytes(Charset.forName("UTF-8")));
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
