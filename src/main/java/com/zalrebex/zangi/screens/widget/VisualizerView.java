package com.zalrebex.zangi.screens.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Live level meter shown while a voice message is recorded: one bar per amplitude received,
 * newest on the right, scrolling left as the bars fill the width.
 */
public class VisualizerView extends View {
    private static final int LINE_WIDTH = 4;
    private static final int LINE_SPACE = 2;
    private static final float MAX_AMPLITUDE = 32767f;

    private final List<Float> amplitudes = new ArrayList<>();
    private final Paint linePaint = new Paint();

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(LINE_WIDTH);
    }

    /** Clears the bars, for a new recording. */
    public void recreate() {
        amplitudes.clear();
        invalidate();
    }

    /** Adds one amplitude (0..32767) and redraws. */
    public void update(int amplitude) {
        amplitudes.add(Math.min(amplitude, MAX_AMPLITUDE) / MAX_AMPLITUDE);
        int max = getWidth() / (LINE_WIDTH + LINE_SPACE);
        while (max > 0 && amplitudes.size() > max) {
            amplitudes.remove(0);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int middle = getHeight() / 2;
        float x = getWidth() - amplitudes.size() * (LINE_WIDTH + LINE_SPACE);
        for (float level : amplitudes) {
            float half = level * getHeight() / 2;
            canvas.drawLine(x, middle + half, x, middle - half, linePaint);
            x += LINE_WIDTH + LINE_SPACE;
        }
    }
}
