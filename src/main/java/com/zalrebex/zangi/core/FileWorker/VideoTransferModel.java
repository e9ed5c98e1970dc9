package com.zalrebex.zangi.core.FileWorker;

import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.MessagingService;

/** A picked video to send. */
public class VideoTransferModel extends ImageVideoTransferModel {
    private String videoUrl;
    /** The msgId of the message this video is forwarded from, or null. */
    private String forwardId;

    public void setForwardId(String forwardId) {
        this.forwardId = forwardId;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    @Override
    protected ZangiMessage buildMessage() {
        ZangiMessage message = MessagingService.createVideoMessage(getConversationId(), null, videoUrl, getCaption(), isGroupConversation());
        message.setRel(forwardId);
        return message;
    }
}
