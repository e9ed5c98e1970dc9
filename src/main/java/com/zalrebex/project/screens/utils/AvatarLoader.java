package com.zalrebex.project.screens.utils;

import android.content.Context;

/**
 * Avatar loading for a list: the avatar size and default image, and whether loading waits while
 * the list is flung (setPauseWork).
 */
public class AvatarLoader {
    private static AvatarLoader instance;

    private final int imageSize;
    private final int defaultImageRes;
    private volatile boolean pauseWork;

    private AvatarLoader(int imageSize, int defaultImageRes) {
        this.imageSize = imageSize;
        this.defaultImageRes = defaultImageRes;
    }

    /** The shared loader, made again when the size or the default image differ. */
    public static synchronized AvatarLoader getInstance(Context context, int imageSize, int defaultImageRes) {
        if (instance == null || instance.imageSize != imageSize || instance.defaultImageRes != defaultImageRes) {
            instance = new AvatarLoader(imageSize, defaultImageRes);
        }
        return instance;
    }

    public int getImageSize() {
        return imageSize;
    }

    public int getDefaultImageRes() {
        return defaultImageRes;
    }

    public boolean isPauseWork() {
        return pauseWork;
    }

    public void setPauseWork(boolean pauseWork) {
        this.pauseWork = pauseWork;
    }
}
