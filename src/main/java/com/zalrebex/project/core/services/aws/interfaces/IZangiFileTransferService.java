package com.zalrebex.project.core.services.aws.interfaces;

import com.zalrebex.project.core.services.aws.FileTransferInfo;

import java.util.List;

/** File transfer to and from the server's file store. */
public interface IZangiFileTransferService {

    /** Receives, on the main thread, the files to move for one object. */
    interface FetchTransferListener {
        void onComplete(List<FileTransferInfo> list);
    }
}
