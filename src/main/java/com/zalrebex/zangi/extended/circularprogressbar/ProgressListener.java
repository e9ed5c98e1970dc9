package com.zalrebex.zangi.extended.circularprogressbar;

/** Told by a CircularProgressBar when its progress reaches 100; override what you need. */
public class ProgressListener {

    public void onProgressComplete(float progress) {
    }
}
