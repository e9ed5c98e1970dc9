package com.zalrebex.zangi.core.model.sms;

import android.database.Cursor;
import android.text.TextUtils;

import com.zalrebex.zangi.core.FileWorker.MessageStatus;
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus;
import com.zalrebex.zangi.core.dataaccess.dao.DatabaseHelper;
import com.zalrebex.zangi.core.model.sms.info.ZangiMessageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * One chat message as stored in the message table. A grouped message (several media sent as one)
 * keeps its children as "rowId/aspectRatio," pairs in groupMessagesIds.
 */
public class ZangiMessage {

    private long id;
    private String msgId;
    private long convId;
    private String chat;
    private String from;
    private String email;
    private String msg;
    private String msgInfo;
    private long time;
    private MessageType messageType = MessageType.text;
    private MessageConversationType conversationType = MessageConversationType.SINGLE_CHAT;
    private boolean incoming;
    private MessageStatus status = MessageStatus.pending;
    private boolean seen;
    private MessageTransferStatus transferStatus;
    private String fileName;
    private String filePath;
    private String thumbPath;
    private String imageUrl;
    private long fileSize;
    private long parentId;
    private String groupMessagesIds;
    private String replyMessageId;
    private ZangiMessage replyMessage;
    private boolean edited;
    private boolean outgoingSMS;
    private boolean gif;
    private ZangiMessageInfo zangiMessageInfo;

    public ZangiMessage() {
    }

    /** Reads the message columns of the current row (a row without a message gives id 0). */
    public ZangiMessage(Cursor cursor) {
        id = DatabaseHelper.longValue(cursor, "message_id");
        msgId = DatabaseHelper.string(cursor, "message_msg_id");
        convId = DatabaseHelper.longValue(cursor, "message_conv_id");
        chat = DatabaseHelper.string(cursor, "message_chat");
        from = DatabaseHelper.string(cursor, "message_from");
        email = DatabaseHelper.string(cursor, "message_email");
        msg = DatabaseHelper.string(cursor, "message_text");
        msgInfo = DatabaseHelper.string(cursor, "message_info");
        time = DatabaseHelper.longValue(cursor, "message_time");
        String type = DatabaseHelper.string(cursor, "message_type");
        if (type != null) {
            messageType = MessageType.valueOf(type);
        }
        String convType = DatabaseHelper.string(cursor, "message_conversation_type");
        if (convType != null) {
            conversationType = MessageConversationType.valueOf(convType);
        }
        incoming = DatabaseHelper.intValue(cursor, "message_incoming") == 1;
        String statusName = DatabaseHelper.string(cursor, "message_status");
        if (statusName != null) {
            status = MessageStatus.valueOf(statusName);
        }
        seen = DatabaseHelper.intValue(cursor, "message_seen") == 1;
        String transfer = DatabaseHelper.string(cursor, "message_transfer_status");
        if (transfer != null) {
            transferStatus = MessageTransferStatus.valueOf(transfer);
        }
        fileName = DatabaseHelper.string(cursor, "message_file_name");
        filePath = DatabaseHelper.string(cursor, "message_file_path");
        thumbPath = DatabaseHelper.string(cursor, "message_thumb_path");
        imageUrl = DatabaseHelper.string(cursor, "message_image_url");
        fileSize = DatabaseHelper.longValue(cursor, "message_file_size");
        parentId = DatabaseHelper.longValue(cursor, "message_parent_id");
        groupMessagesIds = DatabaseHelper.string(cursor, "message_group_ids");
        replyMessageId = DatabaseHelper.string(cursor, "message_reply_msg_id");
        edited = DatabaseHelper.intValue(cursor, "message_edited") == 1;
        outgoingSMS = DatabaseHelper.intValue(cursor, "message_outgoing_sms") == 1;
        gif = DatabaseHelper.intValue(cursor, "message_gif") == 1;
    }

    public boolean isGroup() {
        return conversationType == MessageConversationType.GROUP_CHAT;
    }

    /** Row ids of the grouped children, or null when this message groups none. */
    public List<Long> getMessagesIdsList() {
        if (TextUtils.isEmpty(groupMessagesIds)) {
            return null;
        }
        List<Long> ids = new ArrayList<>();
        for (String pair : groupMessagesIds.split(",")) {
            if (!pair.isEmpty()) {
                ids.add(Long.parseLong(pair.split("/")[0]));
            }
        }
        return ids;
    }

    /** Aspect ratios of the grouped children, index-aligned with getMessagesIdsList. */
    public List<Double> getAspectRatioList() {
        if (TextUtils.isEmpty(groupMessagesIds)) {
            return null;
        }
        List<Double> ratios = new ArrayList<>();
        for (String pair : groupMessagesIds.split(",")) {
            if (!pair.isEmpty()) {
                ratios.add(Double.parseDouble(pair.split("/")[1]));
            }
        }
        return ratios;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public long getConvId() {
        return convId;
    }

    public void setConvId(long convId) {
        this.convId = convId;
    }

    public String getChat() {
        return chat;
    }

    public void setChat(String chat) {
        this.chat = chat;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getMsgInfo() {
        return msgInfo;
    }

    public void setMsgInfo(String msgInfo) {
        this.msgInfo = msgInfo;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    public MessageConversationType getConversationType() {
        return conversationType;
    }

    public void setConversationType(MessageConversationType conversationType) {
        this.conversationType = conversationType;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    public MessageStatus getStatus() {
        return status;
    }

    public void setStatus(MessageStatus status) {
        this.status = status;
    }

    public boolean isSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    public MessageTransferStatus getTransferStatus() {
        return transferStatus;
    }

    public void setTransferStatus(MessageTransferStatus transferStatus) {
        this.transferStatus = transferStatus;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public String getGroupMessagesIds() {
        return groupMessagesIds;
    }

    public void setGroupMessagesIds(String groupMessagesIds) {
        this.groupMessagesIds = groupMessagesIds;
    }

    public String getReplyMessageId() {
        return replyMessage != null ? replyMessage.getMsgId() : replyMessageId;
    }

    public ZangiMessage getReplyMessage() {
        return replyMessage;
    }

    public void setReplyMessage(ZangiMessage replyMessage) {
        this.replyMessage = replyMessage;
    }

    public boolean isEdited() {
        return edited;
    }

    public void setEdited(boolean edited) {
        this.edited = edited;
    }

    public boolean isOutgoingSMS() {
        return outgoingSMS;
    }

    public void setOutgoingSMS(boolean outgoingSMS) {
        this.outgoingSMS = outgoingSMS;
    }

    public boolean isGif() {
        return gif;
    }

    public void setGif(boolean gif) {
        this.gif = gif;
    }

    public ZangiMessageInfo getZangiMessageInfo() {
        return zangiMessageInfo;
    }

    public void setZangiMessageInfo(ZangiMessageInfo zangiMessageInfo) {
        this.zangiMessageInfo = zangiMessageInfo;
    }
}
