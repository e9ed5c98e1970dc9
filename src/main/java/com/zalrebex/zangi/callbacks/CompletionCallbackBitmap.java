package com.zalrebex.zangi.callbacks;

import android.graphics.Bitmap;

/** Told the bitmap a background load produced (null when there was none). */
public interface CompletionCallbackBitmap {
    void onTaskCompleteBitmap(Bitmap bitmap);
}
