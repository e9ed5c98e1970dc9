package com.zalrebex.zangi.core.media;

import android.content.Context;

import com.zalrebex.zangi.core.media.video.NativeGL20RendererYUV;
import com.zalrebex.zangi.core.wrapper.MediaEngineWrapper;

/**
 * The engine's media pipeline of one call, drawing received video into a renderer. Call media is
 * a device (see the engine stand-in): this keeps the running state that the session sets.
 */
public class MediaEngine {
    private final MediaEngineWrapper wrapper;
    private boolean running;
    private NativeGL20RendererYUV renderer;

    public MediaEngine(MediaEngineWrapper wrapper) {
        this.wrapper = wrapper;
    }

    public void init() {
        running = true;
    }

    public void attachRenderer(Context context, NativeGL20RendererYUV renderer) {
        this.renderer = renderer;
    }

    public boolean isEngineRunning() {
        return running;
    }

    public void pause() {
        running = false;
    }

    public void stop() {
        running = false;
        renderer = null;
    }
}
