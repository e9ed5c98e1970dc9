/*
 * Moves a group's avatar file on the main executor, between the local path from getGroupAvatarPath
 * and the remote path jid + "/avatar.png". Each transfer gets the next id, and its callback waits
 * in running until completion or cancel removes it. Whichever removes it first reports, so a
 * callback hears at most one of onComplete, onFailed and onCanceled.
 */
package com.zalrebex.zangi.core.service.transfer;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.service.transfer.listeners.FileTransferCallback;
import com.zalrebex.zangi.core.service.transfer.listeners.TransferRegistry;
import com.zalrebex.zangi.core.transport.FileDownloaderImpl;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** The picture of a group chat, stored on the server under "<group jid>/avatar.png". */
public class ConversationTransferRegistry implements TransferRegistry<Conversation, Long> {

    private final AtomicInteger lastId = new AtomicInteger();
    private final Map<Integer, FileTransferCallback> running = new ConcurrentHashMap<>();

    @Override
    public void start() {
    }

    @Override
    public int upload(Conversation conversation, FileTransferCallback callback) {
        return transfer(conversation, callback, true);
    }

    @Override
    public int download(Conversation conversation, FileTransferCallback callback) {
        return transfer(conversation, callback, false);
    }

    private int transfer(Conversation conversation, FileTransferCallback callback, boolean upload) {
        // Ids count up from 1 and are shared by uploads and downloads.
        int id = lastId.incrementAndGet();
        // callback must be non-null: the ConcurrentHashMap rejects null values, and onStart is
        // called on it at once.
        running.put(id, callback);
        callback.onStart();
        String remotePath = conversation.getConversationJid() + "/avatar.png";
        File file = new File(conversation.getGroupAvatarPath());
        MainApplication.getMainExecutor().execute(() -> {
            // An upload fails with no network call when the local avatar file is missing; a
            // download writes into that same file.
            boolean ok = upload ? file.exists() && FileDownloaderImpl.put(remotePath, file) : FileDownloaderImpl.get(remotePath, file);
            FileTransferCallback c = running.remove(id);
            // Cancelled meanwhile: the work finished, but its result is dropped.
            if (c == null) {
                return;
            }
            if (ok) {
                c.onComplete(id, remotePath);
            } else {
                c.onFailed(id);
            }
        });
        return id;
    }

    @Override
    public boolean cancel(int transferId) {
        FileTransferCallback callback = running.remove(transferId);
        if (callback == null) {
            return false;
        }
        callback.onCanceled(transferId);
        return true;
    }

    @Override
    public void setCallback(int transferId, FileTransferCallback callback) {
        if (running.containsKey(transferId)) {
            running.replace(transferId, callback);
        }
    }
}
