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
    }

    /** The preview's surface changed size (or the camera turned): the waiting hook runs. */
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Runnable hook = prevAvail;
        if (hook != null) {
            hook.run();
        }
    }
}
