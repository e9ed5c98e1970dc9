package com.zalrebex.project.core.enums;

/** Which contacts the contacts tab lists: all, users of the app, or the others. */
public enum SearchFilterType {
    ALL,
    ZANGI,
    NON_ZANGI;

    public int getOrdinal() {
        return ordinal();
    }

    public static SearchFilterType fromOrdinal(int ordinal) {
        SearchFilterType[] values = values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : ALL;
    }
}
