/*
 * Stand-in for the native engine's call media kinds (see ZangiWrapper).
 */
package com.zalrebex.zangi.core.wrapper;

public enum RtmpMediaType {
    rtmp_media_audio,
    rtmp_media_audiovideo,
    rtmp_media_video
}
