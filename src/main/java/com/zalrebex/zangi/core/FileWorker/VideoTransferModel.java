package com.zalrebex.zangi.core.FileWorker;

import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.MessagingService;

/** A picked video to send. */
public class VideoTransferModel extends ImageVideoTransferModel {
    private String videoUrl;

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    @Override
    protected ZangiMessage buildMessage() {
        return MessagingService.createVideoMessage(getConversationId(), null, videoUrl, getCaption(), isGroupConversation());
    }
}
