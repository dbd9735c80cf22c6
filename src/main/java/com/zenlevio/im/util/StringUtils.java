package com.zenlevio.im.util;

/**
 * String helpers for message text.
 */
public class StringUtils {

    /**
     * Turns HTML entities in message text back into the characters they stand for. A null text
     * gives "".
     */
    public static String replaceSpecialChar(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&apos;", "'")
                .replace("&#39;", "'")
                .replace("&nbsp;", " ")
                .replace("&amp;", "&");
    }

}
