package com.talribex.mobile.android.core.bridge.modules;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Checks on the values the appStorage module stores.
 */
public class KeyValidator {

    /**
     * True for base64 data (plain or as a "data:...;base64," url) that decodes to a PNG, JPEG or
     * PDF file, told by the first bytes of the decoded data.
     */
    public static boolean isBase64AndFixImage(String value) {
        String data = value;
        if (value.startsWith("data:") && value.indexOf(',') > 0) {
            data = value.substring(value.indexOf(',') + 1);
        }
        byte[] bytes;
        try {
            bytes = Base64.decode(data, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return false;
        }
        String start = new String(bytes, 0, Math.min(bytes.length, 4), Charset.forName("ISO-8859-1"));
        return start.startsWith("\u0089PNG") || start.startsWith("\u00ff\u00d8\u00ff") || start.startsWith("%PDF");
    }

    /**
     * The 8-4-4-4-12 hex form, e.g. "123e4567-e89b-12d3-a456-426614174000".
     */
    public static boolean isUuid(String value) {
        return value.matches("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    }

    /**
     * A whole number without a sign, so a failed insert's "-1" does not pass.
     */
    public static boolean isInt(String value) {
        return value.matches("[0-9]+");
    }
}
