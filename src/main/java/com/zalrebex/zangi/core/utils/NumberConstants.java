package com.zalrebex.zangi.core.utils;

/** The is_zangi value of a number: 1 for a number of an app user, 0 otherwise. */
public enum NumberConstants {
    notInternalNumber(0),
    internalNumber(1);

    private final int value;

    NumberConstants(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public int getZangiValue() {
        return value;
    }
}
