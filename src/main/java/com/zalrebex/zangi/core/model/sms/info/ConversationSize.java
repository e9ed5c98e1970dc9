/*
 * Keeps the bytes of media stored for one conversation, split into image, video, voice and file
 * totals, either read from a database row or started at zero for a conversation with no row yet.
 * recalculate finds the conversation's stored row through the engine's message storage and adds or
 * subtracts one message's file size from the total for that message's type. It then writes the row
 * back, inserting it if none existed and updating it otherwise. getList asks the storage for every
 * conversation jid and collects the rows it finds.
 */
package com.zalrebex.zangi.core.model.sms.info;

import android.database.Cursor;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.dataaccess.dao.DatabaseHelper;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.MessageStorage;

import java.util.ArrayList;
import java.util.List;

/**
 * Bytes of media kept for one conversation, per kind (conversation_size table). recalculate adds
 * or removes one message's file size.
 */
public class ConversationSize {

    private final String conversationJid;
    private long imageSize;
    private long videoSize;
    private long voiceSize;
    private long fileSize;

    public ConversationSize(String conversationJid) {
        this.conversationJid = conversationJid;
    }

    public ConversationSize(Cursor cursor) {
        // Reads the jid and the four totals by column name from the cursor's current row.
        this(DatabaseHelper.string(cursor, "size_jid"));
        imageSize = DatabaseHelper.longValue(cursor, "size_image");
        videoSize = DatabaseHelper.longValue(cursor, "size_video");
        voiceSize = DatabaseHelper.longValue(cursor, "size_voice");
        fileSize = DatabaseHelper.longValue(cursor, "size_file");
    }

    public static void recalculate(ZangiMessage message, boolean isAdd) {
        recalculate(message, message, isAdd);
    }

    /** conversationMessage names the conversation; message gives the kind and the size. */
    public static void recalculate(ZangiMessage conversationMessage, ZangiMessage message, boolean isAdd) {
        // The chat is the storage key, so without it there is no row to change.
        if (conversationMessage == null || message == null || conversationMessage.getChat() == null) {
            return;
        }
        MessageStorage storage = ZangiEngine.getInstance().getMessageStorage();
        ConversationSize size = storage.getConversationSize(conversationMessage.getChat());
        // Remembered before the totals change because it decides between insert and update at the
        // end; without it an existing row would be inserted a second time.
        boolean isNew = size == null;
        if (isNew) {
            size = new ConversationSize(conversationMessage.getChat());
        }
        // Removing a 300-byte image from an image total of 1000 leaves 700.
        long delta = isAdd ? message.getFileSize() : -message.getFileSize();
        switch (message.getMessageType()) {
            case image:
                // Clamps at zero: removing 500 bytes from a total of 200 stores 0, not -300.
                size.imageSize = Math.max(0, size.imageSize + delta);
                break;
            case video:
                size.videoSize = Math.max(0, size.videoSize + delta);
                break;
            case voice:
                size.voiceSize = Math.max(0, size.voiceSize + delta);
                break;
            case file:
                size.fileSize = Math.max(0, size.fileSize + delta);
                break;
            default:
                // Returns before any write for other message types, so a conversation without
                // media never gets an all-zero row.
                return;
        }
        if (isNew) {
            storage.insertConversationSize(size);
        } else {
            storage.updateConversationSize(size);
        }
    }

    /** The sizes of every conversation that has stored media. */
    public static List<ConversationSize> getList() {
        MessageStorage storage = ZangiEngine.getInstance().getMessageStorage();
        List<ConversationSize> list = new ArrayList<>();
        List<String> jids = storage.getConversationJids();
        if (jids != null) {
            for (String jid : jids) {
                ConversationSize size = storage.getConversationSize(jid);
                // A jid whose lookup returns null is skipped, so the list can be shorter than the
                // jid list.
                if (size != null) {
                    list.add(size);
                }
            }
        }
        return list;
    }

    public String getConversationJid() {
        return conversationJid;
    }

    public long getImageSize() {
        return imageSize;
    }

    public long getVideoSize() {
        return videoSize;
    }

    public long getVoiceSize() {
        return voiceSize;
    }

    public long getFileSize() {
        return fileSize;
    }
}
