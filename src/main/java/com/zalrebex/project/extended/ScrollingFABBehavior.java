package com.zalrebex.project.extended;

import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/** Shows or hides the home screen's floating button as its list scrolls. */
public final class ScrollingFABBehavior {

    private ScrollingFABBehavior() {
    }

    /** dy is the scroll: down (positive) hides the button, up or none (negative, 0) shows it. */
    public static void hideShow(FloatingActionButton button, int dy) {
        if (button == null) {
            return;
        }
        if (dy > 0) {
            button.hide();
        } else {
            button.show();
        }
    }
}
