package com.zalrebex.zangi.core.media;

import android.content.Context;
import android.view.TextureView;

/** The view that shows this side's camera during a video call. */
public class MyProxyVideoProducerPreview extends TextureView {
    public MyProxyVideoProducerPreview(Context context) {
        super(context);
    }
}
