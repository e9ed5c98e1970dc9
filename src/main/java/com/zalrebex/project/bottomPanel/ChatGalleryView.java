/*
 * Builds a vertical panel with three parts: a horizontal strip of up to 50 of the newest device
 * photos read from MediaStore, a row of five equal-width action buttons, and a send button hidden
 * until something is picked. A tap on a photo toggles it in the shared GalleryTransferManager,
 * which holds the picks and their transfers. The send button's visibility is recomputed from that
 * manager after each toggle and on clear. Buttons and long taps are passed to the callback set by
 * setChatGalleryListener and do nothing when none is set. The photo list is loaded once, in the
 * constructor.
 */
package com.zalrebex.project.bottomPanel;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.upcosystems.upco.R;
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel;
import com.zalrebex.zangi.screens.sms.gallery.GalleryTransferManager;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The attach panel of a chat: a strip of the latest photos of the device (tap to pick, long tap to
 * edit) and the buttons for the gallery, the camera, documents, location and a contact card. Picked
 * photos are held by {@link GalleryTransferManager} and sent with the send button.
 */
public class ChatGalleryView extends LinearLayout {

    /**
     * Implemented by the chat screen; each method answers one control of the panel.
     */
    public interface ChatGalleryCallback {
        void openEditGalleryActivity(Bundle bundle);

        void openFileGalleryActivity(Bundle bundle);

        void takePhotoVideoFunctionality();

        void openNativeFiles();

        void openLocationActivity();

        void openSendContactActivity();

        void sendSelectedFiles();

        int getScreenWidth();
    }

    /**
     * Bundle key under which a long-tapped photo's file path is handed to openEditGalleryActivity.
     */
    public static final String EXTRA_IMAGE_PATH = "com.upcosystems.upco.gallery.IMAGE_PATH";
    /**
     * Cap on the photos read into the strip, newest first.
     */
    private static final int RECENT_LIMIT = 50;

    private ChatGalleryCallback listener;
    /**
     * Passed to startTransfer with each picked photo; setConversationId keeps it non-null.
     */
    private String conversationId = "";
    private final List<PhotoEntry> photos = new ArrayList<>();
    private final RecyclerView recentView;
    private final TextView sendButton;
    private boolean animation;

    public ChatGalleryView(Context context, int height) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);

        recentView = new RecyclerView(context);
        recentView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        recentView.setAdapter(new PhotoAdapter());
        // Zero height with weight 1 lets the strip take whatever height the 64 dp button row and
        // the 44 dp send button leave.
        addView(recentView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        // Opens the full gallery with an empty bundle.
        addButton(buttons, R.drawable.ic_send_gallery, v -> {
            if (listener != null) listener.openFileGalleryActivity(new Bundle());
        });
        addButton(buttons, R.drawable.ic_send_camera, v -> {
            if (listener != null) listener.takePhotoVideoFunctionality();
        });
        addButton(buttons, R.drawable.ic_send_file, v -> {
            if (listener != null) listener.openNativeFiles();
        });
        addButton(buttons, R.drawable.ic_send_location, v -> {
            if (listener != null) listener.openLocationActivity();
        });
        addButton(buttons, R.drawable.ic_send_contact, v -> {
            if (listener != null) listener.openSendContactActivity();
        });
        addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, dp(64)));

        sendButton = new TextView(context);
        sendButton.setText(R.string.send_message);
        sendButton.setGravity(Gravity.CENTER);
        sendButton.setTextColor(Color.WHITE);
        sendButton.setBackgroundResource(R.color.app_main_color);
        sendButton.setVisibility(GONE);
        sendButton.setOnClickListener(v -> {
            if (listener != null) listener.sendSelectedFiles();
        });
        addView(sendButton, new LayoutParams(LayoutParams.MATCH_PARENT, dp(44)));
        // The given height is only a minimum for the panel.
        setMinimumHeight(height);
        loadRecentPhotos();
    }

    private void addButton(LinearLayout row, int icon, View.OnClickListener click) {
        ImageView b = new ImageView(getContext());
        b.setImageResource(icon);
        b.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        b.setOnClickListener(click);
        // Each button gets an equal share of the row's width.
        row.addView(b, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
    }

    public void setChatGalleryListener(ChatGalleryCallback listener) {
        this.listener = listener;
    }

    public void setConversationId(String conversationId) {
        // A null id is stored as the empty string.
        this.conversationId = conversationId == null ? "" : conversationId;
    }

    /** Whether the panel animates when it is shown again. */
    public void setAnimation(boolean animation) {
        this.animation = animation;
    }

    /** The picked photos, or null when nothing is picked. */
    public List<ImageVideoTransferModel> getSelectedItems() {
        List<ImageVideoTransferModel> all = GalleryTransferManager.INSTANCE.getAllTransfers();
        // Returns a copy, so the caller can keep it after the manager is cleared. When nothing is
        // picked the result is null, not an empty list, so callers must check for null.
        return all.isEmpty() ? null : new ArrayList<>(all);
    }

    /**
     * Forgets what was picked. With removeTransfers the prepared transfers are dropped too; without
     * it they stay alive because they are being sent.
     */
    public void clearSelectedItems(boolean removeTransfers) {
        if (removeTransfers) {
            GalleryTransferManager.INSTANCE.removeAllTransfers();
        } else {
            GalleryTransferManager.INSTANCE.clearAll();
        }
        // Hides the send button and rebinds every cell, so no photo stays dimmed as picked.
        sendButton.setVisibility(GONE);
        if (recentView.getAdapter() != null) {
            recentView.getAdapter().notifyDataSetChanged();
        }
    }

    private void loadRecentPhotos() {
        photos.clear();
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.DATE_TAKEN};
        // Sorting by DATE_TAKEN descending puts the newest photos first. Try-with-resources closes
        // the cursor, and a null cursor ends the loop at once.
        try (Cursor c = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC")) {
            // moveToNext runs before the size check, so reading stops once 50 entries are held.
            while (c != null && c.moveToNext() && photos.size() < RECENT_LIMIT) {
                // Column indexes follow the projection order: id, path, width, height, date taken.
                photos.add(new PhotoEntry(c.getInt(0), c.getString(1), c.getInt(2), c.getInt(3), c.getLong(4)));
            }
        } catch (RuntimeException e) {
            // No permission to read the gallery: the strip stays empty.
        }
    }

    /**
     * Picks or unpicks a photo: a photo the manager already holds is removed, and any other starts
     * a transfer for this conversation.
     */
    private void toggle(PhotoEntry entry) {
        if (GalleryTransferManager.INSTANCE.containsGalleryObject(entry)) {
            GalleryTransferManager.INSTANCE.removeTransferForObject(entry);
        } else {
            GalleryTransferManager.INSTANCE.startTransfer(entry, conversationId);
        }
        // The send button shows while the manager holds at least one transfer.
        sendButton.setVisibility(GalleryTransferManager.INSTANCE.getAllTransfers().isEmpty() ? GONE : VISIBLE);
    }

    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    private class PhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            FrameLayout cell = new FrameLayout(parent.getContext());
            // Cells are 96 dp wide, fill the strip's height and have a 2 dp gap.
            cell.setLayoutParams(new RecyclerView.LayoutParams(dp(96), ViewGroup.LayoutParams.MATCH_PARENT));
            cell.setPadding(dp(2), dp(2), dp(2), dp(2));
            ImageView image = new ImageView(parent.getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cell.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return new RecyclerView.ViewHolder(cell) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PhotoEntry entry = photos.get(position);
            FrameLayout cell = (FrameLayout) holder.itemView;
            ImageView image = (ImageView) cell.getChildAt(0);
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Decodes each side at one eighth, e.g. a 4000 x 3000 photo becomes a 500 x 375
            // bitmap, which keeps memory per cell small.
            o.inSampleSize = 8;
            image.setImageBitmap(BitmapFactory.decodeFile(entry.path, o));
            // Picked photos are drawn at half opacity; this is set on every bind because cells are
            // reused.
            image.setAlpha(GalleryTransferManager.INSTANCE.containsGalleryObject(entry) ? 0.5f : 1f);
            cell.setOnClickListener(v -> {
                toggle(entry);
                // Rebinds only the tapped cell to refresh its opacity; the position is read at tap
                // time.
                notifyItemChanged(holder.getAdapterPosition());
            });
            cell.setOnLongClickListener(v -> {
                if (listener != null) {
                    Bundle b = new Bundle();
                    b.putString(EXTRA_IMAGE_PATH, entry.path);
                    // A long tap hands the photo's path to the editor instead of picking it.
                    // Returning true keeps the same press from also firing the click.
                    listener.openEditGalleryActivity(b);
                }
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return photos.size();
        }
    }
}
