/*
 * Keeps a rectangle set by onLayout and a tag that picks which icon onDraw paints into it.
 * onTouchEvent tracks a press inside that rectangle and, on release inside, reports the tag to the
 * delegate, which is held through a weak reference. Until onLayout runs the rectangle is empty, so
 * no touch hits it and the icon is drawn with no size.
 */
package com.zalrebex.project.bottomPanel;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import androidx.core.content.ContextCompat;

import com.zalrebex.zangi.MainApplication;
import com.upcosystems.upco.R;

import java.lang.ref.WeakReference;

/**
 * The smile / keyboard / clear button of the input panel. It is not a view: the panel places it in
 * onLayout, paints it in onDraw and passes its touches here.
 */
public class SmileButton {
    private final Rect bounds = new Rect();
    private WeakReference<SmileButtonDelegate> delegate;
    private SmileTag tag = SmileTag.SMILE;
    private boolean pressed;

    public void setDelegate(WeakReference<SmileButtonDelegate> delegate) {
        this.delegate = delegate;
    }

    public SmileTag getTag() {
        return tag;
    }

    public void setTag(SmileTag tag) {
        // Null becomes NONE, which draws nothing and makes onTouchEvent ignore every event.
        this.tag = tag == null ? SmileTag.NONE : tag;
    }

    /** A change of the input text cancels a tap that is still pressed. */
    public void lockSmileTag() {
        pressed = false;
    }

    public void onLayout(int left, int top, int right, int bottom) {
        bounds.set(left, top, right, bottom);
    }

    public void onDraw(Canvas canvas) {
        Drawable drawable = drawableFor(tag);
        if (drawable == null) {
            return;
        }
        drawable.setBounds(bounds);
        drawable.draw(canvas);
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (event == null || tag == SmileTag.NONE) {
            return false;
        }
        boolean inside = bounds.contains((int) event.getX(), (int) event.getY());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only a down inside the rectangle starts a press and consumes the event.
                pressed = inside;
                return inside;
            case MotionEvent.ACTION_UP:
                if (pressed && inside) {
                    pressed = false;
                    // With the delegate gone or unset, the tap is still consumed but reported to
                    // no one.
                    SmileButtonDelegate d = delegate == null ? null : delegate.get();
                    if (d != null) {
                        d.onSmileButtonClick(tag);
                    }
                    return true;
                }
                pressed = false;
                return false;
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                return false;
            default:
                // Moves keep the gesture while a press is active. A move outside the rectangle
                // does not end it; only the release position counts.
                return pressed;
        }
    }

    private static Drawable drawableFor(SmileTag tag) {
        int res;
        switch (tag) {
            case SMILE:
                res = R.drawable.ic_stickerpanel_emoji;
                break;
            case KEYBOARD:
                res = R.drawable.ic_chat_keyboard;
                break;
            case CLEAR:
                res = R.drawable.ic_clear_search;
                break;
            default:
                return null;
        }
        // The drawable is looked up again on each draw, from the application context rather than
        // the panel's.
        return ContextCompat.getDrawable(MainApplication.getMainContext(), res);
    }
}
