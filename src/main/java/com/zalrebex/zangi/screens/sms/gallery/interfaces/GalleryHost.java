package com.zalrebex.zangi.screens.sms.gallery.interfaces;

import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;

import java.util.List;

/** The activity that hosts the gallery fragments and keeps what the user picked. */
public interface GalleryHost {
    void setActionBarTitle(int titleRes);

    void setBottomSelectionViewVisibility(boolean visible);

    List<VideoEntry> getSelectedVideos();

    void addSelectedVideo(VideoEntry entry);

    void removeSelectedVideo(VideoEntry entry);
}
