package com.netease.mpay.oversea.data.codec;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Base64 text for stored bytes, MD5 digests and their hex or file-name-safe forms.
 */
public class ByteCodec {
    public static String encode(byte[] data) {
        // NO_WRAP keeps the text on one line with no line breaks.
        return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Null or malformed text gives null.
     */
    public static byte[] decode(String text) {
        if (text == null) {
            return null;
        }
        try {
            return Base64.decode(text, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // An empty digest gives an empty string from toHex.
            return new byte[0];
        }
    }

    public static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // %02x prints each byte as two lowercase digits and treats it as unsigned, so -1 gives
            // "ff" and 10 gives "0a".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Safe to use as a file name.
     */
    public static String encodeToString(byte[] data) {
        // URL_SAFE writes '-' and '_' in place of '+' and '/', and NO_PADDING drops '='.
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
