/*
 * Shows document messages as rows in a RecyclerView, each row a ShareDocumentItem that fills
 * itself from its message. setData drops voice messages and must run before any row binds, since
 * documentMessages starts null and only getItemCount guards against that. Taps and long presses go
 * to BaseClickListeners with the row position. The selection list chooses each row's background at
 * bind time. Neither setter calls a notify method, so the caller refreshes the list after them.
 */
package com.zalrebex.project.screens.shared.media.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.project.R;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.project.interfaces.BaseClickListeners;
import com.zalrebex.zangi.screens.shared.media.ShareDocumentItem;

import java.util.ArrayList;
import java.util.List;

public class SharedDocumentAdapter extends RecyclerView.Adapter<SharedDocumentAdapter.SharedDocumentHolder> {

    /**
     * Replaced by reference in setSelectedMssagesList, so the caller and the adapter share one
     * list that onBindViewHolder checks with contains.
     */
    private List<ZangiMessage> selectedMssagesList = new ArrayList<ZangiMessage>();
    /**
     * Null until setData; getItem, getItemPosition and onBindViewHolder read it without a null
     * check.
     */
    private List<ZangiMessage> documentMessages;
    private boolean isRtl;
    private Activity activity;
    private int selectedItemColor;
    private int defaultItemsColor;

    private BaseClickListeners baseClickListeners;
    /**
     * Keeps the sub-views ShareDocumentItem exposes, though binding fills the row through
     * configureItem instead of these fields.
     */
    class SharedDocumentHolder extends RecyclerView.ViewHolder {

        ImageView image;
        TextView mTitle;
        TextView size;
        TextView date;
        TextView fileType;
        TextView fileTime;


        SharedDocumentHolder(ShareDocumentItem view) {
            super(view);
            image = view.imageView;
            mTitle = view.displayName;
            size = view.textSize;
            date = view.tvDate;
            fileType = view.fileType;
            fileTime = view.fileTime;
        }
    }



    /**
     * Colours are resolved once here, so a later theme change is not picked up by this adapter.
     */
    public SharedDocumentAdapter(Activity context, BaseClickListeners baseClickListeners, boolean isRtl) {
        this.activity = context;
        initColors(context);
        this.baseClickListeners = baseClickListeners;
        this.isRtl = isRtl;
    }

    private void initColors(Context context) {
        // From API 23 the themed getColor overload is used; older releases only offer the unthemed
        // one.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            selectedItemColor = context.getResources().getColor(R.color.shared_media_selected_background_color, context.getTheme());
            defaultItemsColor = context.getResources().getColor(R.color.color_white, context.getTheme());
        } else {
            selectedItemColor = context.getResources().getColor(R.color.shared_media_selected_background_color);
            defaultItemsColor = context.getResources().getColor(R.color.color_white);
        }
    }

    /**
     * Keeps every message whose type is not voice, in order, in a new list; for example [A
     * document, B voice, C document] yields [A, C]. A null input throws at size().
     */
    private List<ZangiMessage> removeVoiceMessagesFromSharedMedia(List<ZangiMessage> allMessages) {
        int msgCount = allMessages.size();
        ZangiMessage[] messages = new ZangiMessage[msgCount];
        allMessages.toArray(messages);

        List<ZangiMessage> newMessages = new ArrayList<>();
        for (int i = 0; i < msgCount; i++) {
            ZangiMessage msg = messages[i];
            if (msg.getMessageType() != MessageType.voice) {
                newMessages.add(msg);
            }
        }

        return newMessages;
    }

    public ZangiMessage getItem(int position) {
        return documentMessages.get(position);
    }

    @Override
    public int getItemCount() {
        return documentMessages == null ? 0 : documentMessages.size();
    }


    /**
     * Linear search by message id; returns -1 when no row matches.
     */
    public int getItemPosition(String msgId) {
        for (int i = 0; i < documentMessages.size(); i++) {
            if (documentMessages.get(i).getMsgId().equals(msgId)) {
                return i;
            }
        }
        return -1;
    }

    public List<ZangiMessage> getSelectedMssagesList() {
        return selectedMssagesList;
    }

    /**
     * Positions used by getItem and the click callbacks refer to this filtered copy, not to the
     * list passed in.
     */
    public void setData(List<ZangiMessage> list) {
        this.documentMessages = removeVoiceMessagesFromSharedMedia(list);
    }


    public void setSelectedMssagesList(List<ZangiMessage> selectedMssagesList) {
        this.selectedMssagesList = selectedMssagesList;
    }

    @Override
    public void onBindViewHolder(final SharedDocumentHolder holder, final int position) {
        final ZangiMessage zangiMessage = documentMessages.get(position);
        ShareDocumentItem view = (ShareDocumentItem) holder.itemView;
        view.configureItem(zangiMessage);

        // The position is captured at bind time, so a row that moves without being rebound reports
        // its old index.
        holder.itemView.setOnClickListener(v -> baseClickListeners.OnClickListener(holder.itemView, position));

        holder.itemView.setOnLongClickListener(v -> {
            baseClickListeners.OnLongClickListener(holder.itemView, position);
            return true;
        });

        // contains uses ZangiMessage equality, so selected entries must equal the displayed
        // messages.
        if (selectedMssagesList.contains(zangiMessage)) {
            holder.itemView.setBackgroundColor(selectedItemColor);
        } else {
            holder.itemView.setBackgroundColor(defaultItemsColor);
        }
    }


    @Override
    public SharedDocumentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is not used; the row is built in code from the activity and the RTL flag.
        ShareDocumentItem view = new ShareDocumentItem(activity, isRtl);

        SharedDocumentHolder holder = new SharedDocumentHolder(view);
        return holder;
    }
}
