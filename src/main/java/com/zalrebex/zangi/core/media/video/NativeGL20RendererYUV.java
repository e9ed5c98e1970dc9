package com.zalrebex.zangi.core.media.video;

import android.content.Context;
import android.util.AttributeSet;
import android.opengl.GLSurfaceView;

/** The view that draws the other party's video during a video call. */
public class NativeGL20RendererYUV extends GLSurfaceView {
    public NativeGL20RendererYUV(Context context) {
        super(context);
    }

    public NativeGL20RendererYUV(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
