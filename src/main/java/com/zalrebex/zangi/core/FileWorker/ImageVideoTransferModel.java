package com.zalrebex.zangi.core.FileWorker;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.utils.GalleryObject;

/**
 * A photo or video picked in the gallery for one chat. prepareAsync builds its message (with the
 * thumbnails) in the background; createMessageToDBAndSendFile hands it to the messaging service,
 * which stores it and uploads the file.
 */
public abstract class ImageVideoTransferModel {
    private GalleryObject galleryObject;
    private int galleryId;
    private String conversationId;
    private String replyId;
    private String caption = "";
    private ZangiMessage message;
    private boolean removed;

    /** The message for the file at this model's path. */
    protected abstract ZangiMessage buildMessage();

    /** image for a picked photo, video for a picked video. */
    public MessageType getMessageType() {
        return this instanceof VideoTransferModel ? MessageType.video
                : MessageType.image;
    }

    public GalleryObject getGalleryObject() {
        return galleryObject;
    }

    public void setGalleryObject(GalleryObject galleryObject) {
        this.galleryObject = galleryObject;
    }

    public int getGalleryId() {
        return galleryId;
    }

    public void setGalleryId(int galleryId) {
        this.galleryId = galleryId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getReplyId() {
        return replyId;
    }

    public void setReplyId(String replyId) {
        this.replyId = replyId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption == null ? "" : caption;
    }

    /** Builds the message in the background so that sending does not wait for the thumbnails. */
    public void prepareAsync() {
        com.zalrebex.zangi.MainApplication.getExecutor().execute(this::prepare);
    }

    private synchronized ZangiMessage prepare() {
        if (message == null && !removed) {
            message = buildMessage();
            message.createThumbnails();
        }
        return message;
    }

    /** Forgets the prepared message; a removed model sends nothing. */
    public synchronized void remove() {
        removed = true;
        message = null;
    }

    /** Sends the file to the conversation (as a reply when a reply id is set). */
    public void createMessageToDBAndSendFile() {
        ZangiMessage m = prepare();
        if (m == null) {
            return;
        }
        m.setFileDescription(caption);
        ZangiMessage reply = replyId == null ? null : ZangiEngine.getInstance().getMessageStorage().getMessageById(replyId);
        Engine.getInstance().getMessagingService().sendFileMessage(m, reply);
    }

    protected boolean isGroupConversation() {
        com.zalrebex.zangi.core.model.sms.Conversation c = ZangiEngine.getInstance().getMessageStorage().getConversationByJid(conversationId);
        return c != null && c.isGroup();
    }
}
