/*
 * Shows a list of videos as a three-column thumbnail grid and toggles each tapped video in the
 * host's selection. setVideoEntries sorts the list newest first and must run before onCreateView,
 * which hands that same list to the thumbnail adapter. The fragment registers itself as the
 * adapter's click listener through a weak reference. Tapping a video whose file is missing, or
 * tapping with no host set, shows a toast and leaves the selection unchanged.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.sms.galleryadapter.GalleryItemListener;
import com.zalrebex.zangi.screens.sms.galleryadapter.GalleryThumbnailAdapter;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.zangi.screens.sms.gallery.constants.GalleryExtraKeys;
import com.zalrebex.zangi.screens.sms.gallery.interfaces.GalleryHost;
import com.google.gson.Gson;
import com.upcosystems.upco.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class VideoAlbumsFragment extends BaseScreenFragment implements GalleryItemListener<VideoEntry> {

    private final static String TAG = VideoAlbumsFragment.class.getCanonicalName();
    /**
     * Sorted in place by setVideoEntries; it is null until that call.
     */
    private ArrayList<VideoEntry> videoEntries;
    private RecyclerView recyclerView;
    private GalleryThumbnailAdapter<VideoEntry> thumbnailAdapter;
    private GalleryHost host;
    public VideoAlbumsFragment() {
        setCurrentScreen(ScreenType.VIDEO_THUMBNAIL_GALLERRY_FRAGMENT);
        setScreenName(TAG);
    }

    public GalleryHost getGalleryHost() {
        return host;
    }

    /**
     * Sorts the caller's own list in descending dateTaken order, so dates 300, 100, 200 become
     * 300, 200, 100; Collections.sort is stable, so videos with equal dates keep their order.
     */
    public void setVideoEntries(ArrayList<VideoEntry> videoEntries) {
        Collections.sort(videoEntries, new Comparator<VideoEntry>() {
            @Override
            public int compare(VideoEntry v1, VideoEntry v2) {
                if (v1.dateTaken > v2.dateTaken) {
                    return -1;
                } else if (v1.dateTaken < v2.dateTaken) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

        this.videoEntries = videoEntries;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.video_albums_layout, null);
        recyclerView = (RecyclerView) view.findViewById(R.id.video_items_tumbnails_grid);
        // The weak reference lets the adapter call back without keeping this fragment alive.
        thumbnailAdapter = new GalleryThumbnailAdapter<>(this.getContext(), new WeakReference<GalleryItemListener<VideoEntry>>(this), videoEntries, true);
        recyclerView.setAdapter(thumbnailAdapter);
        recyclerView.setLayoutManager(new GridLayoutManager(this.getContext(), 3));
        if (getGalleryHost() != null) {
            getGalleryHost().setActionBarTitle(R.string.gallery_activity_title);
        }
        return view;
    }

    public void setHost(GalleryHost host) {
        this.host = host;
    }

    @Override
    public void onItemClick(VideoEntry data) {
        // The file's existence is checked at tap time; if it is missing, the toast below is shown.
        final File file = new File(data.path);
        if (getGalleryHost() != null && file.exists()) {
            if (getGalleryHost() != null) {
                HashMap<Object, Object> e = new HashMap<>();
                e.put(GalleryExtraKeys.VIDEO_ITEM, data);
                Gson g = new Gson();
                // Toggle selection: the video counts as selected when its id appears in the serialized selection
                String selectedJson = g.toJson(getGalleryHost().getSelectedVideos());
                String idKey = "\"videoId\":" + data.videoId;
                // Requiring a comma or closing brace right after the id prevents partial matches:
                // for id 1 the key "videoId":1 does not match a stored "videoId":12, so video 1 is
                // still added.
                if (!selectedJson.contains(idKey + ",") && !selectedJson.contains(idKey + "}")) {
                    getGalleryHost().addSelectedVideo(data);
                } else {
                    getGalleryHost().removeSelectedVideo(data);
                }
            }
        } else {
            // getContext can be null once the fragment is detached, and in that case the toast is
            // skipped.
            Context ctx = VideoAlbumsFragment.this.getContext();
            if (ctx != null) {
                Toast.makeText(ctx, getString(R.string.not_supported_image), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
