package com.zalrebex.project.core.utils;

import java.security.SecureRandom;

/** String helpers of the project tree. */
public final class ZangiStringUtils {
    private static final String CHAR_NUMERIC = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom random = new SecureRandom();

    private ZangiStringUtils() {
    }

    /** A random password of letters and digits of the given length. */
    public static String generateRandPass(int length) {
        StringBuilder password = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            password.append(CHAR_NUMERIC.charAt(random.nextInt(CHAR_NUMERIC.length())));
        }
        return password.toString();
    }
}
