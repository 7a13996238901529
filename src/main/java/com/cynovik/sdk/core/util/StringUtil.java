package com.cynovik.sdk.core.util;

/**
 * String helpers for sorting titles.
 */
public class StringUtil {

    private StringUtil() {
    }

    /**
     * Compares ignoring case. Null sorts before any string, so a missing title comes first.
     */
    public static int compareIgnoreCase(String lhs, String rhs) {
        if (lhs == null || rhs == null) {
            return lhs == null ? (rhs == null ? 0 : -1) : 1;
        }
        return lhs.compareToIgnoreCase(rhs);
    }
}
