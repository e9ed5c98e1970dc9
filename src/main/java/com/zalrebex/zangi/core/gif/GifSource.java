package com.zalrebex.zangi.core.gif;

/** Where a GIF came from: the app's own GIF search. */
public enum GifSource {
    GIPHY;

    public static GifSource getDefault() {
        return GIPHY;
    }
}
