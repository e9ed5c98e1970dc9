package com.zalrebex.zangi.core.FileWorker;

/** State of the file transfer of a media message. */
public enum MessageTransferStatus {
    transferSending,
    transferDownloading,
    transferCompress,
    transferDone,
    transferCancel,
    transferFailed,
    transferFaildByEncryption,
    transferFaildByLowDataUsage
}
