/*
 * Null-safe test that a String or CharSequence has at least one character.
 */
package com.dalteria.core.utils;

public class StringUtils {

    public static boolean hasLength (CharSequence str) {
        return (str != null && str.length() > 0);
    }

    public static boolean hasLength(String str) {
        return hasLength((CharSequence) str);
    }
}
