package io.ixmevo.agent.core.util;

import java.util.Locale;

/**
 * Null-safe string helpers
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * @return true if the string is not null and has a non-whitespace character
     */
    public static boolean hasValue(String str) {
        return str != null && str.trim().length() > 0;
    }

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * Locale independent; returns null for null.
     */
    public static String toUpperCase(String str) {
        return str != null ? str.toUpperCase(Locale.ENGLISH) : null;
    }

    /**
     * Locale independent; returns null for null.
     */
    public static String toLowerCase(String str) {
        return str != null ? str.toLowerCase(Locale.ENGLISH) : null;
    }

}
