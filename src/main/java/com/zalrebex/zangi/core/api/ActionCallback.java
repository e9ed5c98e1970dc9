package com.zalrebex.zangi.core.api;

/** Told once a background action has finished. */
public interface ActionCallback {
    void onDone();

    /** The same notice under the name the profile fetch uses. */
    default void onComplete() {
        onDone();
    }
}
