/*
 * Main-thread step that copies the shared progress counter into the progress bar.
 */
package com.zalrebex.zangi.screens;

class ProgressTickRunnable implements Runnable {
    final ProgressRunnable runnable;

    ProgressTickRunnable(ProgressRunnable r) {
        runnable = r;
    }

    @Override
    public void run() {
        runnable.bar.setProgress(runnable.progress[0]);
    }
}
