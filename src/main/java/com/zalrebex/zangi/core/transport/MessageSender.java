package com.zalrebex.zangi.core.transport;

import com.zalrebex.zangi.core.services.impl.MessagingService;

/** What the file transports report back to the messaging service. */
public interface MessageSender {
    /** A file finished downloading to filePath; object is the message it belongs to. */
    void onFileDownloaded(String filePath, Object object);

    void onCompressProgress(int progress, MessagingService.FileCompressState state, String msgId, long size);
}
