/*
 * Photo grid of the media picker. It reads the device's photos from MediaStore into a list and
 * shows them three per row through GalleryThumbnailAdapter, with this fragment as the click
 * listener. A tap switches the photo's transfer in GalleryTransferManager on or off and asks the
 * host to show the bottom selection bar.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.screens.ChatScreenManager;
import com.zalrebex.zangi.screens.sms.gallery.interfaces.GalleryHost;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.zangi.screens.sms.galleryadapter.GalleryItemListener;
import com.zalrebex.zangi.screens.sms.galleryadapter.GalleryThumbnailAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/** The photo tab of the picker: the device photos, newest first; a tap picks or unpicks one. */
public class ImageFilesFoldersFragment extends Fragment implements GalleryItemListener<PhotoEntry> {
    private GalleryHost host;
    /**
     * Filled by loadPhotos and given to the adapter when the view is made.
     */
    private final List<PhotoEntry> photos = new ArrayList<>();

    public void setHost(GalleryHost host) {
        this.host = host;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView grid = new RecyclerView(inflater.getContext());
        // Three thumbnails per row.
        grid.setLayoutManager(new GridLayoutManager(inflater.getContext(), 3));
        loadPhotos();
        // The adapter holds the listener through a weak reference, so it does not keep this
        // fragment alive.
        grid.setAdapter(new GalleryThumbnailAdapter<>(inflater.getContext(), new WeakReference<GalleryItemListener<PhotoEntry>>(this), photos, false));
        return grid;
    }

    private void loadPhotos() {
        photos.clear();
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.DATE_TAKEN};
        // Newest first by date taken; the cursor is closed by try-with-resources, and the columns
        // are read by their index in the projection.
        try (Cursor c = MainApplication.getMainContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC")) {
            while (c != null && c.moveToNext()) {
                photos.add(new PhotoEntry(c.getInt(0), c.getString(1), c.getInt(2), c.getInt(3), c.getLong(4)));
            }
        } catch (RuntimeException e) {
            // No permission to read the photos: the grid stays empty.
        }
    }

    @Override
    public void onItemClick(PhotoEntry item) {
        // A photo that already has a transfer is unpicked by removing it; any other photo starts
        // one.
        if (GalleryTransferManager.INSTANCE.containsGalleryObject(item)) {
            GalleryTransferManager.INSTANCE.removeTransferForObject(item);
        } else {
            Conversation c = ChatScreenManager.INSTANCE.getCurrentConversation();
            // With no open conversation the transfer is started with an empty conversation id.
            GalleryTransferManager.INSTANCE.startTransfer(item, c == null ? "" : c.getConversationJid());
        }
        if (host != null) {
            host.setBottomSelectionViewVisibility(true);
        }
    }
}
