/*
 * Connects the messaging service, message storage and the wrapper's line transport in both
 * directions. Outgoing entries go into an insertion-ordered map keyed by msgId, and
 * sendQueuedMessages drains it: an entry is removed only after the wrapper accepts its line, and
 * the messaging service is then told the message was sent and delivered. Incoming lines reach
 * onMessageEvent, which parses them and dispatches by cmd; messages are rebuilt by fromJson,
 * applied as an edit, a delete or a new message, and answered with a "delivered" receipt. The
 * setters have to run first, because storage and settings are used without null checks; only
 * messagingService is checked before use. Contact cards and GIFs are built locally, stored, sent
 * as a packet unless the chat is personal, and then passed to retryMessage.
 */
package com.zalrebex.zangi.core.services.impl;

import android.app.NotificationManager;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalrebex.zangi.core.FileWorker.MessageStatus;
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus;
import com.zalrebex.zangi.core.MessageEvent;
import com.zalrebex.zangi.core.Signaling.SignalingGroupInfo;
import com.zalrebex.zangi.core.Signaling.SignalingTyping;
import com.zalrebex.zangi.core.endtoend.enums.CryptType;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MessageConversationType;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo;
import com.zalrebex.zangi.core.queue.QueueEntry;
import com.zalrebex.zangi.core.transport.ZangiMessageContainer;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import android.util.Base64;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The messaging service's link to the engine: the outgoing queue, whose entries go out as one
 * JSON line each ({"cmd":"message","to":..,"message":{fields}}) while the signalling link is up,
 * and the dispatcher of what other users send: messages, "delivered" and "seen" receipts, typing
 * notices and the group events the server applies.
 */
public class MessageServiceImpl {

    private static final String TAG = MessageServiceImpl.class.getSimpleName();

    /**
     * The shared instance is created without dependencies; they arrive through the setters below.
     */
    public static final MessageServiceImpl instance = new MessageServiceImpl();

    private MessagingService messagingService;
    private MessageStorage storage;
    private ConfigurationService settings;
    /**
     * A weak reference, so the service does not keep the Context alive; once it is collected,
     * context() returns null and clearNotifications does nothing.
     */
    private WeakReference<Context> context;

    /** Entries not yet handed to the link, in the order they were queued, by msgId. */
    private final LinkedHashMap<String, QueueEntry> queue = new LinkedHashMap<>();
    /**
     * GIF picks waiting to be sent, guarded by their own lock; sendContainer removes the one it
     * sends.
     */
    private final List<ZangiMessageContainer> containers = new ArrayList<>();

    public void setMessagingService(MessagingService messagingService) {
        this.messagingService = messagingService;
    }

    public void setStorage(MessageStorage storage) {
        this.storage = storage;
    }

    public void setSettings(ConfigurationService settings) {
        this.settings = settings;
    }

    public void setContext(WeakReference<Context> context) {
        this.context = context;
    }

    // ---- outgoing

    public void addToQueue(QueueEntry entry) {
        synchronized (queue) {
            // Putting an existing msgId replaces the entry but keeps its original place, because
            // LinkedHashMap keeps the first insertion order.
            queue.put(entry.getMsgId(), entry);
        }
        // Sending is tried at once; if the link refuses, the entry waits for the next drain.
        sendQueuedMessages();
    }

    public boolean isQueued(String msgId) {
        synchronized (queue) {
            return queue.containsKey(msgId);
        }
    }

    /**
     * Sends the queued entries in order while the link takes them. The server relays a line at
     * once or keeps it for an offline user, so a line it took counts as received by the server.
     */
    public synchronized void sendQueuedMessages() {
        // The method is synchronized on the instance, so two drains cannot send the same head
        // twice. The queue lock is held only to peek and to remove, so addToQueue is not blocked
        // while a line is being sent.
        while (true) {
            QueueEntry entry;
            synchronized (queue) {
                if (queue.isEmpty()) {
                    return;
                }
                // The head is only peeked, not removed, so a failed send leaves it first in line.
                entry = queue.values().iterator().next();
            }
            JsonObject line = new JsonObject();
            line.addProperty("cmd", "message");
            // String.valueOf turns a missing "to" into the text "null" instead of throwing.
            line.addProperty("to", String.valueOf(entry.getData().get("to")));
            // The entry's whole data map becomes the "message" object, which is the set of fields
            // fromJson reads on the receiving side.
            line.add("message", new Gson().toJsonTree(entry.getData()));
            // A refused line ends the drain and keeps order: with A, B and C queued and B refused,
            // A is removed and reported while B and C stay queued.
            if (!ZangiWrapper.sendMessage(line.toString())) {
                return;
            }
            synchronized (queue) {
                queue.remove(entry.getMsgId());
            }
            if (messagingService != null) {
                messagingService.markMessageSent(entry.getMsgId());
                messagingService.onMessageStatusDelivered(entry.getMsgId());
            }
        }
    }

    /** Stores a message this user sends, creating its conversation when needed. */
    public void storeOutgoingMessage(ZangiMessage message, CryptType type) {
        // The message is marked outgoing before it is saved, whatever the caller set.
        message.setCryptInfo(type);
        message.setIncoming(false);
        storage.saveMessage(message);
    }

    /**
     * Encryption of the fields of a message. This build has no end-to-end keys, so the message is
     * marked as not to be encrypted and handed on unchanged.
     */
    public void encryptMessage(ZangiMessage message, Object keys, String text, String info, String remotePath, byte[] thumb,
            Function1<ZangiMessage, Unit> onEncrypted) {
        message.setCryptInfo(CryptType.DO_NOT_ENCRYPT);
        // The callback runs synchronously on the caller's thread before encryptMessage returns.
        onEncrypted.invoke(message);
    }

    /** Sends a contact card: the contacts travel as JSON in msgInfo, the text as the message. */
    public ZangiMessage sendContactMessage(String to, ZangiMessage message, List<ContactMessageInfo> contacts, String text, boolean isGroup,
            ZangiMessage replyMessage) {
        // A passed-in message is reused, so the caller's object is the one that gets filled in and
        // stored.
        ZangiMessage m = message != null ? message : new ZangiMessage();
        long tm = System.currentTimeMillis();
        m.setTo(to);
        m.setChat(to);
        m.setFrom(settings.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", ""));
        // A personal message is one sent to the user's own number; it is stored but skips
        // sendMessagePacket below.
        m.setPersonal(to.equals(m.getFrom()));
        m.setGroup(isGroup);
        m.setIncoming(false);
        m.setMessageType(MessageType.contact);
        m.setMsg(text == null ? "" : text);
        m.setContactMessageInfo(contacts);
        // The contacts become a JSON array, for example "[{...},{...}]". fromJson on the receiver
        // parses msgInfo back only for contact messages whose msgInfo starts with "[", so an empty
        // list comes back empty, while null contacts serialize as "null" and give no list at all.
        m.setMsgInfo(new Gson().toJson(contacts));
        m.setTransferStatus(MessageTransferStatus.transferDone);
        m.setTime(tm);
        // Time and id come from the same clock reading: at 123456 ms the id is "msgId123456".
        m.setMsgId("msgId" + tm);
        if (replyMessage != null) {
            // The replied-to message is copied and stored as a message of its own, and m points at
            // the copy through repId.
            ZangiMessage reply = messagingService.copyMessage(replyMessage);
            storage.addMessage(reply);
            m.setRepId(reply.getMsgId());
            m.setReplyMessage(reply);
        }
        storeOutgoingMessage(m, CryptType.NEED_TO_ENCRYPT);
        if (!m.isPersonal()) {
            messagingService.sendMessagePacket(m, m.getTo());
        }
        messagingService.retryMessage(m);
        return m;
    }

    public void addContainer(ZangiMessageContainer container) {
        synchronized (containers) {
            containers.add(container);
        }
    }

    public void removeContainer(ZangiMessageContainer container) {
        synchronized (containers) {
            containers.remove(container);
        }
    }

    /**
     * Sends a picked GIF as a GIF image message: the receiver fetches it from its address (extra);
     * the local copy and its thumbnail are this user's own.
     */
    public void sendContainer(ZangiMessageContainer container, String to, boolean isGroup, boolean isPersonal, ZangiMessage replyMessage) {
        ZangiMessage m = new ZangiMessage();
        long tm = System.currentTimeMillis();
        m.setTo(to);
        m.setChat(to);
        m.setFrom(settings.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", ""));
        m.setPersonal(isPersonal);
        m.setGroup(isGroup);
        m.setIncoming(false);
        // A GIF goes out as an image with the gif flag; the receiver's fromJson reads
        // fileRemotePath and gif, and both of them are set here.
        m.setMessageType(MessageType.image);
        m.setGif(true);
        m.setExtra(container.getUrl());
        m.setFileRemotePath(container.getUrl());
        m.setExt("gif");
        m.setFilePath(container.getPath());
        m.setThumbPath(container.getThumbPath());
        m.setMsg("");
        m.setMsgInfo("");
        m.setTransferStatus(MessageTransferStatus.transferDone);
        m.setTime(tm);
        m.setMsgId("msgId" + tm);
        if (replyMessage != null) {
            ZangiMessage reply = messagingService.copyMessage(replyMessage);
            storage.addMessage(reply);
            m.setRepId(reply.getMsgId());
            m.setReplyMessage(reply);
        }
        storeOutgoingMessage(m, CryptType.DO_NOT_ENCRYPT);
        if (!isPersonal) {
            messagingService.sendMessagePacket(m, to);
        }
        // The pick is dropped only after the message is stored and sent, so the list holds picks
        // not yet sent.
        removeContainer(container);
        messagingService.retryMessage(m);
    }

    public void updateFileMessage(ZangiMessage message) {
        storage.storeMessage(message);
    }

    public void notifyTransferStatusChanged(ZangiMessage message) {
        // Storage is updated before the chat is refreshed, so the refreshed chat shows the new
        // transfer state.
        storage.updateMessageTransfer(message);
        messagingService.updateChat(message, message.getChat());
    }

    public void deleteFile(String path, boolean keepFolder) {
        if (path == null || path.isEmpty()) {
            return;
        }
        File file = new File(path);
        // Only regular files are deleted; directories and missing paths are left alone, and the
        // result of delete is ignored.
        if (file.isFile()) {
            file.delete();
        }
    }

    /** After a received message is stored: one more unread message unless its chat is open. */
    public void updateConversation(ZangiMessage message, Conversation conversation) {
        // Nothing is counted when there is no conversation, or when the message is outgoing or
        // silent.
        if (conversation == null || !message.isIncoming() || message.isSilent()) {
            return;
        }
        // Boolean.TRUE.equals treats a null answer from isChatOpen as a closed chat: an unread
        // count of 3 becomes 4.
        if (!Boolean.TRUE.equals(messagingService.isChatOpen(message))) {
            storage.setUnreadMessageCount(conversation.getUnreadMsgCount() + 1, conversation);
        }
    }

    /**
     * Marks the chat's unread incoming messages seen, sends each sender a "seen" receipt and
     * clears the chat's unread count and its notification.
     */
    public void sendSeens(String jid) {
        if (jid == null) {
            return;
        }
        // Each message returned for the jid is marked seen and stored, and its sender gets a
        // "seen" receipt; sendReceipt drops the receipt when the sender or the msgId is null.
        for (ZangiMessage m : storage.getGroupMessages(jid)) {
            m.setSeen(true);
            m.setStatus(MessageStatus.seen);
            storage.updateReadState(m);
            sendReceipt("seen", m.getFrom(), m.getMsgId());
        }
        Conversation conversation = storage.getConversation(jid);
        // The count is written only when it is not already zero.
        if (conversation != null && conversation.getUnreadMsgCount() != 0) {
            storage.setUnreadMessageCount(0, conversation);
        }
        clearNotifications(jid);
    }

    private void sendReceipt(String cmd, String to, String msgId) {
        // A receipt without a target or a msgId is dropped. The wrapper's return value is ignored,
        // so a receipt the link refuses is not queued or retried.
        if (to == null || msgId == null) {
            return;
        }
        JsonObject line = new JsonObject();
        line.addProperty("cmd", cmd);
        line.addProperty("to", to);
        line.addProperty("msgId", msgId);
        ZangiWrapper.sendMessage(line.toString());
    }

    /** Removes the message notification of a chat (its id is the jid's hash). */
    public void clearNotifications(String jid) {
        Context c = context();
        if (c == null || jid == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // The id jid.hashCode() has to match the id the chat's notification was posted with,
            // or the cancel has no effect.
            manager.cancel(jid.hashCode());
        }
    }

    /** Removes the notification of the chat the message belongs to. */
    public void clearMessageNotification(String msgId) {
        ZangiMessage message = storage.getLatestMessage(msgId);
        if (message != null) {
            // The notification is looked up through the message's chat, so nothing is cleared when
            // no message is found for the msgId.
            clearNotifications(message.getChat());
        }
    }

    private Context context() {
        return context == null ? null : context.get();
    }

    // ---- incoming

    /** One line another user (or the server) sent this user. */
    public void onMessageEvent(MessageEvent e) {
        // Lines are dropped until setMessagingService has run, and lines without a cmd are always
        // dropped.
        if (messagingService == null || e.cmd == null) {
            return;
        }
        try {
            // A line that is not a JSON object makes getAsJsonObject throw; the catch at the end
            // logs it.
            JsonObject o = JsonParser.parseString(e.json).getAsJsonObject();
            switch (e.cmd) {
                case "message":
                    onMessage(e.from, o.getAsJsonObject("message"));
                    break;
                case "delivered":
                    messagingService.onMessageDelivered(string(o, "msgId"), e.from, Boolean.FALSE);
                    break;
                case "seen":
                    messagingService.onMessageSeen(string(o, "msgId"), e.from, Boolean.TRUE);
                    break;
                case "typing":
                    // isGroup defaults to 0 and typing to false when the line lacks them.
                    int isGroup = o.has("isGroup") ? o.get("isGroup").getAsInt() : 0;
                    messagingService.onTyping(new SignalingTyping(e.from, string(o, "email"), string(o, "to"), isGroup,
                            o.has("typing") && o.get("typing").getAsBoolean()));
                    break;
                case "group_create":
                    messagingService.onGroupCreated(groupInfo(o));
                    break;
                case "group_add":
                case "group_kick":
                case "group_leave":
                case "group_rename":
                case "group_role":
                case "group_owner":
                    SignalingGroupInfo info = groupInfo(o);
                    // A group event for a room with no stored conversation is handled as a
                    // creation, so a user who is added to a group they never saw still gets its
                    // conversation.
                    if (messagingService.getStorageService().getConversation(info.getRoomUid()) == null) {
                        messagingService.onGroupCreated(info);
                    } else {
                        messagingService.updateGroupInfo(info);
                    }
                    break;
                case "error":
                    Logger.error(TAG, "refused " + string(o, "for") + " to " + string(o, "to") + ": " + string(o, "message"));
                    // Only a refused "message" with NO_SUCH_USER leads to the SMS offer; other
                    // refusals are only logged.
                    if ("message".equals(string(o, "for")) && "NO_SUCH_USER".equals(string(o, "message"))) {
                        offerPaidSms(string(o, "to"));
                    }
                    break;
                default:
                    break;
            }
        } catch (RuntimeException ex) {
            // A RuntimeException from parsing or from any handler is logged with the raw line, so
            // one bad line does not stop later ones.
            Logger.error(TAG, "bad line " + e.json + " " + ex);
        }
    }

    /** The number is no user: the open chat offers its last message as a paid SMS (its "-1" send). */
    private void offerPaidSms(String number) {
        // The last message is read on the calling thread; the screen is touched only inside the
        // main-handler post, and only when it is open and the last message is outgoing.
        ZangiMessage last = messagingService.getStorageService().getLastMessage(number);
        com.zalrebex.zangi.MainApplication.getMainHandler().post(() -> {
            WeakReference<com.zalrebex.project.screens.sms.ConversationView> ref = com.zalrebex.zangi.screens.ChatScreenManager.INSTANCE.getConversationScreenRef();
            if (ref != null && ref.get() != null && last != null && !last.isIncoming()) {
                ref.get().sendMessageFromChatScreen(-1, last, "", 0, "", "", 0.0, 0.0);
            }
        });
    }

    private void onMessage(String from, JsonObject fields) {
        ZangiMessage m = fromJson(fields);
        m.setFrom(from);
        m.setIncoming(true);
        // A group message belongs to the group named in "to"; a one-to-one message belongs to its
        // sender's chat.
        if (m.isGroup()) {
            m.setChat(m.getTo());
        } else {
            m.setChat(from);
        }
        m.setStatus(MessageStatus.delivery);
        m.setUnread(true);
        if (m.getMessageType() == MessageType.edit) {
            applyEdit(m);
        } else if (m.getMessageType() == MessageType.delete) {
            applyDelete(m);
        } else if (messagingService.receiveMessage(m) && messagingService.getReceiveService() != null) {
            messagingService.showNotifications(new ArrayList<>(Collections.singletonList(m)), new ArrayList<ZangiMessage>());
        }
        // The "delivered" receipt goes out on every path: for edits, for deletes and for messages
        // receiveMessage rejected.
        sendReceipt("delivered", from, m.getMsgId());
    }

    /** An edit carries the new text and points at the edited message through rel. */
    private void applyEdit(ZangiMessage edit) {
        ZangiMessage target = storage.getLatestMessage(edit.getRel());
        // Only an incoming message from the same sender can be changed, so neither this user's own
        // messages nor another member's can be edited from outside. String.valueOf makes a null
        // sender compare as "null".
        if (target == null || !target.isIncoming() || !String.valueOf(edit.getFrom()).equals(target.getFrom())) {
            return;
        }
        target.setMsg(edit.getMsg());
        target.setEdited(true);
        storage.updateMessageContent(target);
        ChatController presenter = messagingService.getSendService();
        if (presenter != null) {
            presenter.onMessageEdited(target);
        }
        messagingService.updateChat(target, target.getChat());
    }

    /** A delete turns the message it points at (rel) into a delete marker, as on the sender's side. */
    private void applyDelete(ZangiMessage delete) {
        ZangiMessage target = storage.getLatestMessage(delete.getRel());
        if (target == null || !target.isIncoming() || !String.valueOf(delete.getFrom()).equals(target.getFrom())) {
            return;
        }
        target.setMessageType(MessageType.delete);
        // The target keeps its msgId but takes the delete's msgInfo and loses its text, then is
        // stored whole with storeMessage.
        target.setMsgInfo(delete.getMsgInfo());
        target.setMsg("");
        storage.storeMessage(target);
        ChatController presenter = messagingService.getSendService();
        if (presenter != null) {
            presenter.onMessageDeleted(target.getMsgId());
        }
        messagingService.updateChat(target, target.getChat());
    }

    /** The fields of ZangiMessage.toMap back into a message. */
    static ZangiMessage fromJson(JsonObject o) {
        ZangiMessage m = new ZangiMessage();
        // Missing or JSON-null string fields become null; time and fileSize default to 0, and a
        // missing isGroup means a single chat.
        m.setMsgId(string(o, "msgId"));
        m.setMsgType(string(o, "msgType"));
        m.setTo(string(o, "to"));
        m.setEmail(string(o, "email"));
        m.setMsg(string(o, "msg"));
        m.setMsgInfo(string(o, "msgInfo"));
        // getAsLong throws on a value that is not a number; the exception reaches the catch in
        // onMessageEvent.
        m.setTime(o.has("time") ? o.get("time").getAsLong() : 0);
        m.setConversationType(o.has("isGroup") && o.get("isGroup").getAsBoolean()
                ? MessageConversationType.GROUP_CHAT : MessageConversationType.SINGLE_CHAT);
        m.setRel(string(o, "rel"));
        m.setRepId(string(o, "repId"));
        m.setExt(string(o, "ext"));
        m.setFileRemotePath(string(o, "fileRemotePath"));
        m.setGif(o.has("gif") && o.get("gif").getAsBoolean());
        m.setFileSize(o.has("fileSize") ? o.get("fileSize").getAsLong() : 0);
        String byteData = string(o, "byteData");
        if (byteData != null) {
            // Malformed Base64 makes decode throw IllegalArgumentException, which is also caught
            // in onMessageEvent.
            m.setByteData(Base64.decode(byteData, Base64.DEFAULT));
        }
        if (m.getMessageType() == MessageType.contact && m.getMsgInfo() != null && m.getMsgInfo().startsWith("[")) {
            List<ContactMessageInfo> contacts = new ArrayList<>();
            for (JsonElement c : JsonParser.parseString(m.getMsgInfo()).getAsJsonArray()) {
                contacts.add(new Gson().fromJson(c, ContactMessageInfo.class));
            }
            m.setContactMessageInfo(contacts);
        }
        return m;
    }

    /** The group state the server attaches to a group event. */
    private static SignalingGroupInfo groupInfo(JsonObject line) {
        // The "group" object is required: without it g is null and the next call throws, and the
        // line is logged as bad. Members and roles are optional and default to empty.
        JsonObject g = line.getAsJsonObject("group");
        List<String> members = new ArrayList<>();
        JsonArray array = g.getAsJsonArray("members");
        if (array != null) {
            for (JsonElement member : array) {
                members.add(member.getAsString());
            }
        }
        Map<String, String> roles = new HashMap<>();
        JsonObject r = g.getAsJsonObject("roles");
        if (r != null) {
            for (Map.Entry<String, JsonElement> entry : r.entrySet()) {
                // roles maps each member key to its role text.
                roles.put(entry.getKey(), entry.getValue().getAsString());
            }
        }
        return new SignalingGroupInfo(string(g, "id"), string(g, "name"), string(g, "owner"), members, roles);
    }

    private static String string(JsonObject o, String key) {
        // A missing key and a JSON null both give null. Numbers and booleans come back as text, so
        // 5 gives "5", while an object or array makes getAsString throw.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }
}
