package com.zalrebex.zangi.core.media;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

/** The view that shows this side's camera during a video call. */
public class MyProxyVideoProducerPreview extends TextureView {
    /** Run once when the preview's first frame is ready (the hook may clear itself). */
    public Runnable prevAvail;

    public MyProxyVideoProducerPreview(Context context) {
        super(context);
    }

    public MyProxyVideoProducerPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        // No camera frames reach it (media is a device): drawn in software, as in the tests, its
        // cache shows a plain dark grey rather than a cleared hole, so the white labels over it read.
        setDrawingCacheBackgroundColor(0xFF37474F);
    }

    /** The preview's surface changed size (or the camera turned): the waiting hook runs. */
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Runnable hook = prevAvail;
        if (hook != null) {
            hook.run();
        }
    }
}
