package com.zalrebex.zangi.core.media;

import com.zalrebex.zangi.core.wrapper.AudioConsumerWrapper;

/**
 * Plays the other party's audio of one call through the engine's consumer. Call media is a device
 * (see the engine stand-in): this keeps the playback state that the session sets.
 */
public class AudioConsumer {
    private final AudioConsumerWrapper wrapper;
    private String sessionId;
    private boolean running;
    private boolean paused;
    private boolean muted;

    public AudioConsumer(AudioConsumerWrapper wrapper) {
        this.wrapper = wrapper;
    }

    public void init(String sessionId) {
        this.sessionId = sessionId;
    }

    public void start() {
        running = true;
    }

    public void startPlayback() {
        paused = false;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void release() {
        running = false;
    }
}
