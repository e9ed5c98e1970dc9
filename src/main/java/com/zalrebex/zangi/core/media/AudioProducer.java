package com.zalrebex.zangi.core.media;

import com.zalrebex.zangi.core.wrapper.AudioProducerWrapper;

/**
 * Sends this side's microphone audio of one call through the engine's producer. Call media is a
 * device (see the engine stand-in): this keeps the capture state that the session sets.
 */
public class AudioProducer {
    private final AudioProducerWrapper wrapper;
    private String sessionId;
    private boolean running;
    private boolean paused;
    private boolean enabled = true;
    private boolean muted;
    private int route;

    public AudioProducer(AudioProducerWrapper wrapper) {
        this.wrapper = wrapper;
    }

    public void init(String sessionId) {
        this.sessionId = sessionId;
    }

    public void start() {
        running = true;
    }

    /** Audio flows while started, enabled, not paused and not muted. */
    public boolean isAudioActive() {
        return running && enabled && !paused && !muted;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setRoutingMode(int route) {
        this.route = route;
    }

    public void setAudioRoute(int route) {
        this.route = route;
    }

    public void release() {
        running = false;
    }
}
