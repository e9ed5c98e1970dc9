package com.zalrebex.project.interfaces;

/** Told when the host activity's back key is pressed. */
public interface OnBackPress {
    void onBackPress();
}
