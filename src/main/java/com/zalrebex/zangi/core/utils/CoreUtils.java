package com.zalrebex.zangi.core.utils;

/** Small helpers for strings and numbers. */
public final class CoreUtils {

    private CoreUtils() {
    }

    public static boolean isEmptyString(String value) {
        return value == null || value.isEmpty();
    }

    /** The number a string spells, or defValue when it spells none. */
    public static long toLongOrDefault(String value, long defValue) {
        if (value == null) {
            return defValue;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }
}
