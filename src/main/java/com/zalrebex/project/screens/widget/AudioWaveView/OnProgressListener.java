package com.zalrebex.project.screens.widget.AudioWaveView;

/** Told when the played part of an {@link AudioWaveView} changes or is dragged. */
public interface OnProgressListener {
    void onStartTracking(float progress);

    void onStopTracking(float progress);

    void onProgressChanged(float progress, boolean fromUser);
}
