package com.zalrebex.project.core.utils;

import java.util.Timer;

/** A named daemon java.util.Timer that can be stopped without throwing. */
public class ZangiTimer extends Timer {

    public ZangiTimer(String name) {
        super(name, true);
    }

    /** Cancels the timer and drops its queued tasks. */
    public void stop() {
        cancel();
        purge();
    }
}
