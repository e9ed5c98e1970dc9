package com.zalrebex.zangi.core.utils;

import java.util.Timer;

/** A daemon timer whose thread carries a name. */
public class NamedTimer extends Timer {
    public NamedTimer(String name) {
        super(name, true);
    }
}
