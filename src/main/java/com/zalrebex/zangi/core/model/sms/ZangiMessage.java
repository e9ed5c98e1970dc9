/*
 * Holds one chat message in two sets of fields: the columns of a stored row, read by the Cursor
 * constructor, and transient fields used while a message is built, sent or received. Several
 * getters derive their value: getTo falls back to chat, getTmpFilePath to filePath, getFileName to
 * file info parsed lazily from msgInfo, and getReplyMessageId to the loaded reply. toMap gathers
 * what is sent to the other side, with the thumbnail bytes as base64. Helpers handle grouped
 * media, thumbnails and file checks from the paths and bytes kept here.
 */
package com.zalrebex.zangi.core.model.sms;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.zalrebex.zangi.core.FileWorker.MessageStatus;
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus;
import com.zalrebex.zangi.core.dataaccess.dao.DatabaseHelper;
import com.zalrebex.zangi.core.endtoend.enums.CryptType;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.sms.info.SystemMessageInfo;
import com.zalrebex.zangi.core.model.sms.info.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.info.ZangiMessageInfo;
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One chat message as stored in the message table. A grouped message (several media sent as one)
 * keeps its children as "rowId/aspectRatio," pairs in groupMessagesIds.
 */
public class ZangiMessage {

    /**
     * id is the local row id, the kind of number groupMessagesIds lists; msgId is the string id
     * that reply ids, rel and link lookups use.
     */
    private long id;
    private String msgId;
    private long convId;
    private String chat;
    private String from;
    private String email;
    private String msg;
    private String msgInfo;
    private long time;
    /**
     * These defaults stay when the matching column is null: text, SINGLE_CHAT and pending;
     * transferStatus then stays null.
     */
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
    /**
     * Holds one "rowId/aspectRatio," entry per child, e.g. "12/1.5,13/0.75,", which
     * getMessagesIdsList and getAspectRatioList parse.
     */
    private String groupMessagesIds;
    private String replyMessageId;
    /**
     * When set, replyMessage takes precedence over replyMessageId in getReplyMessageId, and its
     * rel is what toMap sends as repId.
     */
    private ZangiMessage replyMessage;
    private boolean edited;
    private boolean outgoingSMS;
    private boolean gif;
    private ZangiMessageInfo zangiMessageInfo;

    public ZangiMessage() {
    }

    /** Reads the message columns of the current row (a row without a message gives id 0). */
    public ZangiMessage(Cursor cursor) {
        // Columns are read by these message_-prefixed names, so a query that joins other tables
        // must expose them under the same names.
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
        // Enums are stored by name; valueOf throws IllegalArgumentException for a name the enum
        // lacks, so renaming a constant breaks reading old rows, while a null column keeps the
        // field's default.
        if (type != null) {
            messageType = MessageType.valueOf(type);
        }
        String convType = DatabaseHelper.string(cursor, "message_conversation_type");
        if (convType != null) {
            conversationType = MessageConversationType.valueOf(convType);
        }
        // Flags read as true only for the stored value 1; 0 or any other number reads as false.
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
        // isValidGif also needs extra, which this constructor does not read, so a message read
        // from a cursor is a valid GIF only after setExtra.
        gif = DatabaseHelper.intValue(cursor, "message_gif") == 1;
    }

    public boolean isGroup() {
        // True only for GROUP_CHAT, the value setGroup(true) stores.
        return conversationType == MessageConversationType.GROUP_CHAT;
    }

    /** Row ids of the grouped children, or null when this message groups none. */
    public List<Long> getMessagesIdsList() {
        // Returns null, not an empty list, for a null or empty field. "12/1.5,13/0.75," splits
        // into two pairs because split drops the trailing empty piece, giving [12, 13]; a
        // malformed id throws NumberFormatException.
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
        // Same walk as getMessagesIdsList but takes the part after '/': "12/1.5,13/0.75," gives
        // [1.5, 0.75]; a pair without '/' throws ArrayIndexOutOfBoundsException.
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

    /** The file's name; a file message's is the one its file info carries when none was set. */
    public String getFileName() {
        // getZangiFileInfo is called first because it fills the zangiFileInfo field read on the
        // next line; an explicitly set name always takes precedence.
        if (fileName == null && getZangiFileInfo() != null) {
            return zangiFileInfo.getFileName();
        }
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
        // A loaded reply message takes precedence over the stored id, unlike getRepId, which
        // returns the field alone.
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

    /** A GIF that names where it comes from (extra), so that its file can be found. */
    public boolean isValidGif() {
        return gif && extra != null && !extra.isEmpty();
    }

    /**
     * The web links of the text, in order, as saveMessageLinks stores them: the i-th link's
     * image name is msgId + i. The first link, the one a preview is fetched for, carries the
     * stored page title.
     */
    public java.util.List<com.zalrebex.zangi.core.model.sms.links.MessageLink> getMessageLinks() {
        java.util.List<com.zalrebex.zangi.core.model.sms.links.MessageLink> links = new java.util.ArrayList<>();
        // Spans come from the text in order, and null spans give an empty list; for msgId "m7"
        // with two links the image names are "m70" and "m71".
        android.text.style.URLSpan[] spans = com.zalrebex.zangi.core.utils.helpers.LinkSpanUtils.getUrlSpans(msg);
        if (spans != null) {
            for (int i = 0; i < spans.length; i++) {
                com.zalrebex.zangi.core.model.sms.links.MessageLink link = new com.zalrebex.zangi.core.model.sms.links.MessageLink(msgId, spans[i].getURL());
                link.setImageName(msgId + i);
                // Storage is queried once per call, for index 0 only, and its title is copied when
                // a stored link exists; each call builds fresh MessageLink objects.
                com.zalrebex.zangi.core.model.sms.links.MessageLink stored = i == 0 ? com.zalrebex.zangi.ZangiEngine.getInstance().getMessageStorage().getMessageLink(msgId) : null;
                if (stored != null) {
                    link.setTitle(stored.getTitle());
                }
                links.add(link);
            }
        }
        return links;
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

    // Fields of a message on its way (not stored in the message table).
    private String to;
    private String rel;
    private String ext;
    private String extra;
    private String fileRemotePath;
    private String fileDescription;
    private String tmpFilePath;
    private String firstName;
    private int fileTransferId;
    private int fileDuration;
    private int aspectRatio;
    private int partCount;
    private int isExistKey;
    private boolean personal;
    private boolean unread;
    private boolean silent;
    private boolean reset;
    /**
     * byteData holds the thumbnail or voice-wave bytes: the createThumbnail methods fill it,
     * getThumbnail falls back to it and toMap sends it.
     */
    private byte[] byteData;
    private byte[] gifThumb;
    /**
     * Outgoing messages are unencrypted unless a caller sets another CryptType.
     */
    private CryptType cryptInfo = CryptType.DO_NOT_ENCRYPT;
    private Conversation conversation;
    private ZangiGroup zGroup;
    private ContactNumber number;
    private LiveDuration liveDuration;
    private ZangiFileInfo zangiFileInfo;
    private SystemMessageInfo systemMessageInfo;
    private List<ContactMessageInfo> contactMessageInfo;
    private Map<String, String> sincProfileMaps;
    private Set<Long> groupMessagesSet;

    /** The recipient; the chat when none was set. */
    public String getTo() {
        // An explicitly set recipient takes precedence; toMap sends this value as "to".
        return to != null ? to : chat;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setGroup(boolean group) {
        // There is no separate field: the flag becomes conversationType, which isGroup reads back
        // and toMap sends.
        conversationType = group ? MessageConversationType.GROUP_CHAT : MessageConversationType.SINGLE_CHAT;
    }

    /** The msgId of the message this one replies to. */
    public String getRepId() {
        // Returns the raw field shared with setRepId and the message_reply_msg_id column, ignoring
        // any attached replyMessage.
        return replyMessageId;
    }

    public void setRepId(String repId) {
        this.replyMessageId = repId;
    }

    /** The msgId of a related message: the original of a forward, the full message of a thumbnail. */
    public String getRel() {
        return rel;
    }

    public void setRel(String rel) {
        this.rel = rel;
    }

    /** The type's name; null for a type this app does not know. */
    public String getMsgType() {
        return messageType == null ? null : messageType.name();
    }

    public void setMsgType(String msgType) {
        // An unknown or null name sets messageType to null, not to the text default, so getMsgType
        // and toMap's msgType become null and every type check in this class returns false; names
        // are unique, so at most one constant matches.
        MessageType type = null;
        for (MessageType t : MessageType.values()) {
            if (t.name().equals(msgType)) {
                type = t;
            }
        }
        messageType = type;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    /** The key of the file on the server. */
    public String getFileRemotePath() {
        return fileRemotePath;
    }

    public void setFileRemotePath(String fileRemotePath) {
        this.fileRemotePath = fileRemotePath;
    }

    public String getFileDescription() {
        return fileDescription;
    }

    public void setFileDescription(String fileDescription) {
        this.fileDescription = fileDescription;
    }

    /** The compressed copy made before upload; the original path when there is none. */
    public String getTmpFilePath() {
        // Falls back to filePath, so callers need not check whether a copy was made; with neither
        // set it returns null.
        return tmpFilePath != null ? tmpFilePath : filePath;
    }

    public void setTmpFilePath(String tmpFilePath) {
        this.tmpFilePath = tmpFilePath;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public int getFileTransferId() {
        return fileTransferId;
    }

    public void setFileTransferId(int fileTransferId) {
        this.fileTransferId = fileTransferId;
    }

    public int getFileDuration() {
        return fileDuration;
    }

    public void setFileDuration(int fileDuration) {
        this.fileDuration = fileDuration;
    }

    public int getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(int aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public int getPartCount() {
        return partCount;
    }

    public void setPartCount(int partCount) {
        this.partCount = partCount;
    }

    public int getIsExistKey() {
        return isExistKey;
    }

    public void setIsExistKey(int isExistKey) {
        this.isExistKey = isExistKey;
    }

    /** A message to this user's own number (a personal note): stored, never sent. */
    public boolean isPersonal() {
        return personal;
    }

    public void setPersonal(boolean personal) {
        this.personal = personal;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isReset() {
        return reset;
    }

    public void setReset(boolean reset) {
        this.reset = reset;
    }

    /** The thumbnail (or voice wave) bytes the message carries. */
    public byte[] getByteData() {
        return byteData;
    }

    public void setByteData(byte[] byteData) {
        this.byteData = byteData;
    }

    public byte[] getGifThumb() {
        return gifThumb;
    }

    public void setGifThumb(byte[] gifThumb) {
        this.gifThumb = gifThumb;
    }

    public CryptType getCryptInfo() {
        return cryptInfo;
    }

    public void setCryptInfo(CryptType cryptInfo) {
        this.cryptInfo = cryptInfo;
    }

    public Conversation getConversation() {
        return conversation;
    }

    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }

    public ZangiGroup getZGroup() {
        return zGroup;
    }

    public void setZGroup(ZangiGroup zGroup) {
        this.zGroup = zGroup;
    }

    public ContactNumber getNumber() {
        return number;
    }

    public void setNumber(ContactNumber number) {
        this.number = number;
    }

    public LiveDuration getLiveDuration() {
        return liveDuration;
    }

    public void setLiveDuration(LiveDuration liveDuration) {
        this.liveDuration = liveDuration;
    }

    /** A file message's file info: its name (without extension), size and type, as its msgInfo (JSON) carries them. */
    public ZangiFileInfo getZangiFileInfo() {
        // Parsed once and cached, and only file-type messages with non-empty msgInfo are tried; a
        // parse failure leaves the field null, so the next call tries again.
        if (zangiFileInfo == null && messageType == MessageType.file && !TextUtils.isEmpty(msgInfo)) {
            try {
                zangiFileInfo = new Gson().fromJson(msgInfo, ZangiFileInfo.class);
            } catch (RuntimeException e) {
                // msgInfo holds no file info
            }
        }
        return zangiFileInfo;
    }

    public void setZangiFileInfo(ZangiFileInfo zangiFileInfo) {
        this.zangiFileInfo = zangiFileInfo;
    }

    public SystemMessageInfo getSystemMessageInfo() {
        return systemMessageInfo;
    }

    public void setSystemMessageInfo(SystemMessageInfo systemMessageInfo) {
        this.systemMessageInfo = systemMessageInfo;
    }

    /** A contact card of someone who uses the app: one of its contacts has it. */
    public boolean isZangi() {
        if (contactMessageInfo != null) {
            // A null list or no flagged contact gives false; the first flagged contact ends the
            // loop.
            for (ContactMessageInfo info : contactMessageInfo) {
                if (info.getZangi()) {
                    return true;
                }
            }
        }
        return false;
    }

    public List<ContactMessageInfo> getContactMessageInfo() {
        return contactMessageInfo;
    }

    public void setContactMessageInfo(List<ContactMessageInfo> contactMessageInfo) {
        this.contactMessageInfo = contactMessageInfo;
    }

    /** Chats whose profile is to be synced once this message reaches the server. */
    public void setSincProfileMaps(Map<String, String> sincProfileMaps) {
        this.sincProfileMaps = sincProfileMaps;
    }

    public Set<Long> getGroupMessagesSet() {
        return groupMessagesSet;
    }

    public void setGroupMessagesSet(Set<Long> groupMessagesSet) {
        this.groupMessagesSet = groupMessagesSet;
    }

    /** Set by the chat list while its row shows the day above the message (not stored). */
    private boolean showDate;

    public boolean isShowDate() {
        return showDate;
    }

    public void setShowDate(boolean showDate) {
        this.showDate = showDate;
    }

    public void changeTransferStatus(MessageTransferStatus status) {
        // Same effect as setTransferStatus.
        transferStatus = status;
    }

    public boolean isMessageTransferStatusFaild() {
        // Three failure kinds count: a plain failure, an encryption failure and a low-data-usage
        // failure; any other status, null included, is not failed.
        return transferStatus == MessageTransferStatus.transferFailed
                || transferStatus == MessageTransferStatus.transferFaildByEncryption
                || transferStatus == MessageTransferStatus.transferFaildByLowDataUsage;
    }

    /** An outgoing file still being prepared or uploaded. */
    public boolean isInSendingProcess() {
        // Incoming messages never count; for outgoing ones only compressing or sending counts, so
        // failed or finished transfers return false.
        return !isIncoming() && (transferStatus == MessageTransferStatus.transferSending
                || transferStatus == MessageTransferStatus.transferCompress);
    }

    /** The thumbnail image: the file at the thumbnail path, else the bytes the message carries; null without one. */
    public Bitmap getThumbnail(android.content.Context context) {
        // The file is used when it exists and decodes; a missing or undecodable file falls back to
        // byteData, and decodeByteArray gives null for bytes that are not an image.
        if (thumbPath != null && new File(thumbPath).exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(thumbPath);
            if (bitmap != null) {
                return bitmap;
            }
        }
        return byteData == null ? null : BitmapFactory.decodeByteArray(byteData, 0, byteData.length);
    }

    public boolean isThumbnailMessage() {
        // Only the two thumb_ types count; plain image and video messages return false.
        return messageType == MessageType.thumb_image || messageType == MessageType.thumb_video;
    }

    public boolean isFileMessage() {
        // Thumbnail types, text and system kinds such as join or kick are not file messages.
        return messageType == MessageType.image || messageType == MessageType.video
                || messageType == MessageType.voice || messageType == MessageType.file;
    }

    /** The local file exists and is not empty. */
    public boolean isValidFile() {
        // A null path, a missing file and a zero-length file all count as invalid.
        if (filePath == null) {
            return false;
        }
        File file = new File(filePath);
        return file.exists() && file.length() > 0;
    }

    /** Takes the thumbnail from the base64 text a sender put in msgInfo. */
    public void createThumbnailFromBase64(String base64, ZangiMessage source) {
        try {
            // Bad base64 makes Base64.decode throw IllegalArgumentException; the source message's
            // bytes are then used, or null when there is no source.
            byteData = Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            byteData = source != null ? source.getByteData() : null;
        }
    }

    public void createThumbnailFromByteData(byte[] data, ZangiMessage source) {
        // The aspect ratio is copied only when there is a source; without one the current value
        // stays.
        byteData = data;
        if (source != null) {
            aspectRatio = source.getAspectRatio();
        }
    }

    /** Makes the small JPEG thumbnail of an image from its file (byteData). */
    public void createThumbnails() {
        // Only image messages with a path get a thumbnail; on an early return or a failed decode,
        // byteData keeps its old value.
        if (messageType != MessageType.image || filePath == null) {
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Sample size 8 keeps every eighth pixel in each direction, so a 4000x3000 photo decodes
        // to 500x375, 1/64 of the pixels.
        options.inSampleSize = 8;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        if (bitmap == null) {
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 60 of 100 trades detail for fewer bytes; the result replaces byteData, which
        // toMap sends as base64.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
        byteData = out.toByteArray();
    }

    /** The fields that travel to the other side, by the names the receiver reads. */
    public Map<String, Object> toMap() {
        // Null fields go in as null values, which HashMap allows; time, isGroup, gif and fileSize
        // go in boxed.
        Map<String, Object> map = new HashMap<>();
        map.put("msgId", msgId);
        // msgType is the name from getMsgType, null for an unknown type, and "to" falls back to
        // chat through getTo.
        map.put("msgType", getMsgType());
        map.put("from", from);
        map.put("to", getTo());
        map.put("chat", chat);
        map.put("email", email);
        map.put("msg", msg);
        map.put("msgInfo", msgInfo);
        map.put("time", time);
        map.put("isGroup", isGroup());
        map.put("rel", rel);
        // A reply carries the id of the message it answers (its copy's rel), which is the id
        // the other side knows it by.
        map.put("repId", replyMessage != null && replyMessage.getRel() != null ? replyMessage.getRel() : replyMessageId);
        map.put("ext", ext);
        map.put("fileRemotePath", fileRemotePath);
        map.put("gif", gif);
        map.put("fileSize", fileSize);
        // byteData is added only when present, as base64 without line breaks (NO_WRAP), so the
        // value is one unbroken string.
        if (byteData != null) {
            map.put("byteData", Base64.encodeToString(byteData, Base64.NO_WRAP));
        }
        return map;
    }

    /** The aspect ratio (width * 100 / height) of a landscape picture such as a map. */
    public static final int HORIZONTAL = 200;
}
