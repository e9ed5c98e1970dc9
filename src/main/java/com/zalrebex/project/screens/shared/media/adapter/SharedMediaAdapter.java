/*
 * Shows image, video and voice messages as grid cells in a RecyclerView. getItemViewType gives
 * each message its type value, or a separate value for valid GIFs, and onCreateViewHolder uses it
 * to show the play button on video cells and hide the thumbnail on voice cells. Binding loads a
 * GIF, the media file or its thumbnail through Glide and reads GIF autoplay from shared
 * preferences. The public activity field must be set before image or video rows bind, because
 * onBindViewHolder calls get() on it. An overlay marks messages in the shared selection list, and
 * clicks go to BaseClickListeners.
 */
package com.zalrebex.project.screens.shared.media.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.zangi.Engine;
import com.zalrebex.project.R;
import com.zalrebex.zangi.core.model.sms.Giphy;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.project.interfaces.BaseClickListeners;
import com.zalrebex.project.screens.utils.SharedMediaThumbnailLoader;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SharedMediaAdapter extends RecyclerView.Adapter<SharedMediaAdapter.SharedMediaHolder> {

    private List<ZangiMessage> mediaMessages = new ArrayList<ZangiMessage>();
    private List<ZangiMessage> selectedMssagesList = new ArrayList<ZangiMessage>();
    private SharedMediaThumbnailLoader imageLoader;
    /**
     * Held weakly so the adapter does not keep the activity alive; every use checks get() for null
     * and skips the Glide load once the activity is gone.
     */
    public WeakReference<FragmentActivity> activity;

    private BaseClickListeners baseClickListeners;

    /**
     * View type for valid GIFs; it must differ from every MessageType value or GIF cells would
     * share holders with that type.
     */
    private static final int MESSAGE_TYPE_GIF = 27;

    class SharedMediaHolder extends RecyclerView.ViewHolder {
        RelativeLayout shared_media_layout;
        ImageView gridThumbnail;
        ImageView playButton;
        LinearLayout selectedItemLear;
        ImageView gifIsNotPlayImgView;


        SharedMediaHolder(View view) {
            super(view);
            shared_media_layout = (RelativeLayout) view.findViewById(R.id.shared_media_layout);
            gridThumbnail = (ImageView) view.findViewById(R.id.grid_thumbnail);
            playButton = (ImageView) view.findViewById(R.id.play_button);
            selectedItemLear = (LinearLayout) view.findViewById(R.id.selected_item_leyer);
            gifIsNotPlayImgView = (ImageView) view.findViewById(R.id.gif_Is_Not_Play);
        }
    }

    public SharedMediaAdapter(Context context, BaseClickListeners baseClickListeners) {
        imageLoader = new SharedMediaThumbnailLoader(context);
        this.baseClickListeners = baseClickListeners;
    }

    public ZangiMessage getItem(int position) {
        return mediaMessages.get(position);
    }

    @Override
    public int getItemCount() {
        return mediaMessages == null ? 0 : mediaMessages.size();
    }


    public int getItemPosition(String msgId) {
        for (int i = 0; i < mediaMessages.size(); i++) {
            if (mediaMessages.get(i).getMsgId().equals(msgId)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemViewType(int position) {
        ZangiMessage msg = mediaMessages.get(position);
        if (msg.isGif() && msg.isValidGif()) return MESSAGE_TYPE_GIF;
        return mediaMessages.get(position).getMessageType().getValue();
    }

    public List<ZangiMessage> getSelectedMssagesList() {
        return selectedMssagesList;
    }


    /**
     * Compares each message against every id in removingList, removing it on the first match; the
     * iterator's remove lets the list shrink during the loop, then the whole grid is refreshed.
     */
    public void removeMessages(List<String> removingList) {
        Iterator<ZangiMessage> itr = mediaMessages.iterator();
        while (itr.hasNext()) {
            ZangiMessage zangiMessage = itr.next();
            for (String messageid : removingList) {
                if (zangiMessage.getMsgId().equals(messageid)) {
                    itr.remove();
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Kept by reference; with null, getItemCount reports 0 but getItemPosition and getItem throw.
     */
    public void setData(List<ZangiMessage> list) {
        this.mediaMessages = list;
    }


    public void setSelectedMssagesList(List<ZangiMessage> selectedMssagesList) {
        this.selectedMssagesList = selectedMssagesList;
    }

    /**
     * Swaps in a fresh copy from message storage at the same index and redraws only that cell; an
     * unknown msgId gives -1, and remove(-1) throws.
     */
    public void updateItem(String msgId) {
        int itemPotion = getItemPosition(msgId);
        ZangiMessage message = Engine.getInstance().getMessageStorage().getMessageById(msgId);
        mediaMessages.remove(itemPotion);
        mediaMessages.add(itemPotion, message);
        notifyItemChanged(itemPotion);
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public void onBindViewHolder(SharedMediaHolder holder, final int position) {
        final ZangiMessage zangiMessage = mediaMessages.get(position);
        // Messages of any other type leave the thumbnail as the recycled view last showed it.
        switch (zangiMessage.getMessageType()) {
            case voice:
                holder.gridThumbnail.setImageResource(R.drawable.voice_msg_media);
                break;
            case video:
            case image:
                // A GIF with a null file path gets no image set and its not-playing marker is left
                // unchanged.
                if (zangiMessage.isGif()) {
                    if (zangiMessage.getFilePath() != null) {
                        String path = zangiMessage.getFilePath();

                        boolean autoPlay = false;
                        if (this.activity.get() != null) {
                            // Autoplay defaults to true when the preference is unset or the
                            // activity is gone.
                            SharedPreferences sharedPreferences = this.activity.get().getSharedPreferences("GIF_SHARED_PREFERENCES_KEY", 0);
                            autoPlay = sharedPreferences.getBoolean("GIF_SHARED_PREFERENCES_AUTOPLAY_KEY", true);
                        }

                        if (!TextUtils.isEmpty(path) && this.activity.get() != null) {
                            File file1 = new File(path);
                            // With autoplay the GIF animates, with its source data kept in Glide's
                            // disk cache; otherwise only a still bitmap is decoded and the
                            // not-playing marker is shown.
                            if (autoPlay) {
                                Glide.with(this.activity.get()).asGif().apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.DATA)).
                                        load(file1).into(holder.gridThumbnail);
                            } else {
                                Glide.with(this.activity.get()).asBitmap().apply(new RequestOptions()).
                                        load(file1).into(holder.gridThumbnail);
                            }
                        }
                        if (!autoPlay) {
                            holder.gifIsNotPlayImgView.setVisibility(View.VISIBLE);
                        } else {
                            holder.gifIsNotPlayImgView.setVisibility(View.GONE);
                        }
                    }
                } else {
                    if (this.activity.get() != null) {
                        String path = zangiMessage.getFilePath();
                        File file = path != null ? new File(path) : null;
                        // Falls back to the thumbnail when the file path is null, the file is
                        // absent or it is zero bytes long.
                        if (file == null || !file.exists() || file.length() == 0) {
                            path = zangiMessage.getThumbPath();
                        }
                        Glide.with(this.activity.get()).asBitmap().apply(new RequestOptions()).load(path).into(holder.gridThumbnail);
                    }
                }
                break;
        }

        // The thumbnail view, not the whole cell, is passed to the listener, with the position
        // captured at bind time.
        holder.shared_media_layout.setOnClickListener(v -> baseClickListeners.OnClickListener(holder.gridThumbnail, position));

        holder.shared_media_layout.setOnLongClickListener(v -> {
            baseClickListeners.OnLongClickListener(holder.gridThumbnail, position);
            return true;
        });

        // contains uses ZangiMessage equality, so selected entries must equal the displayed
        // messages for the overlay to show.
        if (selectedMssagesList.contains(zangiMessage)) {
            holder.selectedItemLear.setVisibility(View.VISIBLE);
        } else {
            holder.selectedItemLear.setVisibility(View.GONE);
        }
    }


    @Override
    public SharedMediaHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shared_media_grid_item, parent, false);
        SharedMediaHolder holder = new SharedMediaHolder(view);

        // Holders are created per view type, so the play button and the hidden thumbnail set here
        // stay with that holder across rebinds.
        if (viewType == MessageType.video.getValue()) {
            holder.playButton.setVisibility(View.VISIBLE);
        } else if (viewType == MessageType.voice.getValue()) {
            holder.gridThumbnail.setVisibility(View.GONE);
        }
        return holder;
    }
}
