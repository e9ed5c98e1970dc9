package com.zalrebex.project.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

/** A light one-line text view that draws its text itself, aligned left, centre or right. */
public class SimpleTextView extends View {
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private CharSequence text = "";
    private Layout.Alignment align = Layout.Alignment.ALIGN_NORMAL;

    public SimpleTextView(Context context) {
        super(context);
    }

    public CharSequence getText() {
        return text;
    }

    public void setText(CharSequence text) {
        this.text = text == null ? "" : text;
        requestLayout();
        invalidate();
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /** Size in sp. */
    public void setTextSize(int sp) {
        paint.setTextSize(sp * getResources().getDisplayMetrics().scaledDensity);
        requestLayout();
        invalidate();
    }

    public void setTypeface(android.graphics.Typeface typeface) {
        paint.setTypeface(typeface);
        requestLayout();
        invalidate();
    }

    public void setAlign(Layout.Alignment align) {
        this.align = align;
        invalidate();
    }

    /** Width of the text in pixels. */
    public int getTextWidthPaint() {
        return (int) Math.ceil(paint.measureText(text, 0, text.length()));
    }

    /** Height of one line of text in pixels. */
    public int getTextHeightPaint() {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return (int) Math.ceil(fm.descent - fm.ascent);
    }

    /** As large as its one line of text, within what the parent allows. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(getTextWidthPaint() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(getTextHeightPaint() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A text longer than the view ends in "…" instead of being cut at the edge.
        CharSequence shown = TextUtils.ellipsize(text, paint, getWidth(), TextUtils.TruncateAt.END);
        float width = paint.measureText(shown, 0, shown.length());
        float x;
        if (align == Layout.Alignment.ALIGN_CENTER) {
            x = (getWidth() - width) / 2f;
        } else if (align == Layout.Alignment.ALIGN_OPPOSITE) {
            x = getWidth() - width;
        } else {
            x = 0;
        }
        Paint.FontMetrics fm = paint.getFontMetrics();
        float y = (getHeight() - fm.ascent - fm.descent) / 2f;
        canvas.drawText(shown, 0, shown.length(), x, y, paint);
    }
}
