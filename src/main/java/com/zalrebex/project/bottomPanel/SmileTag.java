package com.zalrebex.project.bottomPanel;

/** What the smile button of the input panel shows and does when tapped. */
public enum SmileTag {
    SMILE,
    KEYBOARD,
    CLEAR,
    NONE
}
