package com.zenlevio.im.util;

import android.text.SpannableString;

/**
 * Turns message text into a CharSequence for list rows.
 */
public class HtmlUtils {

    private static final int MAX_LENGTH = 200;

    /**
     * Returns the text as a span string, cut to its first 200 characters when cut is true. A null
     * text gives null.
     */
    public static CharSequence transform200SpanString(String text, boolean cut) {
        if (text == null) {
            return null;
        }
        if (cut && text.length() > MAX_LENGTH) {
            text = text.substring(0, MAX_LENGTH);
        }
        return new SpannableString(text);
    }

}
