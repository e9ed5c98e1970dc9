/*
 * Supplies the image message that ImageVideoTransferModel prepares and sends, built from imageUrl,
 * the caption and the group flag.
 */
package com.zalrebex.zangi.core.FileWorker;

import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.MessagingService;

/** A picked photo to send. */
public class ImageTransferModel extends ImageVideoTransferModel {
    private String imageUrl;

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    protected ZangiMessage buildMessage() {
        // imageUrl must be set before prepareAsync or sending, because that is when this runs.
        return MessagingService.createImageMessage(getConversationId(), null, imageUrl, getCaption(), isGroupConversation());
    }
}
