/*
 * Declares message handling over BaseStorage: building text, file, contact and generic messages,
 * sending them singly, in batches or as containers, and tracking or changing their state by
 * message id. It also covers conversation settings such as members, visibility, active state and
 * draft text. Two replaceable collaborators, a ChatCacheListener and a ChatController, each have a
 * setter and getter pair. Queue control is done through flushQueue, pauseSending and
 * resumeSending.
 */
package com.zalrebex.zangi.core.api;

import android.graphics.Bitmap;

import com.zalrebex.zangi.core.endtoend.enums.CryptType;
import com.zalrebex.zangi.core.events.RegistrationEventArgs;
import com.zalrebex.zangi.core.model.sms.ChatMember;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.LiveDuration;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo;
import com.zalrebex.zangi.core.transport.ZangiMessageContainer;
import com.zalrebex.zangi.core.service.transfer.listeners.FileTransferCallback;
import com.zalrebex.zangi.core.services.impl.ChatCacheListener;
import com.zalrebex.zangi.core.services.impl.ChatController;

import java.util.List;
import java.util.Map;

public interface MessageService extends BaseStorage {

    /**
     * Takes the sender binder, text and target jid, plus a mention map from string keys to integer
     * values, a replied message and a boxed isForward that may be null. It returns the resulting
     * ZangiMessage.
     */
    ZangiMessage sendMessage(String currentNumberBinder, String msg, String toJid, boolean isEncrypted, Map<String, Integer> mentionRangesMap, ZangiMessage repliedMessage, Boolean isForward);

    void flushQueue();

    void resumeSending();

    void pauseSending();

    void markRead(String messageId);

    void markDelivered(String messageId);

    void cancelSending(String messageId);

    boolean isMessageSent(ZangiMessage message);

    void removeJid(String jid);

    void clearPendingMessages();

    void forwardMessage(ZangiMessage message);

    void setActive(boolean active);

    /**
     * Reports the transfer through the FileTransferCallback rather than a return value.
     */
    void sendFile(ZangiMessage message, FileTransferCallback callBack);

    void onUnreadChanged(boolean animated, String identifier, int count);

    ZangiMessage createTextMessage(String msg, String toJid, boolean isEncrypted, ZangiMessage repliedMessage);

    /**
     * Carries both the source file path and a separate path for a compressed video file.
     */
    ZangiMessage createFileMessage(String filePath, String toJid, boolean isEncrypted, String videoFileCompressPath, ZangiMessage repliedMessage);

    /**
     * Receives an existing newMessage alongside the contact list and file name, and returns a
     * ZangiMessage.
     */
    ZangiMessage createContactMessage(String fileName, ZangiMessage newMessage, List<ContactMessageInfo> contactList, String toJid, boolean isEncrypted, ZangiMessage repliedMessage);

    ZangiMessage createMessage(String content, boolean isEncrypted, String toJid, ZangiMessage repliedMessage);

    void updateChatMember(Conversation conversation, ChatMember member, Boolean isVisible);

    void addChatMember(Conversation conversation, ChatMember member);

    void setConversationVisible(Conversation conversation, boolean isVisible);

    /**
     * Message ids come in as a single String, not a list, paired with a state string.
     */
    void updateMessageState(String messageList, String state);

    /**
     * Setter for the cache listener, matched by getCacheListener; setSendService and
     * getSendService follow the same pattern for the ChatController.
     */
    void setCacheListener(ChatCacheListener cacheListener);

    ChatCacheListener getCacheListener();

    void refreshConversation(Conversation conversation);

    void setConversationActive(Conversation conversation, boolean isActive);

    ZangiMessage copyMessage(ZangiMessage message);

    void setMessageValue(ZangiMessage message, String text, String key);

    void setMessageFlag(String jid, boolean flag, ZangiMessage message);

    void setIncompleteText(Conversation conversation, String text);

    void setMessageEdited(boolean editMode, ZangiMessage imageWrapperItem);

    void setCryptType(ZangiMessage message, CryptType cryptType);

    void setSendService(ChatController chatController);

    ChatController getSendService();

    /**
     * Takes the target size as an int and returns a Bitmap; it is the only image helper in this
     * contract.
     */
    Bitmap resizeBitmap(Bitmap bitmap, int REQUIRED_SIZE);

    void removeMessage(String messageId);

    /**
     * Returns raw bytes for the message found by its id.
     */
    byte[] getMessageBytes(String messageId);

    void retryMessage(ZangiMessage message);

    void deleteMessage(ZangiMessage message);

    void sendMessages(List<ZangiMessage> messages);

    void updateMessage(ZangiMessage update, ZangiMessage original);

    void onRegistration(RegistrationEventArgs registrationEventArgs);

    LiveDuration getLiveDuration(String messageId);

    void loadConversation(Conversation conversation);

    /**
     * Derives a status code from a message together with a temporary id.
     */
    int getStatusCode(ZangiMessage message, String temporaryId);

    void addContainer(ZangiMessageContainer messageContainer);

    void removeContainer(ZangiMessageContainer messageContainer);

    /**
     * Sends a whole container with a status string. isQuick and isEncrypted are boxed, so either
     * may be null, and a replied message can be attached.
     */
    void sendContainer(ZangiMessageContainer messageContainer, String status, Boolean isQuick, Boolean isEncrypted, ZangiMessage repliedMessage);

    Conversation getCurrentConversation();
}
