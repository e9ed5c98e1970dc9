/*
 * Sends a file described by FileTransferModelParametrs in one of two ways, chosen by
 * conversationTransfer in createMessageToDBAndSendFile. The chat way runs on the calling thread
 * and hands a new file message to the messaging service. The upload way runs on the application
 * executor, streams the file by HTTP PUT and reports through the two callbacks. fileParametrs must
 * be set first, and bucket and fileRemotePath make up the upload URL.
 */
package com.zalrebex.zangi.core.FileWorker;

import com.zalrebex.project.core.configfile.UrlConfigType;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * A file to send. In a chat (conversationTransfer) it becomes a file message to conversationId;
 * otherwise (e.g. the logs) the file is stored on the server under /files/&lt;bucket&gt;/&lt;fileRemotePath&gt;,
 * with progress (bytes done, total) and the outcome (ok, remote path) reported on a background thread.
 */
public class FileTransferModel {
    private static final String TAG = FileTransferModel.class.getSimpleName();

    private FileTransferModelParametrs fileParametrs;
    private String bucket;
    private String fileRemotePath;
    /**
     * True by default, so a model sends to a chat unless this is turned off.
     */
    private boolean conversationTransfer = true;
    private String conversationId;
    private Function2<? super Long, ? super Long, Unit> progressCompletition;
    private Function2<? super Boolean, ? super String, Unit> completition;

    public void createMessageToDBAndSendFile() {
        // Without parameters nothing is sent and neither callback runs.
        if (fileParametrs == null) {
            return;
        }
        if (conversationTransfer) {
            sendInChat();
        } else {
            MainApplication.Companion.getExecutor().execute(this::upload);
        }
    }

    private void sendInChat() {
        if (conversationId == null || fileParametrs.getFileUrl() == null) {
            return;
        }
        File file = new File(fileParametrs.getFileUrl());
        // A size of 0 means unknown and is replaced by the length on disk, before toMsgInfo writes
        // it into the message.
        if (fileParametrs.getFileSize() == 0) {
            fileParametrs.setFileSize(file.length());
        }
        long time = System.currentTimeMillis();
        ZangiMessage message = new ZangiMessage();
        message.setTo(conversationId);
        message.setChat(conversationId);
        message.setIncoming(false);
        Conversation conversation = ZangiEngine.getInstance().getMessageStorage().getConversationByJid(conversationId);
        message.setGroup(conversation != null && conversation.isGroup());
        message.setFilePath(file.getPath());
        message.setTime(time);
        // The id is the prefix followed by the send time in milliseconds: a time of 12345 gives
        // msgId12345.
        message.setMsgId("msgId" + time);
        message.setMessageType(MessageType.file);
        message.setMsgInfo(fileParametrs.toMsgInfo());
        Engine.getInstance().getMessagingService().sendFileMessage(message, null);
    }

    private void upload() {
        boolean ok = false;
        try {
            File file = new File(fileParametrs.getFileUrl());
            String server = ZangiWrapper.getUrlByType(UrlConfigType.SERVER.ordinal());
            // Keeps the server value up to its last slash, so a/b/c becomes
            // a/b/files/<bucket>/<path>. A value with no slash makes substring throw, which ends
            // as a failed upload.
            URL url = new URL(server.substring(0, server.lastIndexOf('/')) + "/files/" + bucket + "/" + fileRemotePath);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setRequestMethod("PUT");
                // Needed before getOutputStream, which otherwise throws for a request body.
                connection.setDoOutput(true);
                long total = file.length();
                try (OutputStream out = connection.getOutputStream(); InputStream in = new FileInputStream(file)) {
                    // The file is copied in 16 KiB chunks: a 40 KiB file read in full chunks
                    // reports progress at 16384, 32768 and 40960 bytes.
                    byte[] buffer = new byte[16 * 1024];
                    long done = 0;
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        if (progressCompletition != null) {
                            // With a total of 0 the pair is (done, done), so the callback never
                            // gets a zero total.
                            progressCompletition.invoke(done, total > 0 ? total : done);
                        }
                    }
                }
                // Only status 200 counts as success; any other code, 201 or 204 included, gives
                // false.
                ok = connection.getResponseCode() == 200;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Logger.error(TAG, "upload failed: " + e.getMessage());
        }
        // Runs once per upload on the executor thread whatever the outcome, and passes the remote
        // path even on failure.
        if (completition != null) {
            completition.invoke(ok, fileRemotePath);
        }
    }

    public FileTransferModelParametrs getFileParametrs() {
        return fileParametrs;
    }

    public void setFileParametrs(FileTransferModelParametrs fileParametrs) {
        this.fileParametrs = fileParametrs;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getFileRemotePath() {
        return fileRemotePath;
    }

    public void setFileRemotePath(String fileRemotePath) {
        this.fileRemotePath = fileRemotePath;
    }

    public boolean getConversationTransfer() {
        return conversationTransfer;
    }

    public void setConversationTransfer(boolean conversationTransfer) {
        this.conversationTransfer = conversationTransfer;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public Function2<? super Long, ? super Long, Unit> getProgressCompletition() {
        return progressCompletition;
    }

    public void setProgressCompletition(Function2<? super Long, ? super Long, Unit> progressCompletition) {
        this.progressCompletition = progressCompletition;
    }

    public Function2<? super Boolean, ? super String, Unit> getCompletition() {
        return completition;
    }

    public void setCompletition(Function2<? super Boolean, ? super String, Unit> completition) {
        this.completition = completition;
    }
}
