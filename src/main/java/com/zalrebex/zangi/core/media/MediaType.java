/*
 * Call media kinds; isAudioOrVideo holds for every constant, so only null yields false.
 */
package com.zalrebex.zangi.core.media;

/** Media of a call. */
public enum MediaType {
    Audio,
    AudioVideo,
    Video;

    public static boolean isAudioOrVideo(MediaType type) {
        return type == Audio || type == AudioVideo || type == Video;
    }
}
