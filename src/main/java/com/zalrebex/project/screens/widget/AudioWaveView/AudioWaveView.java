/*
 * Draws a voice-message waveform as a row of vertical bars, sampling the amplitude bytes evenly
 * across however many bars fit the width, and paints bars left of the progress mark with the first
 * paint and the rest with the second. Progress is kept in 0-100 and changes in two ways:
 * setProgress reports onProgressChanged with fromUser false and, for listeners of the nested type,
 * onProgressComplete at 100; touch reports start, change and stop tracking. Each setter of a value
 * that onDraw reads calls invalidate, so the next draw picks it up.
 */
package com.zalrebex.project.screens.widget.AudioWaveView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Waveform of a voice message: one bar per chunk of the recorded amplitudes, the played part
 * (progress, 0-100) in the first colour and the rest in the second. Dragging seeks.
 */
public class AudioWaveView extends View {

    /** The nested name some callers use for {@link com.zalrebex.project.screens.widget.AudioWaveView.OnProgressListener}. */
    public interface OnProgressListener extends com.zalrebex.project.screens.widget.AudioWaveView.OnProgressListener {
        /**
         * The empty defaults let a listener of this nested type implement only onStopTracking and
         * onProgressChanged; onStartTracking turns the outer interface's abstract method into a
         * no-op.
         */
        @Override
        default void onStartTracking(float progress) {
        }

        /** The progress has reached the end (100). */
        default void onProgressComplete(float progress) {
        }
    }

    /**
     * One unsigned amplitude (0-255) per byte. It is never null, because setRawData swaps null for
     * an empty array, which onDraw draws as flat bars of minChunkHeight.
     */
    private byte[] rawData = new byte[0];
    private float progress;
    /**
     * Zero or less lets bars use the whole view height; a positive value caps them, and the view
     * height caps that value in turn.
     */
    private int chunkHeight;
    private int chunkWidth = 2;
    private int chunkSpacing = 1;
    private int minChunkHeight = 2;
    private boolean expansionAnimated = true;
    private final Paint firstPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint secondPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bar = new RectF();
    private com.zalrebex.project.screens.widget.AudioWaveView.OnProgressListener onProgressListener;

    public AudioWaveView(Context context) {
        this(context, null);
    }

    /** As a layout inflates it. */
    public AudioWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        firstPaint.setColor(Color.parseColor("#1976D2"));
        secondPaint.setColor(Color.LTGRAY);
    }

    public void setRawData(byte[] data) {
        rawData = data == null ? new byte[0] : data;
        invalidate();
    }

    public byte[] getRawData() {
        return rawData;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        // Clamped so the played mark in onDraw stays within the width. For example, 130 becomes
        // 100 and -5 becomes 0.
        this.progress = Math.max(0f, Math.min(100f, progress));
        if (onProgressListener != null) {
            onProgressListener.onProgressChanged(this.progress, false);
        }
        // Only a listener of the nested type gets the completion call. One set as the outer
        // interface type gets onProgressChanged only.
        if (this.progress >= 100f && onProgressListener instanceof OnProgressListener) {
            ((OnProgressListener) onProgressListener).onProgressComplete(this.progress);
        }
        invalidate();
    }

    public void setWaveFisrtColor(int color) {
        firstPaint.setColor(color);
        invalidate();
    }

    public void setWaveSecondColor(int color) {
        secondPaint.setColor(color);
        invalidate();
    }

    public int getChunkHeight() {
        return chunkHeight;
    }

    public void setChunkHeight(int chunkHeight) {
        this.chunkHeight = chunkHeight;
        invalidate();
    }

    public int getChunkWidth() {
        return chunkWidth;
    }

    public void setChunkWidth(int chunkWidth) {
        // Kept at least 1 pixel, so a bar never has zero width.
        this.chunkWidth = Math.max(1, chunkWidth);
        invalidate();
    }

    public int getChunkSpacing() {
        return chunkSpacing;
    }

    public void setChunkSpacing(int chunkSpacing) {
        this.chunkSpacing = chunkSpacing;
        invalidate();
    }

    public int getMinChunkHeight() {
        return minChunkHeight;
    }

    public void setMinChunkHeight(int minChunkHeight) {
        this.minChunkHeight = minChunkHeight;
        invalidate();
    }

    public boolean getExpansionAnimated() {
        return expansionAnimated;
    }

    public void setExpansionAnimated(boolean expansionAnimated) {
        this.expansionAnimated = expansionAnimated;
    }

    public com.zalrebex.project.screens.widget.AudioWaveView.OnProgressListener getOnProgressListener() {
        return onProgressListener;
    }

    public void setOnProgressListener(com.zalrebex.project.screens.widget.AudioWaveView.OnProgressListener listener) {
        this.onProgressListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // With width 300, chunkWidth 2 and spacing 1, step is 3 and count is 100 bars. A step of
        // zero or less draws nothing instead of dividing by it.
        int step = chunkWidth + chunkSpacing;
        int count = step <= 0 ? 0 : width / step;
        if (count == 0) {
            return;
        }
        int maxHeight = chunkHeight > 0 ? Math.min(chunkHeight, height) : height;
        float playedX = width * progress / 100f;
        for (int i = 0; i < count; i++) {
            int amplitude = 0;
            if (rawData.length > 0) {
                // Maps bar i to an evenly spaced sample: with 1000 bytes and 100 bars, bar 10
                // reads index 100. The long cast keeps i * length from overflowing int, and & 0xFF
                // turns the signed byte into 0-255.
                amplitude = rawData[(int) ((long) i * rawData.length / count)] & 0xFF;
            }
            // Amplitude 128 with maxHeight 40 gives a bar of about 20 pixels. minChunkHeight keeps
            // silent stretches visible as a thin line.
            float h = Math.max(minChunkHeight, maxHeight * amplitude / 255f);
            float left = i * step;
            float top = (height - h) / 2f;
            bar.set(left, top, left + chunkWidth, top + h);
            // A bar counts as played when its left edge lies before playedX. With progress 50 and
            // width 300, bars starting below x 150 use the first paint.
            canvas.drawRect(bar, left < playedX ? firstPaint : secondPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view, or one not yet laid out, leaves the event to View; this also avoids
        // dividing by a zero width below.
        if (!isEnabled() || getWidth() == 0) {
            return super.onTouchEvent(event);
        }
        // Touch x as a percentage of the width, clamped because a drag can run past either edge.
        float p = Math.max(0f, Math.min(100f, event.getX() * 100f / getWidth()));
        switch (event.getAction()) {
            // Touch writes progress directly instead of going through setProgress. It therefore
            // reports tracking calls, with fromUser true on moves, and no completion call.
            case MotionEvent.ACTION_DOWN:
                progress = p;
                if (onProgressListener != null) {
                    onProgressListener.onStartTracking(p);
                }
                invalidate();
                // Returning true on the down event is what makes the view receive the following
                // move and up events.
                return true;
            case MotionEvent.ACTION_MOVE:
                progress = p;
                if (onProgressListener != null) {
                    onProgressListener.onProgressChanged(p, true);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                progress = p;
                if (onProgressListener != null) {
                    onProgressListener.onStopTracking(p);
                }
                invalidate();
                // Reporting a click on release lets accessibility services treat the drag as a
                // click. The performClick override below only delegates to View.
                performClick();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
