package com.zalrebex.zangi.extended;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that tells its listener when the soft keyboard opens or closes, judged by how
 * much the layout's height shrinks. delta holds that shrink in pixels (0 without a keyboard).
 */
public class SoftKeyboardHandledLinearLayout extends LinearLayout {

    public interface OnSoftKeyboardVisibilityChangeListener {
        void onSoftKeyboardShown();

        void onSoftKeyboardHidden();
    }

    public int delta;
    private int fullHeight;
    private boolean keyboardShown;
    private OnSoftKeyboardVisibilityChangeListener listener;

    public SoftKeyboardHandledLinearLayout(Context context) {
        super(context);
    }

    public SoftKeyboardHandledLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSoftKeyboardVisibilityChangeListener(OnSoftKeyboardVisibilityChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (h > fullHeight) {
            fullHeight = h;
        }
        delta = fullHeight - h;
        // A shrink of more than 100 px is taken as the keyboard.
        boolean shown = delta > 100;
        if (shown != keyboardShown) {
            keyboardShown = shown;
            if (listener != null) {
                if (shown) {
                    listener.onSoftKeyboardShown();
                } else {
                    listener.onSoftKeyboardHidden();
                }
            }
        }
    }
}
