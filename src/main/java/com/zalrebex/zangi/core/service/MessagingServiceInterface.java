/*
 * Declares the messaging service's operations, with no state or code of its own. They cover the
 * lifecycle (start, stop, registration events), the send queue, sending each kind of message, file
 * uploads, receipts and typing, and group changes. getSendService and setChatPresenter share the
 * ChatController type, and getReceiveService and setNotifier share ChatCacheListener.
 */
package com.zalrebex.zangi.core.service;

import android.graphics.Bitmap;

import com.zalrebex.zangi.core.endtoend.enums.CryptType;
import com.zalrebex.zangi.core.events.RegistrationEventArgs;
import com.zalrebex.zangi.core.model.sms.ChatMember;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.LiveDuration;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo;
import com.zalrebex.zangi.core.service.transfer.listeners.FileTransferCallback;
import com.zalrebex.zangi.core.services.impl.ChatCacheListener;
import com.zalrebex.zangi.core.services.impl.ChatController;
import com.zalrebex.zangi.core.transport.ZangiMessageContainer;

import java.util.List;
import java.util.Map;

/**
 * The messaging service (MessagingService is its one implementation; core.api.MessageService
 * names the same service): sending, storing and receiving messages, receipts, typing and groups.
 */
public interface MessagingServiceInterface {
    void markRead(String conversationCode);

    /** The user read the chat: its unread messages are marked seen and their senders told. */
    void sendSeens(String jid);

    void onRegistrationEvent(RegistrationEventArgs args);

    /** The signalling login succeeded: queued messages may go out. */
    void onRegistered();

    boolean start();

    boolean stop();

    void clearPendingMessages();

    ChatController getSendService();

    Conversation getCurrentConversation();

    void resumeSending();

    void flushQueue();

    void loadConversation(Conversation c);

    boolean isMessageSent(ZangiMessage message);

    ZangiMessage copyMessage(ZangiMessage message);

    void retryMessage(ZangiMessage message);

    /** Stops the upload of the message's file; false when it is no longer uploading. */
    boolean cancelUploadProcess(ZangiMessage message);

    void cancelSending(String topic);

    void forwardMessage(ZangiMessage message);

    byte[] getMessageBytes(String msgId);

    LiveDuration getLiveDuration(String msgId);

    ChatCacheListener getReceiveService();

    void generateAndStoreContactJoinMessage(String baseId, String to);

    void sendOnlineStatus();

    void changeRoles(String groupId);

    void generateAndStoreInviteResultMessage(ZangiMessage message);

    void changeRoleAndLeave(String groupId);

    /**
     * Takes the ChatCacheListener type that getReceiveService returns.
     */
    void setNotifier(ChatCacheListener cacheListener);

    /**
     * Takes the ChatController type that getSendService returns.
     */
    void setChatPresenter(ChatController chatPresenter);

    void createGroup(Conversation conversation);

    void leaveGroup(Conversation conversation, boolean deleteConversation);

    /**
     * The same parameters as sendLocationMessage minus the recipient, which this variant does not
     * take.
     */
    ZangiMessage sendLocationToCurrentConversation(String msgInfo, boolean isGroup, String msg, ZangiMessage replyMessage);

    ZangiMessage sendLocationMessage(String to, String msgInfo, boolean isGroup, String msg, ZangiMessage replyMessage);

    /**
     * isGroup is an int here, unlike the boolean group flags of the send methods.
     */
    void sendTyping(boolean isTyping, String to, int isGroup);

    Bitmap blurBitmap(Bitmap bitmap, int radius);

    void storeOutgoingMessage(ZangiMessage message, CryptType type);

    void addMessageContainer(ZangiMessageContainer container);

    int sendMessagePacket(ZangiMessage message, String to);

    /**
     * outgoingSms is a boxed Boolean, so callers may pass null as well as true or false.
     */
    ZangiMessage sendTextMessage(String to, String text, String email, boolean isGroup, Map<String, Integer> info, ZangiMessage replyMessage, Boolean outgoingSms);

    ZangiMessage sendStickerMessage(String to, String msgInfo, boolean isGroup, ZangiMessage replyMessage);

    ZangiMessage sendContactMessage(String to, ZangiMessage message, List<ContactMessageInfo> contacts, String text, boolean isGroup, ZangiMessage replyMessage);

    /**
     * Like sendStickerMessage without the recipient, and it returns no message.
     */
    void sendStickerToCurrentConversation(String msgInfo, boolean isGroup, ZangiMessage replyMessage);

    void sendFileMessage(ZangiMessage message, ZangiMessage replyMessage);

    void startUpload(ZangiMessage message, String from, String to);

    void setInCall(boolean isInCall);

    void setTransferCallback(ZangiMessage message, FileTransferCallback callback);

    void editMessage(ZangiMessage message, String text);

    void deleteMessages(List<ZangiMessage> messages);

    void kickMember(Conversation conversation, ChatMember member);

    /**
     * notify is a boxed Boolean and may be null.
     */
    void addMember(Conversation conversation, ChatMember member, Boolean notify);

    void changeGroupName(Conversation conversation, String name);

    void changeGroupAvatar(Conversation conversation, boolean firstTime);

    void notifyConversationEvent(String value);

    void notifyMessageUpdated(boolean flag, ZangiMessage message);

    /**
     * isGroup and isPersonal are boxed Booleans, so null is a possible argument besides true and
     * false.
     */
    void sendContainerMessage(ZangiMessageContainer container, String to, Boolean isGroup, Boolean isPersonal, ZangiMessage message);

    void sendGif(com.zalrebex.zangi.core.model.sms.Giphy gif, String to, Boolean isGroup, Boolean isPersonal, ZangiMessage reply);

    void removeMessageContainer(ZangiMessageContainer container);
}
