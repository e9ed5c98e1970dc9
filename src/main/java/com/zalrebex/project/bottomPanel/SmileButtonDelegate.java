package com.zalrebex.project.bottomPanel;

/** Receives the taps of the {@link SmileButton}. */
public interface SmileButtonDelegate {
    void onSmileButtonClick(SmileTag tag);

    int getCurrentWidth();
}
