/*
 * Null-aware equality and emptiness checks for any CharSequence; equality compares contents
 * character by character, so a String and a StringBuilder holding the same text count as equal.
 */
package com.leon.lfilepickerlibrary.util;

public class CharSequenceUtil {

    /**
     * Checking for equality between two strings
     */
    public static boolean equals(CharSequence actual, CharSequence expected) {
        // The same reference, including both being null, is equal.
        if (actual == expected) {
            return true;
        }

        if (actual == null || expected == null) {
            return false;
        }

        final int length = actual.length();
        if (length != expected.length()) {
            return false;
        }

        // Two Strings use String.equals; other pairs fall through to the per-character loop.
        if (actual instanceof String && expected instanceof String) {
            return actual.equals(expected);
        }

        for (int i=0;i<length;i++) {
            if (actual.charAt(i) != expected.charAt(i)){
                return false;
            }
        }
        return true;
    }

    /**
     * Check if string is empty
     */
    public static boolean isEmpty(CharSequence charSequence) {
        if (charSequence == null || charSequence.length() == 0) {
            return true;
        }
        return false;
    }
}
