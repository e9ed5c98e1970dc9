package com.zalrebex.zangi.core.utils;

/** Setting keys and their defaults. */
public final class DefaultValues {
    /** Password used when none is stored. */
    public static final String DEFAULT_PASSWORD = "";
    /** Setting: the push token last registered with the server. */
    public static final String PUSH_TOKEN = "PUSH_TOKEN.com.beint.zangi.core.c.b";

    private DefaultValues() {
    }
}
