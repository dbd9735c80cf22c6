package com.zenlevio.im.util;

/**
 * Standard Base64 (with padding, no line breaks), as used for every HTTP body and reply and for
 * QR code payloads.
 */
public class Base64 {

    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    /**
     * Decodes Base64 text; line breaks and other whitespace are skipped. Malformed text throws
     * IllegalArgumentException.
     */
    public static byte[] decode(String text) {
        return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
    }

}
