/*
 * Decodes a Base64 string into bytes through android.util.Base64 with the DEFAULT flag.
 */
package ru.pelraro.util;

import android.util.Base64;

public class Base64Util {

    /**
     * Standard Base64 with padding; throws IllegalArgumentException on bad input.
     */
    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
