package com.zalrebex.project.items;

/** A row that shows progress while its action (an invite) waits for the server. */
public interface ILoadingView {
    void startAnimation();

    void stopAnimation();
}
