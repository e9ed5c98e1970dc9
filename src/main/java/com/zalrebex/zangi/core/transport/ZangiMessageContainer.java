/*
 * Carries a GIF picked for sending as an immutable value: all six fields are set once in the
 * constructor and are only read through getters afterwards.
 */
package com.zalrebex.zangi.core.transport;

import com.zalrebex.zangi.core.gif.GifSource;

/** A GIF picked for sending: its address, the local file and thumbnail, its size and source. */
public class ZangiMessageContainer {

    private final String url;
    private final String path;
    private final String thumbPath;
    private final float width;
    private final float height;
    private final GifSource source;

    /**
     * Takes every value as given, with no checks: null paths or a zero or negative width and
     * height pass through unchanged to the getters.
     */
    public ZangiMessageContainer(String url, String path, String thumbPath, float width, float height, GifSource source) {
        this.url = url;
        this.path = path;
        this.thumbPath = thumbPath;
        this.width = width;
        this.height = height;
        this.source = source;
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public GifSource getSource() {
        return source;
    }
}
