/*
 * Background loop behind showCallBackProgress: it raises the shared counter to 100, one step per
 * 100 ms, and posts each value to the main thread, then posts the finishing step after a short
 * pause.
 */
package com.zalrebex.zangi.screens;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zalrebex.zangi.core.utils.Logger;

class ProgressRunnable implements Runnable {
    final BaseScreenFragment fragment;
    final int[] progress;
    final ProgressBar bar;

    final RelativeLayout layout;
    final View view;

    ProgressRunnable(BaseScreenFragment f, int[] p, ProgressBar b, RelativeLayout l, View v) {
        this.fragment = f;
        this.progress = p;
        this.bar = b;
        this.layout = l;
        this.view = v;
    }

    @Override
    public void run() {
        while (progress[0] < 100) {
            ++progress[0];

            try {
                // An interrupt is only logged, and the loop keeps counting.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Logger.logError(BaseScreenFragment.logTag, e.getMessage(), e);
            }

            fragment.mainHandler.post(new ProgressTickRunnable(this));
        }
        if (progress[0] >= 100) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Logger.logError(BaseScreenFragment.logTag, e.getMessage(), e);
            }

            fragment.mainHandler.post(new ProgressDoneRunnable(this));
        }
    }
}
