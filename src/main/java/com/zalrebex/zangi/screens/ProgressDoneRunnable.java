/*
 * Main-thread step that ends a callback progress run: restores the screen's views and resets the
 * shared counter to zero.
 */
package com.zalrebex.zangi.screens;

class ProgressDoneRunnable implements Runnable {
    final ProgressRunnable runnable;

    ProgressDoneRunnable(ProgressRunnable r) {
        runnable = r;
    }

    @Override
    public void run() {
        runnable.fragment.onCallBackFinished(runnable.layout, runnable.view);
        runnable.progress[0] = 0;
    }
}
