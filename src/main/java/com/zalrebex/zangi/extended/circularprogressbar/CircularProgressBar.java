/*
 * Draws a progress ring and notifies completion listeners. setProgress clamps the value, requests
 * a redraw and, at 100, calls each listener on a copy of the list. onDraw turns the stored
 * progress into a sweep angle that starts at the top. The paint is set up once in the constructor,
 * and the bounds rectangle is reused on every draw.
 */
package com.zalrebex.zangi.extended.circularprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A ring that fills clockwise with the progress of a transfer (0-100). When the progress reaches
 * 100 its listeners are told (they may remove themselves meanwhile).
 */
public class CircularProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final List<ProgressListener> listeners = new ArrayList<>();
    private float progress;

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        // The stroke is 3 dp wide, so on a display density of 2 it is 6 px.
        paint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * This returns the live list, so a change made through it changes who is notified.
     */
    public List<ProgressListener> getListeners() {
        return listeners;
    }

    public void addListener(ProgressListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ProgressListener listener) {
        listeners.remove(listener);
    }

    public void setProgress(float value) {
        // The value is clamped to 0..100, so 150 becomes 100 and -5 becomes 0. Listeners are
        // called on every call that lands at 100, not only the first one.
        progress = Math.max(0, Math.min(100, value));
        invalidate();
        if (progress >= 100) {
            // Iterating over a copy lets a listener remove itself without a
            // ConcurrentModificationException.
            for (ProgressListener listener : new ArrayList<>(listeners)) {
                listener.onProgressComplete(progress);
            }
        }
    }

    /** Stops any animation running on the ring. */
    public void stopAnimation() {
        clearAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting by half the stroke keeps the whole stroke inside the view: with a 6 px stroke,
        // the arc runs from 3 to width - 3.
        float inset = paint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // The arc starts at -90 degrees (12 o'clock), so a progress of 25 sweeps 90 degrees.
        canvas.drawArc(bounds, -90, progress * 360 / 100, false, paint);
    }
}
