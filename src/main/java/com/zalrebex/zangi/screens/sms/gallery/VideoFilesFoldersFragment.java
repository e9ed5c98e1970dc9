/*
 * Video tab of the media picker: it loads the device's videos grouped by folder and shows the
 * folders in a two-column grid. The query runs on a background executor while a progress bar
 * shows, and the folder list is set on the main thread. Tapping a folder puts a
 * VideoAlbumsFragment with that folder's videos in place of the whole gallery.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.adapter.VideoFilesFoldersAdapter;
import com.zalrebex.zangi.screens.sms.gallery.interfaces.GalleryHost;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The video tab of the picker: the device's video folders; a tap opens the folder's videos. */
public class VideoFilesFoldersFragment extends Fragment {
    GridView gridView;
    View loadingView;
    VideoFilesFoldersAdapter adapter;
    /**
     * Written only on the main thread, from the loader's posted result.
     */
    final List<Pair<String, ArrayList<VideoEntry>>> videoFolders = new ArrayList<>();
    private GalleryHost host;

    public void setHost(GalleryHost host) {
        this.host = host;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        gridView = new GridView(inflater.getContext());
        gridView.setNumColumns(2);
        gridView.setVisibility(View.GONE);
        gridView.setOnItemClickListener((parent, view, position, id) -> openFolder(position));
        loadingView = new ProgressBar(inflater.getContext());
        root.addView(gridView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(loadingView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
        // The query runs off the main thread, and the result is posted to the root view so the
        // list changes on the main thread.
        MainApplication.getExecutor().execute(() -> {
            List<Pair<String, ArrayList<VideoEntry>>> folders = loadFolders();
            root.post(() -> {
                videoFolders.clear();
                videoFolders.addAll(folders);
                // The adapter is set up only while the fragment is still added; the list is filled
                // either way.
                if (isAdded()) {
                    new AdapterSetupRunnable(this).run();
                }
            });
        });
        return root;
    }

    /** The device videos grouped by folder, newest first. */
    private List<Pair<String, ArrayList<VideoEntry>>> loadFolders() {
        // A LinkedHashMap keeps folders in the order first met, so with videos sorted newest first
        // the folder with the newest video comes first: A in X, then B in Y, then C in X gives X
        // with A and C, then Y with B.
        Map<String, ArrayList<VideoEntry>> byFolder = new LinkedHashMap<>();
        String[] projection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.BUCKET_DISPLAY_NAME};
        try (Cursor c = MainApplication.getMainContext().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Video.Media.DATE_TAKEN + " DESC")) {
            while (c != null && c.moveToNext()) {
                // Videos with no folder name are grouped together under an empty name.
                String folder = c.getString(4) == null ? "" : c.getString(4);
                ArrayList<VideoEntry> list = byFolder.get(folder);
                if (list == null) {
                    list = new ArrayList<>();
                    byFolder.put(folder, list);
                }
                list.add(new VideoEntry(c.getInt(0), c.getString(1), c.getLong(2), c.getLong(3)));
            }
        } catch (RuntimeException e) {
            // No permission to read the videos: no folders.
        }
        // The map becomes a list of folder name and video list pairs, in the same order.
        List<Pair<String, ArrayList<VideoEntry>>> result = new ArrayList<>();
        for (Map.Entry<String, ArrayList<VideoEntry>> e : byFolder.entrySet()) {
            result.add(new Pair<>(e.getKey(), e.getValue()));
        }
        return result;
    }

    private void openFolder(int position) {
        VideoAlbumsFragment album = new VideoAlbumsFragment();
        album.setHost(host);
        // The album gets its own copy of the folder's list.
        album.setVideoEntries(new ArrayList<>(videoFolders.get(position).second));
        // The album takes the whole gallery (the tabs' place), as a page of the pager would be 0x0.
        Fragment tabs = getParentFragment();
        // The tabs fragment's view sits in the container that is replaced; with the back stack
        // entry, Back brings the tabs back.
        View container = (View) tabs.getView().getParent();
        tabs.getFragmentManager().beginTransaction().replace(container.getId(), album).addToBackStack(null).commit();
    }
}
