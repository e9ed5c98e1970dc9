package com.zalrebex.zangi.core.media;

import com.zalrebex.zangi.core.wrapper.VideoProducerWrapper;

/**
 * Sends this side's camera video of one call through the engine's producer, showing it in a
 * preview. Call media is a device (see the engine stand-in): no frames flow, so the counts stay 0.
 */
public class VideoProducer {
    private final VideoProducerWrapper wrapper;
    private MyProxyVideoProducerPreview preview;
    private boolean running;
    private boolean paused;
    private boolean frozen;
    private boolean highQuality = true;

    public VideoProducer(VideoProducerWrapper wrapper) {
        this.wrapper = wrapper;
    }

    public void setPreview(MyProxyVideoProducerPreview preview) {
        this.preview = preview;
    }

    public void start() {
        running = true;
    }

    public void startCapture() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public void setOnPause(boolean paused) {
        this.paused = paused;
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    /** Switches between high and low quality; returns 1 when the quality changed. */
    public int adjustQuality(boolean quality) {
        if (highQuality == quality) {
            return 0;
        }
        highQuality = quality;
        return 1;
    }

    /** The size of the camera frames, in pixels (the device captures 640 x 480). */
    public static int getPreviewWidth() {
        return 640;
    }

    public static int getPreviewHeight() {
        return 480;
    }

    /** The camera's rotation from the display's natural orientation, in degrees. */
    public static int getCameraRotation() {
        return 0;
    }

    public int getSentCount() {
        return 0;
    }

    public int getReceivedCount() {
        return 0;
    }
}
