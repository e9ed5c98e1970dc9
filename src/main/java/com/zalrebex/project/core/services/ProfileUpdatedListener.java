package com.zalrebex.project.core.services;

/** Told on the main thread when a profile fetch has finished. */
public interface ProfileUpdatedListener {
    void update();
}
