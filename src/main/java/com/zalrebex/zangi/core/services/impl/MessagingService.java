package com.zalrebex.zangi.core.services.impl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Pair;

import com.zalrebex.project.core.model.sms.SmileGetterItem;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.FileWorker.BadMessageBean;
import com.zalrebex.zangi.core.FileWorker.FileTransferBean;
import com.zalrebex.zangi.core.FileWorker.FileTransferManager;
import com.zalrebex.zangi.core.FileWorker.FileWorkerStatic;
import com.zalrebex.zangi.core.FileWorker.MessageStatus;
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus;
import com.zalrebex.zangi.core.FileWorker.MessagingServiceEncryption;
import com.zalrebex.zangi.core.MessageEvent;
import com.zalrebex.zangi.core.Signaling.SignalingGroupInfo;
import com.zalrebex.zangi.core.Signaling.SignalingMessage;
import com.zalrebex.zangi.core.Signaling.SignalingTyping;
import com.zalrebex.zangi.core.cache.MessageCache;
import com.zalrebex.zangi.core.dataaccess.dao.MemberConfigurationDao;
import com.zalrebex.project.core.configfile.UrlConfigType;
import com.zalrebex.zangi.core.endtoend.enums.CryptSubscriptionStatus;
import com.zalrebex.zangi.core.endtoend.enums.CryptType;
import com.zalrebex.zangi.core.endtoend.enums.MessageField;
import com.zalrebex.zangi.core.endtoend.services.CryptManager;
import com.zalrebex.zangi.core.events.RegistrationEventArgs;
import com.zalrebex.zangi.core.managers.AvatarManager;
import com.zalrebex.zangi.core.managers.ConferenceManager;
import com.zalrebex.zangi.core.managers.PremiumManager;
import com.zalrebex.zangi.core.managers.RoomManager;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.managers.TypingManager;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.sms.AdminState;
import com.zalrebex.zangi.core.model.sms.BalanceTransferInfo;
import com.zalrebex.zangi.core.model.sms.ChatMember;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.InstMessageRequestTyping;
import com.zalrebex.zangi.core.model.sms.LiveDuration;
import com.zalrebex.zangi.core.model.sms.MemberConfigeState;
import com.zalrebex.zangi.core.model.sms.MemberConfiguration;
import com.zalrebex.zangi.core.model.sms.MemberRole;
import com.zalrebex.zangi.core.model.sms.MessageConversationType;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.OnlineStatus;
import com.zalrebex.zangi.core.model.sms.TypingObject;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.model.sms.ZangiGroupChatJson;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.info.ConversationSize;
import com.zalrebex.zangi.core.model.sms.info.MessageStatusInfo;
import com.zalrebex.zangi.core.model.sms.info.ZangiMessageInfo;
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo;
import com.zalrebex.zangi.core.queue.DeliveryMode;
import com.zalrebex.zangi.core.queue.MessageQueueType;
import com.zalrebex.zangi.core.queue.QueueEntry;
import com.zalrebex.zangi.core.service.MessagingServiceInterface;
import com.zalrebex.zangi.core.notification.BadgeManager;
import com.zalrebex.zangi.core.service.transfer.ConversationTransferRegistry;
import com.zalrebex.zangi.core.service.transfer.MediaTransferRegistry;
import com.zalrebex.zangi.core.service.transfer.listeners.FileTransferCallback;
import com.zalrebex.zangi.core.service.transfer.listeners.TransferRegistry;
import com.zalrebex.zangi.core.signal.AVSession;
import com.zalrebex.zangi.core.transport.FileDownloader;
import com.zalrebex.zangi.core.transport.FileDownloaderImpl;
import com.zalrebex.zangi.core.transport.MessageSender;
import com.zalrebex.zangi.core.transport.ZangiMessageContainer;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.BitmapUtils;
import com.zalrebex.zangi.core.utils.CoreUtils;
import com.zalrebex.zangi.core.utils.EventBus;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NetUtils;
import com.zalrebex.zangi.core.utils.PermissionUtils;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.UserInfoHelper;
import com.zalrebex.zangi.core.wrapper.MessageCallback;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import com.upcosystems.upco.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

/**
 * Messaging service handles:
 * - Sending messages
 * - Storing incoming messages and notifying about new messages or message status changes
 * - Updating conversations and groups when a group event message arrives
 * - Chat member additions and removals
 */
public class MessagingService extends BaseService implements MessagingServiceInterface, MessageSender {

    private static final String TAG = "com.zalrebex.zangi.core.services.impl.v1";

    /**
     * Stages of a file's compress, upload and download life reported to the presenter.
     * onCompressProgress forwards only COMPRESSING, COMPRESSED and COMPRESS_FAILED to
     * notifyCompressProgress; the upload and download values fall into its default branch and are
     * dropped there.
     */
    public static enum FileCompressState {
        COMPRESSING, COMPRESSED,
        UPLOADING, DOWNLOADING,
        UPLOADED, DOWNLOADED,
        COMPRESS_FAILED,
        DOWNLOAD_FAILED,
        UPLOAD_FAILED,
    }


    /**
     * Chat screen controller installed by setChatPresenter and returned by getSendService; it is
     * null when no chat screen is attached, and the calls made on it in this class sit behind null
     * checks.
     */
    ChatController presenter;
    /**
     * Notification and active-chat listener installed by setNotifier. isChatOpen checks it for
     * null, but showNotification, notifyMessageAdded, notifyMessageRemoved and
     * generateGroupSystemMessage call it directly, so it must be set before those paths run.
     */
    ChatCacheListener notifier;
    /**
     * Thumbnail bytes keyed by msgId, read by getMessageBytes. resumeSending replaces the map with
     * null, after which getMessageBytes returns null for every id.
     */
    HashMap<String, byte[]> thumbnailCache = new HashMap<String, byte[]>();
    /**
     * Chats marked for a profile refresh, keyed by chat jid. setConversationType attaches this
     * same map to each outgoing message. onMessageStatusDelivered removes a chat's key and, for
     * one-to-one chats, fetches that user's profile from the server.
     */
    HashMap<String, String> syncProfiles = new HashMap<String, String>();
    /**
     * Serializes receiveMessage, so the duplicate check by msgId and the later save cannot
     * interleave for two copies of one message arriving on different threads.
     */
    private final Object messageLock = new Object();
    /**
     * Message storage taken from the engine when the service is built. Group and conversation
     * lookups use this field, while most message reads and writes go through getStorageService().
     */
    private MessageStorage storage = ZangiEngine.getInstance().getMessageStorage();
    /**
     * Set by start and cleared by stop. startGroupCheck returns at once while it is false, so no
     * group replay pass runs before start.
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Set through setInCall. While it is true, receiveMessage reports that a notification should
     * be shown, whatever chat is open.
     */
    private boolean inCall = false;
    /**
     * Held by GroupCheckThread for a whole pass over the conversation list, so two passes started
     * by separate flushQueue calls run one after the other.
     */
    private final Object groupLock = new Object();
    /**
     * Plain downloader used for GIF files by remote path. The constructor registers this service
     * as its callback, so a finished download arrives in onFileDownloaded.
     */
    private FileDownloader fileDownloader = new FileDownloaderImpl();
    private final String badMarker = "BAD";
    /**
     * Serializes the thumbnail decode, aspect-ratio store and bitmap save in onFileDownloaded, so
     * concurrent downloads decode one bitmap at a time.
     */
    private final Object bitmapLock = new Object();
    /**
     * Last typing state that was actually sent. sendTyping uses it to skip a stop-typing packet
     * when no start-typing packet went out before.
     */
    private boolean typingActive = false;
    /**
     * Jackson mapper shared by this service. It reads width and height from image or video msgInfo
     * and writes the online status JSON in sendOnlineStatus.
     */
    ObjectMapper jsonMapper = new ObjectMapper();
    /**
     * Media transfer registry keyed by file transfer id. start() starts it; isMessageSent cancels
     * through it, and setTransferCallback attaches progress listeners to a message's transfer.
     */
    private TransferRegistry<ZangiMessage, String> mediaCallback;
    /**
     * Transfer registry for group avatar files. uploadAvatar downloads through it and
     * changeGroupAvatar uploads through it, both with FileTransferCallback listeners.
     */
    private TransferRegistry<Conversation, Long> conversationCallback;


    /**
     * Building the service has side effects beyond its fields. It becomes the wrapper's message
     * callback target, the downloader's callback, and the messaging service of the
     * MessageServiceImpl singleton, together with storage, settings and the application context.
     */
    public MessagingService() {
        // The three Jackson switches let the mapper accept a backslash before any character and
        // raw control characters in JSON strings, and ignore properties that have no matching
        // field instead of throwing.
        jsonMapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
        jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        jsonMapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);
        // Native message events are not handled in this class; MessageEventForwarder passes each
        // one to MessageServiceImpl.instance.onMessageEvent.
        ZangiWrapper.setMsgCallBack(new MessageEventForwarder());
        mediaCallback = new MediaTransferRegistry(this);
        conversationCallback = new ConversationTransferRegistry();
        fileDownloader.setCallback(this);

        // The context is handed over inside a WeakReference, so the singleton's reference alone
        // does not keep the application context alive.
        MessageServiceImpl.instance.setMessagingService(this);
        MessageServiceImpl.instance.setStorage(getStorageService());
        MessageServiceImpl.instance.setSettings(getConfigService());
        MessageServiceImpl.instance.setContext(new WeakReference<Context>(MainApplication.Companion.getMainContext()));
    }

    // Downloads message file if needed
    private void storeReceivedMessage(ZangiMessage message) {
        // GIF messages get a non-zero transfer id of 1 before their download starts. downloadFile
        // sets it back to 0 when there is no remote path, and onFileDownloaded sets it to 0 after
        // a valid file arrives.
        if (message.isGif()) {
            message.setFileTransferId(1);
        }
        // The download is started, or the message is marked as over the size limit, before the
        // store call, so the stored row already holds the transfer status that downloadIfAllowed
        // set.
        downloadIfAllowed(message);
        getStorageService().storeMessage(message);
    }

    /**
     * Only group messages can be not ready: they wait until their attached conversation reports
     * group-created. One-to-one messages, and group messages with no conversation attached, count
     * as ready.
     */
    private Boolean isConversationReady(ZangiMessage message) {
        if (message.isGroup()) {
            if (message.getConversation() != null) {
                Conversation c = message.getConversation();
                return c.isGroupCreated();
            }
        }
        return true;
    }

    private void downloadIfAllowed(ZangiMessage message) {
        // GIFs skip the size policy entirely and go to the plain downloader, which needs a remote
        // path.
        if (message.isGif()) {
            downloadFile(message);
            return;
        }

        int networkType = NetUtils.getConnectionType();
        int dataUsage;

        // Connection type 1 reads the Wi-Fi limit setting and type 0 the cellular one, both
        // defaulting to 4. Any other connection type gives level 0, the smallest limit.
        if (networkType == 1) {
            dataUsage = getConfigService().getInt("DOWNLOAD_FROM_WI_FI_MAX_SIZE", (int) 4);
        } else if (NetUtils.getConnectionType() == 0) {
            dataUsage = getConfigService().getInt("DOWNLOAD_FROM_CELLULAR_MAX_SIZE", (int) 4);
        } else {
            dataUsage = 0;
        }

        int maxSize = 0;
        // The setting is a level, not a byte count. Levels 0 to 3 map to 10, 50, 100 and 250
        // million bytes; any other level, including the default 4, leaves maxSize at 0, which
        // means no limit. Example: level 1 on Wi-Fi with a 60,000,000-byte file exceeds
        // 50,000,000, so the download is held back.
        switch (dataUsage) {
            case 0:
                maxSize = 10000000;
                break;
            case 1:
                maxSize = 50000000;
                break;
            case 2:
                maxSize = 100000000;
                break;
            case 3:
                maxSize = 250000000;
                break;
        }

        // A message already marked low-data or failed skips the hold branch and is downloaded
        // below, whatever its size.
        if (maxSize != 0 && maxSize < message.getFileSize() && message.getTransferStatus() != MessageTransferStatus.transferFaildByLowDataUsage && message.getTransferStatus() != MessageTransferStatus.transferFailed) {
            message.changeTransferStatus(MessageTransferStatus.transferFaildByLowDataUsage);
            // Status listeners hear of the low-data state first, then the presenter receives
            // onLowDataUsage for this message.
            MessageServiceImpl.instance.notifyTransferStatusChanged(message);

            if (presenter != null)
                presenter.onLowDataUsage(message);

        } else {
            // The status becomes downloading before the asynchronous download is handed to
            // FileTransferManager, so the stored row never shows an older status while the
            // transfer runs.
            message.changeTransferStatus(MessageTransferStatus.transferDownloading);
            FileTransferManager.INSTANCE.downloadFileAsync(message);
        }
    }

    private void downloadFile(ZangiMessage msg) {
        // Without a remote path there is nothing to fetch: the message is marked failed, its
        // transfer id cleared, stored, and its chat row refreshed.
        if (msg.getFileRemotePath() != null) {
            fileDownloader.download(msg.getFileRemotePath(), msg);
        } else {
            msg.setTransferStatus(MessageTransferStatus.transferFailed);
            msg.setFileTransferId(0);
            getStorageService().storeMessage(msg);
            updateChat(msg, msg.getChat());
        }
    }

    /**
     * Looks up the latest stored message whose id equals this message's rel and returns it only
     * when it is a thumbnail placeholder. receiveMessage deletes the result and asks the presenter
     * to swap the row for the full file message.
     */
    private ZangiMessage findThumbnailMessage(ZangiMessage message) {
        if (message == null)
            return null;

        ZangiMessage thumb = getStorageService().getLatestMessage(message.getRel());
        if (thumb == null || !thumb.isThumbnailMessage()) {
            return null;
        }
        return thumb;
    }

    /**
     * Resolves the conversation by numeric id. When none exists and the message has no parent row
     * (parentId below 1), the unbound message is deleted from storage; messages with a parent row
     * are kept. The caller gets null in both cases.
     */
    private Conversation findConversation(ZangiMessage m) {
        long id = m.getConvId();
        Conversation c = storage.getConversationById(id);
        if (c == null) {
            if (m.getParentId() < 1) {
                Logger.error(TAG, "NO SUCH CONVERSATION id=" + id);
                // remove message as it is not bound to any conversation
                ZangiEngine.getInstance().getMessageStorage().deleteMessages(m.getMsgId());
            }
        }
        return c;
    }

    /**
     * Posts one map with jid, msgId, numeric status and seen flag to both the single and the list
     * status events, then tells the presenter. postStatusChanged posts the same shape without the
     * seen flag and without the presenter call.
     */
    private void notifyStatusChanged(ZangiMessage msg) {
        HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("jid", msg.getChat());
        res.put("msgId", msg.getMsgId());
        res.put("status", msg.getStatus().getValue());
        res.put("seen", msg.isSeen());
        EventBus.INSTANCE.post(EventBus.EventType.MESSAGE_STATUS_CHANGED, res);
        EventBus.INSTANCE.post(EventBus.EventType.MESSAGE_STATUS_CHANGED_LIST, res);
        if (presenter != null)
            presenter.onMessageStatusChanged(msg);
    }

    // This method changes the message.msg text
    private ZangiMessage handleGroupMessage(ZangiMessage message) {
        ZangiMessage returnMessage = message;
        // Only group-chat messages are processed; others are returned untouched. The returned
        // object is the same instance that was passed in, changed in place.
        if (message.getConversationType().equals(MessageConversationType.GROUP_CHAT)) {
            String groupJid = message.getFrom();
            groupJid = message.getChat();
            // The local user is detected by a substring test: the sender contains the configured
            // username.
            boolean isThisUserLeft = message.getFrom().contains(getUsername());
            // The conversation for the group jid has to be stored already; the lookups on it below
            // assume it is not null.
            Conversation groupConversation = storage.getConversation(groupJid);

            String groupId = groupConversation.getZangiGroup().getFiledName();
            // A group with no name is treated as lacking its info. INFO_NEEDED is stored so
            // GroupCheckThread keeps asking, and group info, avatar and the conference check are
            // also requested at once.
            if (groupId == null || groupId.equals("")) {
                ZangiGroup group = groupConversation.getZangiGroup();
                Logger.info(TAG, "Group INFO needed gr_name=" + group.getFiledUid());
                group.addToStateSet(ZangiGroup.GroupState.INFO_NEEDED);
                storage.updateGroup(group);
                sendGroupInfo(groupConversation);
                uploadAvatar(groupConversation);
                ConferenceManager.INSTANCE.checkGroupExist(message, group);
            }


            // When the local user left, a leave-room broadcast goes out and the conversation is
            // read again. If one member or fewer remains, no leave text is generated and the
            // message is returned as it is.
            if (isThisUserLeft && message.getMessageType() == MessageType.leave) {
                broadcastGroupAction(groupJid, "com.upcosystems.upco.GROUP_CHAT_LEAVE_ROOM");
                groupConversation = storage.getConversation(groupJid);
                if (presenter != null)
                    presenter.onGroupEvent(groupConversation, "com.upcosystems.upco.GROUP_CHAT_LEAVE_ROOM");
                if (groupConversation.getZangiGroup().getAllMembers().size() <= 1) {
                    return returnMessage;
                }
            } else if (isThisUserLeft && message.getMessageType() == MessageType.text) {
                return returnMessage;
            }

            String mbrName;
            Contact mbrContact;

            // Sender display name, in order: contact name, profile first and last name, profile
            // first name, message email, else the sender with the server prefix removed and a plus
            // sign added. Example: a sender made of the prefix followed by 37499 becomes +37499.
            ContactNumber mc1 = ZangiEngine.getInstance().getMessageStorage().getContactNumber(message.getFrom(), message.getEmail());
            mbrContact = mc1 != null ? mc1.getFirstContact() : null;

            if (mbrContact != null) {
                mbrName = mbrContact.getName();
            } else {
                Profile profile = Engine.getInstance().getZangiProfileService().getUserProfile(message.getFrom());
                if (profile != null) {
                    if (!CoreUtils.isEmptyString(profile.getFirstName()) && !CoreUtils.isEmptyString(profile.getLastName())) {
                        mbrName = profile.getFirstName() + " " + profile.getLastName();
                    } else if (!CoreUtils.isEmptyString(profile.getFirstName())) {
                        mbrName = profile.getFirstName();
                    } else {
                        if (TextUtils.isEmpty(message.getEmail())) {
                            mbrName = "+" + message.getFrom().replace(ZangiWrapper.getUrlByType(UrlConfigType.PREFIX.ordinal()), "");
                        } else {
                            mbrName = message.getEmail();
                        }
                    }
                } else {
                    if (TextUtils.isEmpty(message.getEmail())) {
                        mbrName = "+" + message.getFrom().replace(ZangiWrapper.getUrlByType(UrlConfigType.PREFIX.ordinal()), "");
                    } else {
                        mbrName = message.getEmail();
                    }
                }
            }

            String leaveJoin = "";
            boolean join = false;

            if (message.getMessageType() == MessageType.join) {
                String[] contact = message.getMsgInfo().split("\\|");
                Contact c = null;
                if (contact.length > 1) {
                    ContactNumber mc = ZangiEngine.getInstance().getMessageStorage().getContactNumber(null, contact[1]);
                    c = mc != null ? mc.getFirstContact() : null;
                } else {
                    ContactNumber mc = ZangiEngine.getInstance().getMessageStorage().getContactNumber(contact[0], null);
                    c = mc != null ? mc.getFirstContact() : null;
                }

                // A known contact is named by its first number's email when that exists, otherwise
                // by the contact name.
                if (c != null) {
                    ContactNumber currentNumber = c.getContactNumbers().get(0);
                    if (!TextUtils.isEmpty(currentNumber.getEmail())) {
                        leaveJoin = String.valueOf(currentNumber.getEmail());
                    } else {
                        leaveJoin = c.getName();
                    }
                } else {
                    // Unknown contacts are named by the email part, or by the number with a plus
                    // sign. join turns true when the number part contains the local username,
                    // which later selects the added-you text.
                    contact = message.getMsgInfo().split("\\|");
                    if (contact.length > 1) {
                        leaveJoin = contact[1];
                        if (contact[0].contains(getUsername())) {
                            join = true;
                        }
                    } else {
                        leaveJoin = "+" + contact[0];
                        if (leaveJoin.contains(getUsername())) {
                            join = true;
                        }
                    }
                }
            }
            // Dispatch by event type; each handler writes the readable text into msg and stores
            // the message. Any other message in a conversation that reports kicked clears its
            // LEAVED and DELETED states.
            if (message.getMessageType() == MessageType.leave) {
                onMemberLeft(isThisUserLeft, message, groupConversation, mbrName);
            } else if (message.getMessageType() == MessageType.join) {
                onMemberJoined(groupConversation, message, isThisUserLeft, leaveJoin, mbrName, join);
            } else if (message.getMessageType() == MessageType.changename) {
                onGroupNameChanged(isThisUserLeft, groupConversation, message);
            } else if (message.getMessageType() == MessageType.change_avatar) {
                onGroupAvatarChanged(groupConversation, isThisUserLeft, mbrName, message);
            } else if (message.getMessageType() == MessageType.kick) {
                onMemberKicked(isThisUserLeft, groupConversation, message, mbrContact, join, mbrName);
            } else if (groupConversation.isKicked()) {
                restoreKickedGroup(groupConversation);
            }
        }
        return returnMessage;
    }

    /**
     * Posts CONVERSATION_CHANGED carrying the chat jid and the update-position flag set to true,
     * then tells the presenter that a message was added.
     */
    private void broadcastConversationChanged(ZangiMessage message) {
        Intent i = new Intent();
        i.putExtra("com.upcosystems.upco.c_jid", message.getChat());
        i.putExtra("com.upcosystems.upco.c_update_position", true);
        EventBus.INSTANCE.post(EventBus.EventType.CONVERSATION_CHANGED, i);

        if (presenter != null)
            presenter.onMessageAdded(message);
    }

    // Puts the message packet into the sending queue
    private void sendToServer(ZangiMessage message) {
        // Returns quietly when the conversation cannot be found; findConversation may also delete
        // the message then. Any exception is logged and swallowed, so callers get no failure
        // signal from this method.
        try {
            Conversation c = findConversation(message);
            if (c == null) {
                return;
            }

            // Conversation type, group and the shared syncProfiles map are set on the message
            // before toMap is called below.
            setConversationType(message, c);

            setContactNumber(message, c);

            // The receiver becomes the conversation jid with the server suffix removed, replacing
            // whatever to the caller set.
            message.setTo(PhoneUtils.removeServerSuffix(c.getConversationJid()));

            // The sender email comes from settings and is the empty string when none is stored.
            message.setEmail(getConfigService().getString("IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b", ""));

            // The message is cached by msgId before the readiness check, so a group message held
            // back below still sits in MessageCache.
            if (message.getMsgId() != null) {
                MessageCache.instance.put(message.getMsgId(), message, true);
            }

            // Group messages whose group is not yet created are not queued here;
            // clearPendingMessages sends them later once their conversation is group-created and
            // active.
            if (isConversationReady(message) == false) {
                return;
            }

            // The queue entry carries the message map, the enqueue time, the msgId, the
            // outgoing-SMS flag, the message queue type and no delivery mode.
            QueueEntry entry = new QueueEntry(message.toMap(), System.currentTimeMillis(), message.getMsgId(), message.isOutgoingSMS(), MessageQueueType.message, DeliveryMode.none);

            MessageServiceImpl.instance.addToQueue(entry);
        } catch (Exception ex) {
            Logger.error(TAG, "CANT SENT MESSAGE" + ex.getMessage() + "  " + ex.toString());
        }
    }

    private void showNotification(ZangiMessage message) {
        MsgNotification msgto = buildNotification(message);
        notifier.onNotification(msgto, message);
    }

    /**
     * If the given message has the same msgId as the conversation's cached last message, that
     * object is swapped for the given one. Only the in-memory conversation is changed; no storage
     * write happens here.
     */
    private void updateLastMessage(ZangiMessage deleteMessage) {
        Conversation conversation = ZangiEngine.getInstance().getMessageStorage().getConversation(deleteMessage.getChat());
        if (conversation != null && conversation.getZangiMessages() != null && conversation.getZangiMessages().getMsgId() != null && conversation.getZangiMessages().getMsgId().equals(deleteMessage.getMsgId())) {
            conversation.setZangiMessages(deleteMessage);
        }
    }

    // Stores the message in the database and returns its conversation
    Conversation saveMessage(ZangiMessage message, CryptType cryptInfo) {
        // Messages without an id are not saved and null is returned; receiveMessage only logs that
        // case and keeps processing.
        if (message.getMsgId() == null)
            return null;

        Conversation c = null;

        // The stored receiver is always the local username, whatever the packet carried.
        message.setTo(getUsername());
        message.setCryptInfo(cryptInfo);
        // A missing time (0 or below) becomes the local clock. Any other time gets the server
        // offset added unless the type is group_create. Example: time 1000 with offset 250 is
        // stored as 1250, while a group_create at 1000 stays 1000.
        if (message.getTime() <= 0) {
            Logger.info(TAG, "tm -> msgId = " + message.getMsgId() + " time = " + 0);
            message.setTime(System.currentTimeMillis());
        } else if (message.getMessageType() != MessageType.group_create) {
            long time = message.getTime();
            Logger.info(TAG, "tm -> msgId = " + message.getMsgId() + " time = " + time + " current time = " + (ZangiEngine.getServerTimeOffset() + time));
            message.setTime(time + ZangiEngine.getServerTimeOffset());
        }
        // insertMessage returns the conversation the message landed in; that is the value callers
        // receive.
        c = getStorageService().insertMessage(message);
        return c;
    }

    /**
     * Reads the conversation again after the save, lets MessageServiceImpl update it with the new
     * message, then refreshes ConversationCache through loadConversation.
     */
    private void updateConversationAfterSave(ZangiMessage message) {
        Conversation c = storage.getConversation(message.getChat());
        MessageServiceImpl.instance.updateConversation(message, c);
        loadConversation(c);
    }

    /**
     * Jid of the conversation open in the presenter; null when there is no presenter or no open
     * conversation.
     */
    private String getCurrentConversationJid() {
        if (presenter == null)
            return null;
        Conversation c = presenter.getCurrentConversation();
        if (c != null)
            return c.getConversationJid();
        return null;
    }

    private String getUserEmail() {
        return getConfigService().getString("IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b", null);
    }

    /**
     * Never returns null: a missing username becomes the empty string. With an empty username the
     * contains checks in this class match every sender.
     */
    private String getUsername() {
        String name = getConfigService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
        return name == null ? "" : name;
    }

    /**
     * Skipped while an AV session is active. An online status that could not be sent earlier
     * (DELIVERED_ONLINE_STATUS true) goes out before the queued messages.
     */
    private void onConnectedSync() {
        if (AVSession.hasActiveSessions()) {
            return;
        }

        if (getStorageService().getBooleanSetting("DELIVERED_ONLINE_STATUS", false)) {
            sendOnlineStatus();
        }
        MessageServiceImpl.instance.sendQueuedMessages();

    }

    /**
     * Runs from start. File messages with an empty chat are deleted; every other returned file
     * message not already in a failed state is stored as transferFailed.
     */
    private void markFailedTransfers() {
        List<ZangiMessage> fileMessages = getStorageService().getFileMessages();
        for (ZangiMessage message : fileMessages) {
            if (message.getChat().equals("")) {
                ZangiEngine.getInstance().getMessageStorage().deleteMessages(message.getMsgId());
                continue;
            }

            if (message.isFileMessage() && !message.isMessageTransferStatusFaild()) {
                message.setTransferStatus(MessageTransferStatus.transferFailed);
                getStorageService().storeMessage(message);

                Logger.error(TAG, "faild -> 3");
            }
        }
    }

    /**
     * Returns the email when one is given and emails are shown as names, otherwise the number
     * unchanged.
     */
    private String resolveContactKey(String number, String email) {
        ContactNumber mc = ZangiEngine.getInstance().getMessageStorage().getContactNumber(number, email);
        Contact con = mc != null ? mc.getFirstContact() : null;
        if (!TextUtils.isEmpty(email) && AppConstants.SHOW_EMAIL_AS_NAME) {
            return email;
        }

        return number;
    }

    /*Send event to server*/
    private void sendGroupNameChange(Conversation c) {
        // Rename request carrying the room uid and the stored group name; GroupCheckThread sends
        // it for every conversation still holding NAME_CHANGED.
        ZangiGroupChatJson chatJson = new ZangiGroupChatJson();
        chatJson.setRoomUid(c.getZangiGroup().getFiledUid());
        chatJson.setTitle(c.getZangiGroup().getFiledName());
        ZangiWrapper.sendChangeGroupName(ZangiGroupChatJson.toJsonString(chatJson));

    }

    /**
     * Sends the group in its create-form JSON. createGroup calls it once, and GroupCheckThread
     * repeats it for conversations still holding GROUP_CREATED until onGroupCreated or
     * clearGroupCreatedState removes that state.
     */
    private void sendGroupCreate(Conversation c) {
        String text = ZangiGroup.toJsonObjForCreateGroup(c.getZangiGroup()).toJsonString();
        Logger.debug("GROUP ", "sendGroupCreateJson : ", text, ", zangiConversation: " + c);

        ZangiWrapper.sendCreateGroup(text);
    }

    /**
     * Local leave event: from is the user's email when set, else the username; msgInfo is the
     * number with |email appended when an email exists, so peers can parse it like join and kick
     * info.
     */
    private void sendLeaveGroup(Conversation zg) {
        ZangiMessage message = new ZangiMessage();
        message.setTo(zg.getZangiGroup().getFiledUid());
        message.setChat(zg.getZangiGroup().getFiledUid());
        if (TextUtils.isEmpty(getUserEmail())) {
            message.setFrom(getUsername());
        } else {
            message.setFrom(getUserEmail());
        }
        String number = PhoneUtils.removeServerSuffix(getUsername());
        if (!TextUtils.isEmpty(getUserEmail())) {
            number = number + "|" + getUserEmail();
        }
        message.setMsgInfo(number);
        message.setIncoming(false);
        message.setGroup(true);
        message.setMessageType(MessageType.leave);
        long tm = System.currentTimeMillis();
        message.setTime(tm);
        // Ids in this class are msgId followed by the current epoch milliseconds, for example
        // msgId123456789.
        message.setMsgId("msgId" + String.valueOf(tm));
        message.setMsg(MainApplication.Companion.getMainContext().getString(R.string.member_you_left));
        // The event is stored unencrypted, pushed to the group room, then shown through
        // retryMessage.
        storeOutgoingMessage(message, CryptType.DO_NOT_ENCRYPT);
        sendMessagePacket(message, message.getTo());
        retryMessage(message);
        Logger.debug("GROUP_SENDING ", "sendLeaveGroup, msg ", message.toString());
    }

    /**
     * Leave request carrying only the room uid; GroupCheckThread sends it for conversations still
     * holding MEMBER_REMOVED.
     */
    private void sendGroupLeaveJson(Conversation conversation) {
        ZangiGroupChatJson chatJson = new ZangiGroupChatJson();
        chatJson.setRoomUid(conversation.getZangiGroup().getFiledUid());
        String text = ZangiGroupChatJson.toJsonString(chatJson);
        Logger.debug("GROUP ", "sendLeaveGroup Json : ", text, ", conversation: " + conversation);

        ZangiWrapper.sendLeaveFromGroup(text);
    }

    /**
     * True when a conversation row exists for the jid. onGroupCreated reads it before inserting,
     * to know whether to add the create notice.
     */
    private boolean isConversationSaved(String jid) {
        return (getStorageService().getConversation(jid) != null);
    }

    // Stores an incoming message and creates conversation if needed.
    // Returns whether a notification should be shown.
    boolean receiveMessage(ZangiMessage messageData) {
        // The whole receive path, including storage writes and group handling, runs inside this
        // lock; only the location map download is moved to the executor.
        synchronized (messageLock) {

            ZangiMessage existing = null;

            // Packets without a type are kept as plain text with a fixed placeholder body and
            // empty info instead of being dropped.
            if (messageData.getMsgType() == null) {
                messageData.setMsgInfo("");
                messageData.setMsgType(MessageType.text.toString());
                messageData.setMsg("This message not supported :(");
            }

            boolean isGroupChat = MessageConversationType.GROUP_CHAT.equals(messageData.getConversationType());

            // Duplicate check by msgId: an id already stored is never saved again and never
            // notifies. If the stored copy has a failed transfer and is not a delete, the new
            // copy's data is used to retry decryption and download.
            existing = getStorageService().getMessageByMsgId(messageData.getMsgId(), true);

            if (existing != null) {
                if (existing.isMessageTransferStatusFaild() && existing.getMessageType() != MessageType.delete) {
                    decryptMessageAndDownloadFileIfNeeded(existing, messageData);
                }
                return false;
            }

            // A notification is due when the screen is off, the app is in the background, a call
            // is flagged or an AV session is active, or the message's chat is not the active one.
            // With the chat active, a sender different from the open conversation jid still gets
            // one.
            boolean doNotify = !SystemServiceManager.INSTANCE.isDeviceScreenOn() || SystemServiceManager.INSTANCE.isAppInBackground() || inCall || AVSession.hasActiveSessions() || !isChatOpen(messageData);
            if (!doNotify) {
                doNotify = !messageData.getFrom().equals(getCurrentConversationJid());
            }
            Logger.info(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!isNotification=" + doNotify);

            messageData.setIncoming(true);

            // decryptMessage returns false only when decryption failed and the message was not
            // kept as an encryption-failed placeholder; such messages end here without a save or a
            // notification.
            if (!decryptMessage(messageData)) {
                return false;
            }

            Logger.info(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE = " + messageData.getMsgId());

            if (isGroupChat) {
                String coversationJid = messageData.getChat();
                // In groups, messages with no sender and the user's own messages echoed back are
                // dropped with no notification.
                if (messageData.getFrom() == null || messageData.getFrom().contains(getUsername())) {
                    return false;
                }

                Conversation c4 = storage.getConversation(coversationJid);

                // A leave event for a group that has no stored conversation is ignored rather than
                // saved.
                if (messageData.getMessageType() == MessageType.leave) {
                    if (c4 == null)
                        return false;
                }
            }
            messageData.setGroup(isGroupChat);
            // A reply reference is turned into a fresh quote copy of the original (new id, rel
            // pointing at the original), stored, and repId is rewritten to the copy's id. An
            // unknown repId is left as it came.
            if (messageData.getRepId() != null && !messageData.getRepId().isEmpty()) {
                ZangiMessage reply = getStorageService().getLatestMessage(messageData.getRepId());
                if (reply != null) {
                    ZangiMessage replyMessage = copyMessage(reply);
                    getStorageService().addMessage(replyMessage);
                    messageData.setReplyMessage(replyMessage);
                    messageData.setRepId(replyMessage.getMsgId());
                }
            }

            switch (messageData.getMessageType()) {
                // Balance transfers post a refresh event and turn the JSON msgInfo into a
                // sentence. If Gson cannot parse it, a generic received text is built from the raw
                // msgInfo and the sender.
                case msg_type_balance: {
                    EventBus.INSTANCE.post(EventBus.EventType.BALANCE_TRANSFER, (Object) null);
                    String msgInfo = messageData.getMsgInfo();
                    if (msgInfo != null && !msgInfo.isEmpty()) {
                        Gson gson = new Gson();
                        BalanceTransferInfo balanceTransferInfo;
                        try {
                            balanceTransferInfo = gson.fromJson(msgInfo, BalanceTransferInfo.class);
                            messageData.setMsg(formatBalanceTransfer(balanceTransferInfo));
                        } catch (JsonSyntaxException ex) {
                            messageData.setMsg(String.format(MainApplication.Companion.getMainContext().getString(R.string.received), msgInfo, messageData.getFrom()));
                        }
                    }
                    break;
                }
                case text:
                    break;
                // Voice messages carry an encoded thumbnail in msgInfo. Fewer than 2 bytes of it
                // means none was sent, and the default voice thumbnail is used.
                case voice: {
                    byte[] thumb;
                    if (messageData.getMsgInfo().getBytes().length < 2) {
                        thumb = PhoneUtils.getDefaultVoiceThumb();
                    } else {
                        thumb = PhoneUtils.decodeVoiceThumb(messageData.getMsgInfo());
                    }
                    messageData.setByteData(thumb);
                    break;
                }
                // Contact cards: the number comes from the first card flagged by getZangi (full
                // number, else local number), falling back to the first card's full then local
                // number. Example: cards A (not flagged) and B (flagged, empty full number, number
                // 555) give 555.
                case contact: {
                    if (messageData.getContactMessageInfo() != null && messageData.getContactMessageInfo().size() > 0) {
                        String number = "";
                        for (int i = 0; i < messageData.getContactMessageInfo().size(); i++) {
                            if (messageData.getContactMessageInfo().get(i).getZangi()) {
                                number = messageData.getContactMessageInfo().get(i).getFullNumber();
                                if (number == null || number.equals("")) {
                                    number = messageData.getContactMessageInfo().get(i).getNumber();
                                }
                                break;
                            }
                        }

                        if (number == null || number.equals("")) {
                            number = messageData.getContactMessageInfo().get(0).getFullNumber();
                        }

                        if (number == null || number.equals("")) {
                            number = messageData.getContactMessageInfo().get(0).getNumber();
                        }

                        // The body serves as a profile name only when it does not contain the
                        // number. Example: body +555 for number 555 gives null and no name is
                        // saved; body Support keeps Support.
                        String text = messageData.getMsg();
                        if (number != null && !text.contains(number)) {
                            text = text;
                        } else {
                            text = null;
                        }

                        // Only numbers with no stored contact number and a non-empty name get that
                        // name saved and a profile fetch from the server.
                        ContactNumber mc = ZangiEngine.getInstance().getMessageStorage().findContactNumber(number, null);
                        if (mc == null && number != null && text != null) {
                            if (!text.equals("")) {
                                Engine.getInstance().getZangiProfileService().saveProfileName(number, text);
                                Engine.getInstance().getZangiProfileService().getUserProfileFromServer(number);
                            }
                        }
                    }
                    break;
                }
                // Files without a caption show their file name from the file info as the body.
                case file:
                    if (messageData.getMsg() == null || messageData.getMsg().equals("")) {
                        if (messageData.getZangiFileInfo() != null) {
                            String msg = messageData.getZangiFileInfo().getFileName();
                            messageData.setMsg(msg);
                        }
                    }
                    break;
            }

            // Create live duration
            createLiveDuration(messageData);

            // Create custom message info
            createMessageInfo(messageData);

            // Create message and conversation
            Conversation c = null;

            // Messages left encryption-failed are saved as NEED_TO_DECRYPT, so a later copy can
            // retry; decryptMessageAndDownloadFileIfNeeded skips messages saved as DO_NOT_DECRYPT.
            if (messageData.getTransferStatus() == MessageTransferStatus.transferFaildByEncryption) {
                c = saveMessage(messageData, CryptType.NEED_TO_DECRYPT);
            } else {
                c = saveMessage(messageData, CryptType.DO_NOT_DECRYPT);
            }

            // saveMessage returns null only for a null msgId; processing carries on after the log
            // line.
            if (c == null) {
                Logger.error(TAG, "ERROR zc=null beacause msgId is null in some message !!!!!!!!!!!!!" + Thread.currentThread().getStackTrace()[0].getLineNumber());
            }

            // Update chat history
            handleGroupMessage(messageData);

            // Location messages fetch the map image on the app executor and are announced only
            // after it; this method does not wait for that work.
            if (messageData.getMessageType() == MessageType.location) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        getStorageService().downloadMapImage(messageData);
                        broadcastConversationChanged(messageData);
                    }
                };
                MainApplication.Companion.getMainExecutor().execute(r);
            } else if (messageData.isThumbnailMessage()) {
                ZangiMessage m2 = getStorageService().getLatestMessage(messageData.getRel());
                if (m2 != null) {
                    getStorageService().deleteMessages(messageData.getMsgId());
                    return false;
                }
                if (!CoreUtils.isEmptyString(messageData.getMsgInfo())) {
                    messageData.createThumbnailFromBase64(messageData.getMsgInfo(), messageData);
                } else {
                    messageData.createThumbnailFromByteData(messageData.getByteData(), messageData);
                }
                broadcastConversationChanged(messageData);
            } else if (messageData.isFileMessage()) {
                ZangiMessage newMessage = new ZangiMessage();
                newMessage.setFrom(messageData.getFrom());
                newMessage.setTo(messageData.getTo());
                newMessage.setEmail(messageData.getEmail());
                newMessage.setMsgId(messageData.getMsgId());
                newMessage.setRel(messageData.getRel());
                newMessage.setChat(messageData.getChat());
                newMessage.setIncoming(messageData.isIncoming());
                newMessage.setTime(messageData.getTime());
                newMessage.setMsg(messageData.getMsg());
                newMessage.setByteData(messageData.getByteData());
                newMessage.setMessageType(messageData.getMessageType());
                newMessage.setMsgInfo(messageData.getMsgInfo());
                newMessage.setFileSize(messageData.getFileSize());
                newMessage.setStatus(messageData.getStatus());
                newMessage.setTransferStatus(messageData.getTransferStatus());
                newMessage.setUnread(messageData.isUnread());
                newMessage.setExtra(messageData.getExtra());
                newMessage.setReplyMessage(messageData.getReplyMessage());
                newMessage.setIsExistKey(messageData.getIsExistKey());
                newMessage.setPartCount(messageData.getPartCount());
                newMessage.setGroup(messageData.isGroup());
                newMessage.setGif(messageData.isGif());

                // Extension and remote path are copied only when the extension is present.
                if (messageData.getExt() != null) {
                    newMessage.setExt(messageData.getExt());
                    newMessage.setFileRemotePath(messageData.getFileRemotePath());
                }
                newMessage.setLiveDuration(messageData.getLiveDuration());
                newMessage.setZangiMessageInfo(messageData.getZangiMessageInfo());
                newMessage.setCryptInfo(messageData.getCryptInfo());
                Boolean isImageThumbExist = false;

                // A thumbnail placeholder received earlier for this file is deleted, and later the
                // presenter swaps its row for this message instead of adding a new row.
                ZangiMessage existMessage = findThumbnailMessage(newMessage);
                if (existMessage != null) {
                    isImageThumbExist = true;
                    getStorageService().deleteMessages(existMessage.getMsgId());
                }

                switch (newMessage.getMessageType()) {
                    case image:
                    case video:
                        // Without an earlier thumbnail, image and video take their aspect ratio
                        // from msgInfo JSON when both width and height are present, with no
                        // decoding. If either is missing or the JSON cannot be read, the thumbnail
                        // is built from base64 msgInfo.
                        if (!isImageThumbExist) {
                            if (!CoreUtils.isEmptyString(messageData.getMsgInfo())) {
                                Boolean withBase64 = true;
                                try {
                                    Map<String, String> map = this.jsonMapper.readValue(newMessage.getMsgInfo(), new TypeReference<HashMap<String, String>>() {
                                    });
                                    if (map != null && map.get("width") != null && map.get("height") != null) {
                                        // Width and height may arrive as decimals such as 1080.0
                                        // and 1920.0 and are truncated to ints first. A result of
                                        // -1 means no ratio; messageData is stored again only when
                                        // a ratio is found.
                                        int aspectRatio = BitmapUtils.calculateAspectRatio((int) Float.parseFloat(map.get("width")), (int) Float.parseFloat(map.get("height")));
                                        if (aspectRatio != -1) {
                                            newMessage.setAspectRatio(aspectRatio);
                                            messageData.setAspectRatio(aspectRatio);
                                            getStorageService().storeMessage(messageData);
                                        }
                                        withBase64 = false;
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                if (withBase64) {
                                    newMessage.createThumbnailFromBase64(messageData.getMsgInfo(), messageData);
                                    newMessage.setAspectRatio(messageData.getAspectRatio());
                                }
                            } else {
                                newMessage.createThumbnailFromByteData(messageData.getByteData(), messageData);
                                newMessage.setAspectRatio(messageData.getAspectRatio());
                            }
                        }
                        break;
                }

                getStorageService().storeMessage(newMessage);

                if (!isImageThumbExist) {
                    broadcastConversationChanged(newMessage);
                } else {
                    replaceThumbnailMessage(existMessage, newMessage);
                }

                // Download actual file
                Logger.info(TAG, "!!!!!Network type" + NetUtils.getConnectionType());
                // Download decision order: low-data mode (voice excepted) records a low-data
                // failure; too little free space shows a warning and marks failure; otherwise,
                // unless already failed, forwardMessage checks permission and starts the download.
                // The low-data check uses newMessage, the space and failure checks messageData.
                if (NetUtils.isLowDataUsage() && newMessage.getMessageType() != MessageType.voice) {
                    markLowDataUsageFailed(newMessage);
                    Logger.error(TAG, "!!!!!Low data usage enabled, NOT DOWNLOADING");
                } else if (!hasEnoughStorage(MainApplication.Companion.getMainContext(), messageData)) {
                    if (getSendService() != null) {
                        getSendService().showNotEnoughStorage();
                    }

                    markTransferFailed(messageData);
                    Logger.error(TAG, "faild -> 11");
                    Logger.error(TAG, "!!!!!Memory issue, NOT DOWNLOADING");
                } else if (!messageData.isMessageTransferStatusFaild()) {
                    forwardMessage(newMessage);
                    // messageData takes over the copy's transfer status for the conversation
                    // update below.
                    messageData.changeTransferStatus(newMessage.getTransferStatus());
                }
            } else {
                broadcastConversationChanged(messageData);
            }
            // Every message that reaches this point updates its conversation and the conversation
            // cache, whatever its type.
            updateConversationAfterSave(messageData);

            // Silent messages leave the app badge unchanged.
            if (!messageData.isSilent()) {
                BadgeManager.refreshBadge();
            }
            return doNotify;
        }
    }

    @Override
    public void clearPendingMessages() {
        // Does nothing unless the continue config flag is true.
        if (!getConfigService().getBoolean("continue", false)) {
            return;
        }
        // On the app executor: unsent messages that are not failed, with an id, in conversations
        // reporting group-created and active, are sent again. Ids already in the send queue are
        // skipped, so no message is queued twice from here.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                List<ZangiMessage> messages = getStorageService().getUnsentMessages();
                for (ZangiMessage message : messages) {
                    if (message.isMessageTransferStatusFaild()) {
                        continue;
                    }

                    Conversation conversation = getStorageService().getConversation(message.getChat());
                    if (conversation != null && conversation.isGroupCreated() && conversation.isActive()) {

                        if (message.getMsgId() == null) {
                            continue;
                        }

                        if (!MessageServiceImpl.instance.isQueued(message.getMsgId())) {
                            sendMessagePacket(message, message.getTo());
                        }

                    }

                }
            }
        };
        MainApplication.Companion.getMainExecutor().execute(r);

    }

    // Creates live duration for voice, image and video messages
    void createLiveDuration(ZangiMessage m) {
        LiveDuration ld = null;
        // Only voice, image and video get a live-duration row, stamped with the current epoch
        // seconds; other types leave the field untouched.
        switch (m.getMessageType()) {
            case voice:
            case image:
            case video:
                ld = getLiveDuration(m.getMsgId());
                m.setLiveDuration(ld);
                break;
        }
    }

    /**
     * Returns false only when decryption failed and the message was not kept as an
     * encryption-failed placeholder. It returns true when end-to-end encryption or storage
     * permission is off, and for group messages.
     */
    Boolean decryptMessage(ZangiMessage m) {
        String coversationJid = PhoneUtils.removeServerSuffix(m.getFrom());
        if (AppConstants.END_TO_END_ENCRYPTION && CryptManager.INSTANCE.isStoragePermission()) {
            TreeMap<MessageField, Object> decrypted = null;
            // Only one-to-one messages are decrypted. Text, info, thumbnail (if any) and, for
            // files, the remote path go to CryptManager as a field map with the key-exists and
            // reset flags.
            if (!m.isGroup()) {
                TreeMap<MessageField, Object> deley = new TreeMap<MessageField, Object>();
                deley.put(MessageField.A_MSG_TEXT, m.getMsg());
                deley.put(MessageField.C_MSG_INFO, m.getMsgInfo());
                if (m.getByteData() != null) {
                    deley.put(MessageField.B_MSG_THUMB, m.getByteData());
                }
                if (m.isFileMessage()) {
                    deley.put(MessageField.D_FILE_MSG_REMOTE_PATH, m.getFileRemotePath());
                }
                decrypted = CryptManager.INSTANCE.decrypt(m.getMsgId(), coversationJid, deley, m.getIsExistKey(), m.isReset());
            }

            boolean isBadMsg = false;
            // A null result for a one-to-one message clears the sender's reset flag and marks the
            // message bad; a pending reset flag read for the sender also counts as bad.
            if (decrypted == null && !m.isGroup()) {
                CryptManager.INSTANCE.setReset(false, coversationJid);
                isBadMsg = true;
            }

            boolean getBadMsg = CryptManager.INSTANCE.getResset(coversationJid);
            if (isBadMsg || getBadMsg) {
                Logger.error(TAG,
                        "MAN_IN_MIDDLE_TEST_  ___INCOMMING___  ___DECRYPTIC_HETO___  __OUTGOING__BAD_  MSG_ID = " + " MESSAGE = " + m.getMsgId());
                // A bad message is reported back through a crypt message carrying chat, email,
                // msgId and whether a reset was pending.
                BadMessageBean badMessageBean = new BadMessageBean();
                if (m.getChat() != null) {
                    badMessageBean.setTo(m.getChat());
                }

                if (m.getEmail() != null) {
                    badMessageBean.setEmail(m.getEmail());
                }

                if (m.getMsgId() != null) {
                    badMessageBean.setMsgId(m.getMsgId());
                }

                badMessageBean.setReset(getBadMsg);

                // Messages with a non-zero part count are kept as encryption-failed, with text and
                // info cleared, instead of being dropped.
                if (m.getPartCount() != 0) {
                    m.setMsg("");
                    m.setMsgInfo("");
                    m.changeTransferStatus(MessageTransferStatus.transferFaildByEncryption);
                    badMessageBean.setTransferStatus(MessageTransferStatus.transferFaildByEncryption);
                }

                MessagingServiceEncryption.INSTANCE.sendCryptMessage(badMessageBean);

                // Dropped unless a reset was pending or the message became an encryption-failed
                // placeholder.
                if (!getBadMsg && m.getTransferStatus() != MessageTransferStatus.transferFaildByEncryption) {
                    return false;
                }
            }
            // Decrypted fields replace the encrypted ones only when the message is not in a failed
            // state. A decrypted file message is set to downloading and takes the decrypted remote
            // path when that is not null.
            if (!m.isGroup()) {
                if (!m.isMessageTransferStatusFaild()) {
                    m.setMsg((String) decrypted.get(MessageField.A_MSG_TEXT));
                    m.setMsgInfo((String) decrypted.get(MessageField.C_MSG_INFO));
                    if (m.isFileMessage()) {
                        m.changeTransferStatus(MessageTransferStatus.transferDownloading);
                        String s = (String) decrypted.get(MessageField.D_FILE_MSG_REMOTE_PATH);
                        if (s != null) {
                            m.setFileRemotePath(s);
                        }
                    }
                    m.setByteData((byte[]) decrypted.get(MessageField.B_MSG_THUMB));
                }
            }
        }

        // File messages not failed by encryption get extra set: the remote path for GIFs,
        // otherwise the sender without its server suffix, a slash and the msgId. Example: sender
        // 555 and msgId msgId12 give 555/msgId12.
        coversationJid = PhoneUtils.removeServerSuffix(m.getFrom());
        if (m.isFileMessage()) {
            if (m.getTransferStatus() != MessageTransferStatus.transferFaildByEncryption) {
                if (m.isGif()) {
                    m.setExtra(m.getFileRemotePath());
                } else {
                    m.setExtra(coversationJid + "/" + m.getMsgId());
                }
            }
        }
        return true;
    }

    /**
     * Hands the message to the notifier, with no null check on it.
     */
    public void notifyMessageAdded(ZangiMessage message) {
        notifier.onMessage(message);
    }

    public void notifyMessageRemoved(ZangiMessage message) {
        notifier.onMessageRemoved(message);
    }

    @Override
    public ChatController getSendService() {
        return presenter;
    }

    /**
     * Server pre-acknowledgement. Edit and crypt messages and thumbnail placeholders are skipped.
     * Others at or below preAckServer are set to it, announced, stored, and their chat and last
     * message refreshed; a higher status is kept.
     */
    public void markMessageSent(String msgId) {
        ZangiMessage msg = getStorageService().getMessageByMsgId(msgId, true);
        if (msg == null || msg.getMessageType() == MessageType.edit ||
                msg.getMessageType() == MessageType.crypt) {

            return;
        }
        if (msg.isThumbnailMessage()) {
            return;
        }
        if (msg.getStatus().getValue() <= MessageStatus.preAckServer.getValue()) {
            msg.setStatus(MessageStatus.preAckServer);
            notifyStatusChanged(msg);
            getStorageService().storeMessage(msg);
            updateChat(msg, msg.getChat());
            updateLastMessage(msg);
        }
    }

    @Override
    public Conversation getCurrentConversation() {
        if (presenter == null) {
            return null;
        }
        return presenter.getCurrentConversation();
    }

    @Override
    public void resumeSending() {
        // Drops the thumbnail cache as a whole; getMessageBytes returns null for every id from
        // then on.
        thumbnailCache = null;
    }

    public void startGroupCheck() {
        // Ignored until start() sets running. Each call starts a new thread; groupLock keeps their
        // passes from overlapping.
        if (!running.get())
            return;
        new GroupCheckThread().start();
    }

    @Override
    public void flushQueue() {
        // Nothing happens while an AV session is active. Otherwise the connected sync runs on the
        // app executor and the group check on its own thread, both from this call; onConnectedSync
        // repeats the session check when it runs.
        if (AVSession.hasActiveSessions()) {
            return;
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                onConnectedSync();
            }
        };
        MainApplication.Companion.getMainExecutor().execute(r);

        startGroupCheck();
    }

    /**
     * Removes MEMBER_ADDED for the event's room, so GroupCheckThread stops sending invites for it.
     * The conversation for the room uid must be stored.
     */
    void clearMemberAddedState(SignalingGroupInfo event) {
        ZangiGroup group;
        Conversation conversation = storage.getConversation(event.getRoomUid());
        group = conversation.getZangiGroup();
        if (group != null) {
            group.removeFromStateSet(ZangiGroup.GroupState.MEMBER_ADDED);
            storage.updateGroup(group);
        }
    }

    @Override
    public void loadConversation(Conversation c) {
        // Null is ignored; any other conversation is added to, or refreshed in, ConversationCache.
        if (c != null) {
            ConversationCache.INSTANCE.addOrUpdate(c);
        }
    }

    /**
     * Removes MEMBER_REMOVED for the event's room, so GroupCheckThread stops sending leave
     * requests for it. The conversation for the room uid must be stored.
     */
    void clearMemberRemovedState(SignalingGroupInfo event) {
        ZangiGroup group;
        Conversation conversation = storage.getConversation(event.getRoomUid());
        group = conversation.getZangiGroup();
        if (group != null) {
            group.removeFromStateSet(ZangiGroup.GroupState.MEMBER_REMOVED);
            storage.updateGroup(group);
        }
    }

    /**
     * Cancels the message's file transfer and reports whether the media registry had a transfer to
     * cancel; on true the transfer id is reset to 0. deleteMessages skips a transferring file when
     * this returns false.
     */
    @Override
    public boolean isMessageSent(ZangiMessage message) {
        if (message != null) {
            if (message.getMsgId() != null) {
                // Incoming transfers are cancelled with transferFailed, outgoing ones with
                // transferCancel; a null msgId skips this step but still tries the registry.
                MessageTransferStatus status = MessageTransferStatus.transferCancel;
                if (message.isIncoming()) {
                    status = MessageTransferStatus.transferFailed;
                }
                FileTransferManager.INSTANCE.cancelTransfer(message.getMsgId(), status);
            }
            if (mediaCallback.cancel(message.getFileTransferId())) {
                message.setFileTransferId(0);
                return true;
            }
        }
        return false;
    }

    /**
     * Fetches the group's avatar files through the conversation transfer registry. The ending of
     * the completed remote path picks the event: avatar or avatar.png posts an avatar change,
     * image or image.png an image change; other callbacks do nothing.
     */
    public void uploadAvatar(Conversation conversation) {
        conversationCallback.download(conversation, new FileTransferCallback() {
            @Override
            public void onCanceled(int fileId) {
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onFailed(int fileId) {
            }

            @Override
            public void onComplete(int fileId, String remotePath) {
                if (remotePath.endsWith("avatar.png") || remotePath.endsWith("avatar")) {
                    broadcastGroupAvatarChanged(conversation);

                } else if (remotePath.endsWith("image.png") || remotePath.endsWith("image")) {
                    broadcastGroupImageChanged(conversation);
                }
            }

            @Override
            public void onProgress(int fileId, long len) {
            }
        });
    }

    /**
     * Builds an unsaved quote copy of a message for replies: no chat, conversation id -1, rel
     * pointing at the original id, status seen, with content, file and info fields copied. Callers
     * store it with addMessage.
     */
    @Override
    public ZangiMessage copyMessage(ZangiMessage message) {
        ZangiMessage newMessage = new ZangiMessage();
        newMessage.setMsg(message.getMsg());

        // Adding 1 ms keeps the copy's id apart from an outgoing message whose id was built from
        // the same millisecond just before.
        long currentTime = System.currentTimeMillis() + 1;
        newMessage.setMsgId("msgId" + String.valueOf(currentTime));
        newMessage.setConvId(-1);
        newMessage.setIncoming(message.isIncoming());
        newMessage.setChat(null);
        newMessage.setRel(message.getMsgId());
        newMessage.setMsgInfo(message.getMsgInfo());
        newMessage.setReplyMessage(message.getReplyMessage());
        newMessage.setAspectRatio(message.getAspectRatio());

        newMessage.setByteData(message.getByteData());
        newMessage.setExt(message.getExt());
        newMessage.setFileDescription(message.getFileDescription());
        MessageType type = message.getMessageType();
        // For non-GIF images extra is the original's file path; for GIF images and all other types
        // extra is copied as it is.
        if (type == MessageType.image) {
            if (message.isGif()) {
                newMessage.setExtra(message.getExtra());
            } else {
                newMessage.setExtra(message.getFilePath());
            }
        } else {
            newMessage.setExtra(message.getExtra());
        }

        newMessage.setStatus(MessageStatus.seen);
        newMessage.setFilePath(message.getFilePath());
        newMessage.setEdited(message.isEdited());
        newMessage.setImageUrl(message.getImageUrl());
        newMessage.setFileRemotePath(message.getFileRemotePath());
        newMessage.setZangiMessageInfo(message.getZangiMessageInfo());
        newMessage.setZangiFileInfo(message.getZangiFileInfo());
        newMessage.setTime(message.getTime());
        newMessage.setFrom(message.getFrom());
        newMessage.setMessageType(message.getMessageType());
        return newMessage;
    }

    /**
     * Only a message in transferSending can be cancelled; it is cancelled as transferFailed and
     * true returned. Any other status returns false with no action.
     */
    @Override
    public boolean cancelUploadProcess(ZangiMessage message) {
        if (message.getTransferStatus() != MessageTransferStatus.transferSending) {
            return false;
        }
        FileTransferManager.INSTANCE.cancelTransfer(message.getMsgId(), MessageTransferStatus.transferFailed);
        return true;
    }

    /**
     * Sends nothing over the network. It tells the presenter the message is sending, then sends a
     * system broadcast and posts CONVERSATION_CHANGED with the chat jid and update-position flag;
     * callers use it to show a freshly stored message.
     */
    @Override
    public void retryMessage(ZangiMessage message) {
        if (message != null) {
            if (presenter != null) {
                presenter.onMessageSending(message);
            }
        }

        if (message != null) {
            Intent i = new Intent();
            i.putExtra("com.upcosystems.upco.c_jid", message.getChat());
            i.putExtra("com.upcosystems.upco.c_update_position", true);
            MainApplication.Companion.getMainContext().sendBroadcast(i);
            EventBus.INSTANCE.post(EventBus.EventType.CONVERSATION_CHANGED, i);
        }
    }

    /**
     * A null code is ignored. Otherwise the stored conversation's group info is requested;
     * sendGroupInfo skips when the conversation or its group is missing.
     */
    @Override
    public void markRead(String conversationCode) {
        if (conversationCode == null) {
            return;
        }

        Conversation c = getStorageService().getConversation(conversationCode);
        sendGroupInfo(c);
    }

    /**
     * Sets running, which startGroupCheck needs, posts the login action, starts the media registry
     * and marks leftover file transfers as failed. Always returns true.
     */
    @Override
    public boolean start() {
        running.set(true);

        EventBus.INSTANCE.post(EventBus.EventType.SEND_LOGIN_ACTION, (Object) null);

        mediaCallback.start();
        markFailedTransfers();
        Logger.info(TAG, "Messaging Service started");
        return true;
    }

    /**
     * Only clears the running flag; transfers, the queue and the registries are left as they are.
     * Returns true whether or not the service was running.
     */
    @Override
    public synchronized boolean stop() {
        if (!running.get()) {
            return true;
        }
        Logger.info(TAG, "MessagingService stopping");
        running.set(false);
        return true;
    }

    /**
     * Passes the topic to the wrapper's delete-super-group request.
     */
    @Override
    public void cancelSending(String topic) {
        ZangiWrapper.sendDeleteSupperGroup(topic);
    }

    /**
     * Server receipt for a stored message; unknown ids are ignored. Crypt and edit control
     * messages are deleted once the server has them.
     */
    public void onMessageStatusDelivered(String msgId) {
        ZangiMessage msg = getStorageService().getMessageByMsgId(msgId, true);
        if (msg == null) {
            return;
        }
        if (msg.getMessageType() == MessageType.crypt) {
            getStorageService().deleteMessages(msg.getMsgId());
        } else if (msg.getMessageType() == MessageType.edit || msg.getMessageType() == MessageType.crypt) {
            getStorageService().deleteMessages(msg.getMsgId());
        } else {
            if (msg.isThumbnailMessage()) {
                return;
            }
            // Other messages below serverRecived are raised to it, announced and stored; a status
            // already at or above it is kept.
            if (msg.getStatus().getValue() < MessageStatus.serverRecived.getValue()) {
                msg.setStatus(MessageStatus.serverRecived);
                notifyStatusChanged(msg);
                getStorageService().storeMessage(msg);

                String chat = msg.getChat();
                // A chat marked in syncProfiles loses its mark on its first receipt, and a
                // one-to-one chat's profile is then fetched from the server.
                if (syncProfiles.containsKey(chat)) {
                    syncProfiles.remove(chat);
                    if (!msg.isGroup()) {
                        Engine.getInstance().getZangiProfileService().getUserProfileFromServer(chat);
                    }
                }

                updateChat(msg, msg.getChat());
                updateLastMessage(msg);
            }
        }
    }

    /**
     * Starts a received file's download after a permission check. With the permission granted the
     * download starts at once; without it the message is marked failed right away, and if the
     * listener later reports it enabled, the download still starts.
     */
    @Override
    public void forwardMessage(final ZangiMessage message) {
        boolean permissionVal = PermissionUtils.checkPermission(MainApplication.Companion.getMainContext(), 1007, true, new PermissionUtils.ConfirmListener() {
            @Override
            public void onResult(ArrayList<Pair<String, Boolean>> list, boolean enable) {
                if (enable) {
                    storeReceivedMessage(message);

                } else {
                    markTransferFailed(message);
                    Logger.error(TAG, "faild -> 1");
                }
            }
        });
        if (permissionVal) {
            storeReceivedMessage(message);
        } else {
            markTransferFailed(message);
            Logger.error(TAG, "faild -> 2");
        }
    }

    /**
     * Builds and stores the layout row for an incoming message: hasSmile is 1 when emoji parsing
     * finds one, else 0; link and both widths are -1, the same values editMessage resets them to.
     */
    void createMessageInfo(ZangiMessage msg) {
        ZangiMessageInfo mi = new ZangiMessageInfo();
        SpannableStringBuilder sb = new SpannableStringBuilder();
        Boolean smile = SmileGetterItem.parseEmojisResult(msg.getMsg(), sb, null);

        mi.setMsgId(msg.getMsgId());
        if (smile) {
            mi.setHasSmile(1);
        } else {
            mi.setHasSmile(0);
        }

        mi.setHasLink(-1);
        mi.setlWidth(-1.0F);
        mi.setWidth(-1.0F);
        getStorageService().insertMessageInfo(mi);
        msg.setZangiMessageInfo(mi);
    }

    /**
     * Unlike markTransferFailed, this overwrites any earlier failure reason with the low-data one,
     * stores it and refreshes the chat.
     */
    public void markLowDataUsageFailed(ZangiMessage message) {
        Logger.error(TAG, "File loading fail " + message.getMsgId());
        message.setTransferStatus(MessageTransferStatus.transferFaildByLowDataUsage);
        getStorageService().storeMessage(message);
        updateChat(message, message.getChat());
    }

    /**
     * Messages already in a failed state are left alone, keeping their specific reason such as low
     * data or encryption.
     */
    public void markTransferFailed(ZangiMessage message) {
        if (message.isMessageTransferStatusFaild()) {
            return;
        }

        Logger.error(TAG, "File loading fail " + message.getMsgId());
        message.setTransferStatus(MessageTransferStatus.transferFailed);
        getStorageService().storeMessage(message);
        updateChat(message, message.getChat());
    }

    /**
     * False when no notifier is set. A null message asks the notifier about the jid made of a
     * single space.
     */
    public Boolean isChatOpen(ZangiMessage message) {
        if (notifier == null) {
            return false;
        }
        if (message != null) {
            return notifier.isJidActive(message.getChat());
        } else {
            return notifier.isJidActive(" ");
        }
    }

    /**
     * Display name: a fixed label for one fixed sender number, the message's first name when
     * msgInfo is NOTIFICATION, otherwise the sender's display number.
     */
    private MsgNotification buildNotification(ZangiMessage msg) {
        String notificationName;
        if (msg.getFrom().equalsIgnoreCase("15550100000")) {
            notificationName = "Example Support";
        } else if (msg.getMsgInfo() != null && msg.getMsgInfo().equals("NOTIFICATION")) {
            notificationName = msg.getFirstName();
        } else {
            notificationName = PhoneUtils.getDisplayNumber(msg.getFrom());
        }

        MsgNotification notification = new MsgNotification();

        notification.setTimesTamp(msg.getTime());
        notification.setRealMessage(msg);

        // Group notifications take name, jid and display number from the stored conversation, or
        // empty strings when it is missing.
        if (msg.getConversationType() == MessageConversationType.GROUP_CHAT) {
            Conversation conversation = getStorageService().getConversation(msg.getChat());
            notification.setGroup(true);
            if (conversation != null) {
                notification.setDisplayName(conversation.getName());
                notification.setJid(conversation.getConversationJid());
                notification.setDisplayNumber(conversation.getDisplayNumber());
            } else {
                notification.setDisplayName("");
                notification.setJid("");
                notification.setDisplayNumber("");
            }
        } else {
            notification.setGroup(false);
            notification.setJid(msg.getFrom());
            // A name that does not parse as a number (toLongOrDefault gives -1) is used as it is;
            // a numeric one goes through resolveContactKey, which may swap it for the email.
            // Example: Support stays Support.
            if (CoreUtils.toLongOrDefault(notificationName, -1L) == -1L) {
                notification.setDisplayName(notificationName);
            } else {
                notification.setDisplayName(resolveContactKey(notificationName, msg.getEmail()));
                notification.setDisplayEmail(msg.getEmail());
            }
            notification.setDisplayNumber(notificationName);
        }
        // These two lines run for every branch, so display email and display number always end as
        // the message email and notificationName, overwriting the group values set above.
        notification.setDisplayEmail(msg.getEmail());
        notification.setDisplayNumber(notificationName);

        notification.setMessage(msg.getMsg());
        // Non-text types replace the body with a fixed localized label; images and image
        // thumbnails use a separate label when the message is a GIF.
        switch (msg.getMessageType()) {
            case voice:
                notification.setMessage(MainApplication.Companion.getMainContext().getString(R.string.send_audio_message));
                break;
            case contact:
                notification.setMessage(MainApplication.Companion.getMainContext().getString(R.string.contact_message));
                break;
            case file:
                notification.setMessage(MainApplication.Companion.getMainContext().getString(R.string.send_file_message));
                break;
            case image:
            case thumb_image:
                if (msg.isGif()) {
                    notification.setMessage(MainApplication.Companion.getMainContext().getString(R.string.send_gif_message));
                } else {
                    notification.setMessage(MainApplication.Companion.getMainContext().getString(R.string.send_image_message));
                }
                break;
            case video:
            case thumb_video:
                notification.setMessage(MainApplication.Companion.getMainContext().getString(R.string.send_video_message));
                break;
            case location:
                notification.setMessage(MainApplication.Companion.getMainContext().getString(R.string.send_location_message));
                break;
            case sticker:
                notification.setMessage(MainApplication.Companion.getMainContext().getString(R.string.send_sticker));
                break;
        }

        return notification;
    }

    /**
     * Asks the presenter to swap the placeholder row for the full message by their ids; nothing
     * happens without a presenter.
     */
    private void replaceThumbnailMessage(ZangiMessage oldMessage, ZangiMessage newMessage) {
        if (presenter != null) {
            presenter.replaceMessage(oldMessage.getChat(), oldMessage.getMsgId(), newMessage.getMsgId());
        }
    }

    /**
     * Server group info applied with notify true, so GROUP_CHANGED and an avatar event may be
     * posted.
     */
    void updateGroupInfo(SignalingGroupInfo event) {
        applyGroupInfo(event, true);
    }

    @Override
    public byte[] getMessageBytes(String msgId) {
        byte[] data;
        if (thumbnailCache != null) {
            data = thumbnailCache.get(msgId);
        } else {
            data = null;
        }
        return data;
    }

    /**
     * Creates and stores a new live-duration row on every call, stamped with the current epoch
     * seconds; it never reads an existing row. Example: 12,345 ms becomes 12 s.
     */
    @Override
    public LiveDuration getLiveDuration(String msgId) {
        LiveDuration liveDuration;
        liveDuration = new LiveDuration(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()), msgId);
        getStorageService().insertLiveDuration(liveDuration);
        return liveDuration;
    }

    /**
     * Builds an incoming, unread, seen group_delete template from the given sender;
     * generateGroupSystemMessage builds and saves its own message from it, so this object is not
     * stored.
     */
    private void generateGroupDeleteMessage(String grId, String from, String email) {
        ZangiMessage notlevMessage = new ZangiMessage();
        long tm = System.currentTimeMillis();

        notlevMessage.setMsgId("msgId" + tm);
        notlevMessage.setTime(tm);

        notlevMessage.setEmail(email);

        notlevMessage.setMessageType(MessageType.group_delete);
        notlevMessage.setIncoming(true);
        notlevMessage.setUnread(true);
        notlevMessage.setGroup(true);
        notlevMessage.setSeen(true);
        notlevMessage.setFrom(from);
        notlevMessage.setChat(grId);

        generateGroupSystemMessage(notlevMessage, grId, MessageType.group_delete);
    }

    /**
     * Requests group info from the server; skipped when the conversation or its group is missing,
     * or when serialization gives null.
     */
    private void sendGroupInfo(Conversation conversation) {
        if ((conversation != null) && (conversation.getZangiGroup() != null)) {
            ZangiGroup instance = conversation.getZangiGroup();
            String text = ZangiGroup.toGroupInfoJsonObj(instance).toJsonString();
            if (text != null) {
                Logger.debug("GROUP_SENDING ", "sendChatGroupINFOJson, json ", text);
                ZangiWrapper.sendChatGroupINFO(text);
            }
        }
    }

    @Override
    public ChatCacheListener getReceiveService() {
        return notifier;
    }

    /**
     * Groups messages for a batch notification by chat: the first message of a chat builds the key
     * notification, later ones join its list. Lookup compares each key's jid with the chat, not
     * the keys themselves. Example: a from X, b from Y, c from X give X with a and c, Y with b.
     */
    private HashMap<MsgNotification, List<ZangiMessage>> groupByNotification(List<ZangiMessage> messages) {
        HashMap<MsgNotification, List<ZangiMessage>> map = new HashMap<MsgNotification, List<ZangiMessage>>();
        for (int i = 0; i < messages.size(); i++) {
            ZangiMessage msg = messages.get(i);
            List<ZangiMessage> list = findNotificationMessages(map, msg.getChat());
            if (list != null) {
                list.add(msg);
            } else {
                addNotificationEntry(msg, map);
            }
        }
        return map;
    }

    /**
     * Sends the group in create-form JSON as an invite; GroupCheckThread calls it for
     * conversations still holding MEMBER_ADDED.
     */
    private void sendInviteMembers(ZangiGroup group) {
        ZangiGroupChatJson chatJson = ZangiGroup.toJsonObjForCreateGroup(group);
        String roomService = ZangiGroupChatJson.toJsonString(chatJson);
        ZangiWrapper.sendInviteMembersToJoinGroup(roomService);
    }

    /**
     * Clears LEAVED and DELETED, the pair that the group event handlers clear when a kicked group
     * receives activity.
     */
    private void restoreKickedGroup(Conversation conversation) {
        conversation.removeGroupState(ZangiGroup.GroupState.LEAVED, true);
        conversation.removeGroupState(ZangiGroup.GroupState.DELETED, true);
    }

    // Retries decryption of a failed incoming file message with the data of a newly received copy
    void decryptMessageAndDownloadFileIfNeeded(ZangiMessage message, ZangiMessage zangiMessage) {
        // Only incoming copies are used; group conversations and types other than image, video,
        // file and voice return at once.
        if (!zangiMessage.isIncoming()) {
            return;
        }
        if (message.getConversation() != null && zangiMessage.getConversation() != null && zangiMessage.getConversation().isGroup()) {
            return;
        }
        switch (zangiMessage.getMessageType()) {
            case image:
            case video:
            case file:
            case voice:
                break;
            default:
                return;
        }

        // Retries only when the stored message was not saved as DO_NOT_DECRYPT, is in a failed
        // state, and the new copy is not failed.
        if (message.getCryptInfo() != CryptType.DO_NOT_DECRYPT && message.isMessageTransferStatusFaild() && !zangiMessage.isMessageTransferStatusFaild()) {
            boolean decriptSucses = decryptMessage(zangiMessage);
            if (decriptSucses) {

                if (zangiMessage.getTransferStatus() != MessageTransferStatus.transferFaildByEncryption) {
                    message.setMsgInfo(zangiMessage.getMsgInfo());
                    message.setMsg(zangiMessage.getMsg());
                    message.setFileRemotePath(zangiMessage.getFileRemotePath());
                    message.setByteData(zangiMessage.getByteData());
                    // A stored size of 0 is filled from the new copy; a known size is kept.
                    if (message.getFileSize() == 0) {
                        message.setFileSize(zangiMessage.getFileSize());
                    }

                    // A message held for low data keeps that status; any other failed state moves
                    // to downloading.
                    if (message.getTransferStatus() != MessageTransferStatus.transferFaildByLowDataUsage) {
                        message.changeTransferStatus(MessageTransferStatus.transferDownloading);

                    }

                    Logger.info(TAG, "decryptMessageAndDownloadFileIfNeeded newMessage.getTransferStatus() != MessageTransferStatus.transferFaildByEncryption " + zangiMessage.getMsgId() + " transferStatus " + zangiMessage.getTransferStatus());
                } else {
                    Logger.info(TAG, "decryptMessageAndDownloadFileIfNeeded message cant decrypt continue true" + zangiMessage.getMsgId() + " transferStatus " + zangiMessage.getTransferStatus());
                }
                Logger.info(TAG, "decryptMessageAndDownloadFileIfNeeded message all ok" + zangiMessage.getMsgId() + " transferStatus " + zangiMessage.getTransferStatus());
                // updateFileMessage runs after any successful decrypt call, even one that left the
                // copy encryption-failed and copied nothing.
                MessageServiceImpl.instance.updateFileMessage(message);
            } else {
                Logger.info(TAG, "decryptMessageAndDownloadFileIfNeeded message cant decrypt continue false" + zangiMessage.getMsgId() + " transferStatus " + zangiMessage.getTransferStatus());
            }
        } else {
            Logger.info(TAG, "decryptMessageAndDownloadFileIfNeeded return message " + message.getMsgId() + " transferStatus " + message.getTransferStatus());
        }
    }

    /**
     * Removes MEMBER_ADDED for the event's room, as clearMemberAddedState does. The conversation
     * for the room uid must be stored.
     */
    void clearMemberJoinState(SignalingGroupInfo event) {
        ZangiGroup group;
        Conversation conversation = storage.getConversation(event.getRoomUid());
        group = conversation.getZangiGroup();
        if (group != null) {
            group.removeFromStateSet(ZangiGroup.GroupState.MEMBER_ADDED);
            storage.updateGroup(group);
        }
    }

    /**
     * Rewrites the stored member list of the event's room to the group's actual members.
     */
    void removeDeletedMembers(SignalingGroupInfo event) {
        Conversation conversation = storage.getConversation(event.getRoomUid());
        ZangiGroup group = conversation.getZangiGroup();
        storage.saveGroupMembers(group.getFiledId(), group.getActualMembers());
    }

    /**
     * Builds a contact_join notice whose text is the given value and passes it to
     * broadcastConversationChanged; no storage call is made here.
     */
    @Override
    public void generateAndStoreContactJoinMessage(String baseId, String to) {
        ZangiMessage message = new ZangiMessage();
        message.setTo(baseId);
        message.setChat(baseId);
        message.setFrom(baseId);
        message.setPersonal(false);
        message.setMsgInfo("");
        message.setMsg(to);
        message.setIncoming(true);
        message.setGroup(false);
        message.setMessageType(MessageType.contact_join);
        long tm = System.currentTimeMillis();
        message.setTime(tm);
        message.setMsgId("msgId" + String.valueOf(tm));
        broadcastConversationChanged(message);
        Logger.debug("GROUP_SENDING ", "generateAndStoreContactJoinMessage, msg ", message.toString());
    }

    /**
     * When disconnected, DELIVERED_ONLINE_STATUS is set to true so onConnectedSync sends the
     * status after reconnecting. When connected, the executor serializes the status and sends it,
     * then clears that flag.
     */
    @Override
    public void sendOnlineStatus() {
        if (!(ZangiWrapper.isConnected() > 0)) {
            getStorageService().putSetting("DELIVERED_ONLINE_STATUS", String.valueOf(true));
            return;
        }
        Runnable log = new Runnable() {
            @Override
            public void run() {
                String json = null;
                try {
                    // The shown status is the stored SHOW_ONLINE_STATUS setting, falling back to
                    // the config value, which itself defaults to true.
                    json = jsonMapper.writeValueAsString(new OnlineStatus(getStorageService().getBooleanSetting("SHOW_ONLINE_STATUS", getConfigService().getBoolean("SHOW_ONLINE_STATUS", true))));
                    getStorageService().putSetting("DELIVERED_ONLINE_STATUS", String.valueOf(false));
                } catch (Exception e) {
                    Logger.error(TAG, e.getMessage(), e);
                }
                ZangiWrapper.sendUserStatus(json);
            }
        };
        MainApplication.Companion.getMainExecutor().execute(log);
    }

    @Override
    public void changeRoles(String groupId) {
        ZangiWrapper.changeRoles(groupId);
    }

    /**
     * Stores a local text message in the sender's chat with the bonus from the system info filled
     * into the invite-result text, then shows it.
     */
    @Override
    public void generateAndStoreInviteResultMessage(ZangiMessage message) {
        ZangiMessage systemMessage = new ZangiMessage();
        systemMessage.setTo(message.getChat());
        systemMessage.setChat(message.getChat());
        systemMessage.setFrom(message.getFrom());
        systemMessage.setPersonal(false);
        systemMessage.setMsg(String.format(MainApplication.Companion.getMainContext().getResources().getString(R.string.invite_result_text), message.getSystemMessageInfo().getBonus()));
        systemMessage.setIncoming(true);
        systemMessage.setGroup(false);
        systemMessage.setMessageType(MessageType.text);
        long tm = System.currentTimeMillis();
        systemMessage.setTime(tm);
        systemMessage.setMsgId("msgId" + String.valueOf(tm));
        // saveMessage adds the server offset to this local time, because the type is text.
        saveMessage(systemMessage, CryptType.DO_NOT_DECRYPT);

        retryMessage(systemMessage);
        Logger.debug("GROUP_SENDING ", "generateAndStoreInviteResultMessage, msg ", systemMessage.toString());
    }

    @Override
    public void changeRoleAndLeave(String groupId) {
        ZangiWrapper.sendChangeRoleAndLeave(groupId);
    }

    /**
     * Builds an incoming, unread, seen group_create template; generateGroupSystemMessage saves its
     * own copy and may notify.
     */
    private void generateGroupCreateMessage(String grId, String from, String email) {
        ZangiMessage message = new ZangiMessage();
        long tm = System.currentTimeMillis();

        message.setMsgId("msgId" + tm);
        message.setTime(tm);

        message.setEmail(email);

        message.setMessageType(MessageType.group_create);
        message.setIncoming(true);
        message.setUnread(true);
        message.setGroup(true);
        message.setSeen(true);
        message.setFrom(from);
        message.setChat(grId);

        generateGroupSystemMessage(message, grId, MessageType.group_create);
    }

    @Override
    public void setNotifier(ChatCacheListener cacheListener) {
        notifier = cacheListener;
    }

    @Override
    public void setChatPresenter(ChatController chatPresenter) {
        presenter = chatPresenter;
    }

    /**
     * Null events only log. When the conversation is gone, the room uid is added to the
     * DELETED_GROUP preferences set and nothing else happens.
     */
    public void deleteGroup(SignalingGroupInfo event) {
        if (event != null) {
            Conversation conversation = storage.getConversation(event.getRoomUid());
            if (conversation == null || conversation.getConversationJid() == null) {
                Logger.error(TAG, "can't delete group conversation allready deleted is null");

                SharedPreferences sp = MainApplication.Companion.getMainContext().getSharedPreferences("DELETED_GROUP", Context.MODE_PRIVATE);
                Set<String> delGroupId = sp.getStringSet("DELETED_GROUP_SET", null);
                if (delGroupId == null) {
                    delGroupId = new HashSet<>();
                }
                delGroupId.add(event.getRoomUid());
                SharedPreferences.Editor e = sp.edit();
                // The editor clears the file before writing, so the set written here is the only
                // entry the file keeps.
                e.clear();
                e.putStringSet("DELETED_GROUP_SET", delGroupId).apply();
                return;
            }
            // The group is marked DELETED, the unread count raised by one, a group_delete notice
            // from the owner added, and listeners told with the kick action.
            conversation.changeGroupState(ZangiGroup.GroupState.DELETED, false);
            storage.updateGroup(conversation.getZangiGroup());
            getStorageService().setUnreadMessageCount(conversation.getUnreadMsgCount() + 1, conversation);
            generateGroupDeleteMessage(conversation.getConversationJid(), conversation.getOwner().getNumber(), conversation.getOwner().getMemberEmail());

            if (presenter != null) {
                presenter.onGroupEvent(conversation, "com.upcosystems.upco.GROUP_CHAT_KICK_USER");
            }
            EventBus.INSTANCE.post(EventBus.EventType.GROUP_CHANGED, conversation);
        } else {
            Logger.error(TAG, "can't delete group event is null");
        }
    }


    /**
     * Group typing is keyed by group id, otherwise by sender. Events from the local user or from
     * blocked senders are ignored, and a null email becomes the empty string.
     */
    void onTyping(SignalingTyping typing) {
        boolean group = false;
        String jid = typing.getFrom();
        if (typing.is_group() != 0) {
            group = true;
            jid = typing.getGroupId();
        }

        String sender = typing.getFrom();
        if (sender == null || sender.equals(UserInfoHelper.INSTANCE.getUsername())) {
            return;
        }
        String email = typing.getEmail();
        email = email != null ? email : "";

        boolean deleted = getStorageService().isBlocked(sender);

        if (deleted) {
            return;
        }
        TypingObject obj = new TypingObject(sender, email, jid, group);
        TypingManager.INSTANCE.setTypingObject(obj);
        // Notify presenter
        TypingManager.INSTANCE.notifyForTyping();
    }

    /**
     * Messages marked DO_NOT_ENCRYPT or DO_NOT_DECRYPT go out unchanged; others are encrypted by
     * MessageServiceImpl and sent from its completion callback. GIFs encrypt their GIF thumbnail
     * instead of the byte data.
     */
    private void encryptAndSend(ZangiMessage m) {
        if (m == null) {
            return;
        }
        byte[] thumb = m.getByteData();
        if (m.isGif()) {
            thumb = m.getGifThumb();
        }
        if (m.getCryptInfo() != CryptType.DO_NOT_ENCRYPT && m.getCryptInfo() != CryptType.DO_NOT_DECRYPT) {
            MessageServiceImpl.instance.encryptMessage(m, null, m.getMsg(), m.getMsgInfo(), m.getFileRemotePath(), thumb, encrypted -> {
                sendToServer(m);
                return Unit.INSTANCE;
            });
        } else {
            sendToServer(m);
        }
    }

    /**
     * Tells the presenter the message changed and posts CONVERSATION_CHANGED with only the chat
     * jid, without the update-position flag that broadcastConversationChanged adds.
     */
    void updateChat(ZangiMessage message, String coversationJid) {
        if (presenter != null) {
            Logger.info(TAG, "presenter get message with id -> " + message.getMsgId());
            presenter.updateMessage(message, coversationJid);
        }
        Logger.info(TAG, "aspect updateChat ");
        Intent i = new Intent();
        i.putExtra("com.upcosystems.upco.c_jid", message.getChat());
        EventBus.INSTANCE.post(EventBus.EventType.CONVERSATION_CHANGED, i);
    }

    /**
     * System broadcast of a group action with the same group id in both the room id and jid
     * extras.
     */
    private void broadcastGroupAction(String grId, String act) {
        Intent intent = new Intent(act);
        intent.putExtra("com.upcosystems.upco.GROUP_CHAT_ROOMID", grId);
        intent.putExtra("com.upcosystems.upco.c_jid", grId);
        MainApplication.Companion.getMainContext().sendBroadcast(intent);
    }

    /**
     * GROUP_CREATED is added first and stays until onGroupCreated or clearGroupCreatedState
     * removes it, so GroupCheckThread resends the create request meanwhile.
     */
    @Override
    public void createGroup(Conversation conversation) {
        if (conversation != null) {
            ZangiGroup group = conversation.getZangiGroup();
            if (group != null) {
                group.addToStateSet(ZangiGroup.GroupState.GROUP_CREATED);
                storage.updateGroup(group);
                conversation.setZangiGroup(group);
                Logger.info("GOUP_CREATE", "     MESSAGING_SERVICE_CREATE_JID ==== " + conversation.getConversationJid());
                // Stored before the create goes out, so that its confirmation finds the conversation.
                storage.storeConversation(conversation);
                sendGroupCreate(conversation);
                if (presenter != null) {
                    presenter.onGroupEvent(conversation, "com.upcosystems.upco.GROUP_CHAT_CREATED");
                }
                broadcastGroupAction(group.getFiledUid(), "com.upcosystems.upco.GROUP_CHAT_CREATED");
            }
        }
    }

    /**
     * Removes NAME_CHANGED so GroupCheckThread stops resending the rename; the conversation for
     * the room uid must be stored.
     */
    void clearNameChangedState(SignalingGroupInfo event) {
        ZangiGroup group = storage.getConversation(event.getRoomUid()).getZangiGroup();
        if (group != null) {
            group.removeFromStateSet(ZangiGroup.GroupState.NAME_CHANGED);
            storage.updateGroup(group);
        }
    }

    /**
     * Stores a seen incoming group event of the given type, then shows it. A given time is used,
     * else the clock; the id is msgId plus that time, so the same event time always gives the same
     * id.
     */
    private void storeGroupEventMessage(String grId, String from, String email, MessageType type, Long time) {
        ZangiMessage message = new ZangiMessage();
        message.setTo(getUsername());
        message.setChat(grId);
        message.setFrom(from);
        message.setEmail(email);
        message.setMsgInfo("");
        message.setIncoming(true);
        message.setGroup(true);
        message.setStatus(MessageStatus.seen);
        long tm = time != null ? time.longValue() : System.currentTimeMillis();
        message.setMessageType(type);
        message.setTime(tm);
        message.setMsgId("msgId" + message.getTime());
        saveMessage(message, CryptType.DO_NOT_DECRYPT);
        retryMessage(message);
    }

    /**
     * For each thumbnail, removes the first message whose id equals the thumbnail's rel, so a file
     * and its placeholder raise one notification. The break right after the removal stops the
     * for-each before it touches the changed list.
     */
    private void removeThumbnailDuplicates(List<ZangiMessage> messages, List<ZangiMessage> thumbnails) {
        for (ZangiMessage thumbnail : thumbnails) {
            for (ZangiMessage message : messages) {
                if (thumbnail.getRel() != null && thumbnail.getRel().equals(message.getMsgId())) {
                    messages.remove(message);
                    break;
                }
            }
        }
    }

    /**
     * The cached profile image for the group jid is removed before GROUP_AVATAR_CHANGED is posted
     * with the room id and jid.
     */
    private void broadcastGroupAvatarChanged(Conversation conversation) {
        AvatarManager.INSTANCE.removeProfileImageCache(conversation.getConversationJid());
        Intent intent = new Intent();
        intent.putExtra("com.upcosystems.upco.GROUP_CHAT_ROOMID", conversation.getZangiGroup().getFiledUid());
        intent.putExtra("com.upcosystems.upco.c_jid", conversation.getConversationJid());
        EventBus.INSTANCE.post(EventBus.EventType.GROUP_AVATAR_CHANGED, intent);
    }

    /**
     * Posts GROUP_IMAGE_CHANGED with room id and jid; unlike the avatar event, no image cache is
     * cleared.
     */
    private void broadcastGroupImageChanged(Conversation conversation) {
        Intent intent = new Intent();
        intent.putExtra("com.upcosystems.upco.GROUP_CHAT_ROOMID", conversation.getZangiGroup().getFiledUid());
        intent.putExtra("com.upcosystems.upco.c_jid", conversation.getConversationJid());
        EventBus.INSTANCE.post(EventBus.EventType.GROUP_IMAGE_CHANGED, intent);
    }

    /**
     * Clears the avatar-change state of the event's room so GroupCheckThread stops uploading it;
     * the conversation must be stored.
     */
    void clearAvatarChangedState(SignalingGroupInfo event) {
        ZangiGroup group = storage.getConversation(event.getRoomUid()).getZangiGroup();
        if (group != null) {
            group.removeChangeGroupAvatarState();
            storage.updateGroup(group);
        }
    }

    private Boolean isSingleMessage(List<ZangiMessage> messages) {
        return messages.size() == 1;
    }

    /**
     * Applies an edit locally: marks it edited, clears extra and image URL, removes its sync
     * entry, and sets width, link and smile of the layout row to -1.
     */
    public void editMessage(ZangiMessage message, String text) {
        message.setEdited(true);
        message.setMsg(text);
        message.setExtra("");
        message.setImageUrl(null);
        getStorageService().removeSyncEntry(message.getMsgId());
        if (message.getZangiMessageInfo() != null) {
            message.getZangiMessageInfo().setWidth(-1.0F);
            message.getZangiMessageInfo().setlWidth(-1.0F);
            message.getZangiMessageInfo().setHasLink(-1);
            message.getZangiMessageInfo().setHasSmile(-1);
            getStorageService().updateMessageInfo(message.getZangiMessageInfo());
        }
        getStorageService().updateMessageContent(message);
        if (presenter != null) {
            presenter.onMessageEdited(message);
        }
        getStorageService().updateMessageContent(message);
        // If the edited message is the chat's last one, its row is refreshed and the conversation
        // saved with an update date 1 ms before the message time.
        ZangiMessage lastMessage = getStorageService().getLastMessage(message.getChat());
        if (lastMessage != null && lastMessage.getMsgId().equals(message.getMsgId())) {
            updateChat(lastMessage, lastMessage.getChat());
            Conversation conversation = getStorageService().getConversation(message.getChat());
            conversation.setLastUpdateDate(lastMessage.getTime() - 1L);
            getStorageService().saveConversationWithMessage(conversation, lastMessage, null);
        }
    }

    /**
     * Outgoing kick event: msgInfo names the kicked member as number or number|email. It is stored
     * unencrypted, given its text by handleGroupMessage, pushed to the room and shown.
     */
    private void sendKickMember(Conversation conversation, ChatMember member) {
        ZangiMessage message = new ZangiMessage();
        message.setTo(conversation.getZangiGroup().getFiledUid());
        message.setChat(conversation.getZangiGroup().getFiledUid());
        if (TextUtils.isEmpty(getUserEmail())) {
            message.setFrom(getUsername());
        } else {
            message.setFrom(getUserEmail());
        }
        String number = PhoneUtils.removeServerSuffix(member.getMemberJid());
        message.setMsgInfo(!TextUtils.isEmpty(member.getMemberEmail()) ? number + "|" + member.getMemberEmail() : number);
        message.setIncoming(false);
        message.setGroup(true);
        message.setMessageType(MessageType.kick);
        long tm = System.currentTimeMillis();
        message.setTime(tm);
        message.setMsgId("msgId" + String.valueOf(tm));
        storeOutgoingMessage(message, CryptType.DO_NOT_ENCRYPT);
        handleGroupMessage(message);
        sendMessagePacket(message, message.getTo());
        retryMessage(message);
        Logger.debug("GROUP_SENDING ", "sendKickMember, msg ", message.toString());
    }

    /**
     * Stores a group event for an existing conversation and returns true; a missing chat or
     * conversation returns false. A conversation not reporting group-created loses GROUP_CREATED,
     * is saved, and pending messages are resent.
     */
    public Boolean processGroupEvent(ZangiMessage message, int eventType) {
        String chat = message.getChat();
        Boolean result = false;
        if (chat != null && !chat.isEmpty()) {
            Conversation conversation = storage.getConversation(chat);
            if (conversation == null) {
                return result;
            }
            ZangiGroup group = conversation.getZangiGroup();
            if (group != null && !conversation.isGroupCreated()) {
                group.removeFromStateSet(ZangiGroup.GroupState.GROUP_CREATED);
                conversation.setZangiGroup(group);
                storage.storeConversation(conversation);
                storage.updateGroup(group);
                clearPendingMessages();
            }
            // The sender's email comes from the stored chat member, or is empty when no member is
            // found.
            ChatMember member = ZangiEngine.getInstance().getMessageStorage().getChatMember(message.getFrom());
            String email = member != null ? member.getMemberEmail() : "";
            storeGroupEventMessage(chat, message.getFrom(), email, message.getMessageType(), Long.valueOf(message.getTime()));
            EventBus.INSTANCE.post(EventBus.EventType.GROUP_CHANGED, conversation);
            return true;
        }
        return result;
    }

    /**
     * For each EDITE_MSG entry with a rel, the first other message in the batch whose id equals
     * the rel takes the edit's text and info and is flagged edited; edit entries stay in the list.
     * Example: A with id 1 and E with rel 1 and text hi turn A's text into hi.
     */
    public ArrayList<SignalingMessage> applyEdits(ArrayList<SignalingMessage> messages) {
        if (messages != null && messages.size() != 0) {
            for (int i = 0; i < messages.size(); i++) {
                SignalingMessage message = messages.get(i);
                if (message.getRel() != null && message.getMsgType() != null && message.getMsgType().equals("EDITE_MSG")) {
                    for (int j = 0; j < messages.size(); j++) {
                        if (i != j) {
                            SignalingMessage edited = messages.get(j);
                            if (message.getRel().equals(edited.getMsgId())) {
                                edited.setEdit(true);
                                edited.setMsg(message.getMsg());
                                edited.setMsgInfo(message.getMsgInfo());
                                break;
                            }
                        }
                    }
                }
            }
        }
        return messages;
    }

    /**
     * The seen status is posted first for every id, even one not stored. from may carry a part
     * after a slash, which is dropped: x/y becomes x.
     */
    void onMessageSeen(String msgId, String from, Boolean shouldNotify) {
        ZangiMessage message = getStorageService().getMessageByMsgId(msgId, true);
        postStatusChanged(msgId, from, MessageStatus.seen);
        String number = from != null ? from.split("/")[0] : "";
        if (message != null) {
            Logger.info(TAG, "seen -> update start " + msgId);
            // A seen from another user implies delivery, so a lower status is raised to delivery
            // and stored even when seen display is off.
            if (!TextUtils.isEmpty(number) && !getUsername().equals(number)
                    && message.getStatus().getValue() < MessageStatus.delivery.getValue()) {
                message.setStatus(MessageStatus.delivery);
                getStorageService().storeMessage(message);
            }
            // With SHOW_SEEN off, processing stops after the delivery step.
            if (!getStorageService().getBooleanSetting("SHOW_SEEN", true)) {
                Logger.info(TAG, "seen -> seen is off return " + msgId);
                return;
            }
            // In groups, each member's seen is kept as a status row, inserted or updated once; a
            // seen from the local user stops here.
            if (message.isGroup() && from != null && !TextUtils.isEmpty(number)) {
                if (getUsername().equals(number)) {
                    Logger.info(TAG, "seen -> return " + msgId);
                    return;
                }
                MessageStatusInfo info = getStorageService().getStatusInfo(message.getMsgId(), number);
                if (info != null) {
                    if (info.getMsgStatus() != MessageStatus.seen.getValue()) {
                        Logger.info(TAG, "seen -> update in storage 1 " + msgId);
                        getStorageService().updateStatusInfo(new MessageStatusInfo(message.getMsgId(), message.getChat(), number,
                                MessageStatus.seen.getValue(), System.currentTimeMillis()));
                    }
                } else {
                    Logger.info(TAG, "seen -> update in storage 2 " + msgId);
                    getStorageService().insertStatusInfo(new MessageStatusInfo(message.getMsgId(), message.getChat(), number,
                            MessageStatus.seen.getValue(), System.currentTimeMillis()));
                }
            }
            // An already seen message stops here. Otherwise it is marked seen and its read state
            // stored; in a group, the first member's seen marks the whole message.
            if (message.getStatus() == MessageStatus.seen) {
                Logger.info(TAG, "seen -> message already seen return " + msgId);
                return;
            }
            Logger.info(TAG, "seen -> update in storage 3 " + msgId);
            message.setStatus(MessageStatus.seen);
            message.setSeen(true);
            getStorageService().updateReadState(message);
            updateLastMessage(message);
            if (presenter != null) {
                Logger.info(TAG, "notifyMessageStatusChanged with id -> " + message.getMsgId());
                presenter.onMessageStatusChanged(message);
            }
            Logger.info(TAG, "seen -> update chat " + msgId);
            updateChat(message, message.getChat());
        } else {
            Logger.info(TAG, "seen -> message is null " + msgId);
        }
    }

    /**
     * Empty input returns without touching the thumbnail list. The caller's lists are copied and
     * then emptied; after removing messages that have a thumbnail, one left gives a single
     * notification and several go to the batch by chat.
     */
    public void showNotifications(List<ZangiMessage> messages, List<ZangiMessage> thumbnails) {
        if (messages.size() == 0) {
            return;
        }
        List<ZangiMessage> messagesCopy = new ArrayList<>(messages);
        ArrayList<ZangiMessage> thumbnailsCopy = new ArrayList<>(thumbnails);
        messages.clear();
        thumbnails.clear();
        removeThumbnailDuplicates(messagesCopy, thumbnailsCopy);
        if (isSingleMessage(messagesCopy)) {
            showNotification(messagesCopy.get(0));
        } else {
            HashMap<MsgNotification, List<ZangiMessage>> map = groupByNotification(messagesCopy);
            getReceiveService().onNotificationsBatch(map);
        }
    }

    private void addNotificationEntry(ZangiMessage message, Map<MsgNotification, List<ZangiMessage>> map) {
        List<ZangiMessage> list = new ArrayList<>();
        list.add(message);
        map.put(buildNotification(message), list);
    }

    private List<ZangiMessage> findNotificationMessages(Map<MsgNotification, List<ZangiMessage>> map, String jid) {
        for (Map.Entry<MsgNotification, List<ZangiMessage>> entry : map.entrySet()) {
            if (entry.getKey().getJid().equals(jid)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Error code -1 builds a transfer sentence: amount plus currency setting, for example 5 and
     * USD give 5 USD. Codes 0, 1 and 2 give fixed failure texts; other codes, or a transfer not
     * involving the local number, give the empty string.
     */
    private String formatBalanceTransfer(BalanceTransferInfo info) {
        Context context = MainApplication.Companion.getMainContext();
        int errCode = info.getErrCode();
        String text = "";
        if (errCode == -1) {
            String amount = info.getAmount() + " " + getStorageService().getStringSetting(AppConstants.currencyCodeValueKey, "");
            String myNumber = PhoneUtils.getCurrentUserNumber();
            String from = info.getFrom();
            String to = info.getTo();
            // When the local user sent it, the receiver is named by contact first name, else by
            // the number with a plus sign added when missing. Received transfers also try the
            // email before the number.
            if (from.equals(myNumber)) {
                ContactNumber number = getStorageService().getContactNumber(to, null);
                Contact contact = number != null ? number.getFirstContact() : null;
                if (contact != null && !contact.getFirstName().isEmpty()) {
                    to = contact.getFirstName();
                } else if (!to.startsWith("+")) {
                    to = "+" + to;
                }
                text = String.format(context.getString(R.string.balance_transfer_text), amount, to);
            } else if (to.equals(myNumber)) {
                ContactNumber number = getStorageService().getContactNumber(from, null);
                Contact contact = number != null ? number.getFirstContact() : null;
                if (contact != null && !contact.getFirstName().isEmpty()) {
                    from = contact.getFirstName();
                } else if (!info.getEmail().isEmpty()) {
                    from = info.getEmail();
                } else if (!from.startsWith("+")) {
                    from = "+" + from;
                }
                text = String.format(context.getString(R.string.received), amount, from);
            }
        } else if (info.getErrCode() == 0) {
            text = context.getString(R.string.balance_failed_no_user_text);
        } else if (info.getErrCode() == 1) {
            text = context.getString(R.string.balance_failed_in_call_text);
        } else if (info.getErrCode() == 2) {
            text = context.getString(R.string.balance_failed_default_text);
        }
        return text;
    }

    /**
     * Null conversations are left alone. Group conversations also attach their group; both kinds
     * get the shared syncProfiles map.
     */
    private void setConversationType(ZangiMessage message, Conversation conversation) {
        if (conversation == null) {
            return;
        }
        if (conversation.isGroup()) {
            message.setZGroup(conversation.getZangiGroup());
            message.setSincProfileMaps(syncProfiles);
            message.setConversationType(MessageConversationType.GROUP_CHAT);
        } else {
            message.setSincProfileMaps(syncProfiles);
            message.setConversationType(MessageConversationType.SINGLE_CHAT);
        }
    }

    /**
     * Builds an outgoing file message from a transfer bean and inserts it into storage at once;
     * rel and extra are set only when the bean has a forward id or file URL.
     */
    public static ZangiMessage createOutgoingFileMessage(FileTransferBean bean) {
        ZangiMessage message = new ZangiMessage();
        message.setMsgId(bean.getMsgId());
        message.setMessageType(bean.getMessageType());
        message.setEmail(bean.getEmail());
        message.setExt(bean.getFileExtension());
        message.setIncoming(false);
        message.setStatus(bean.getStatus());
        message.changeTransferStatus(bean.getTransferStatus());
        message.setFileSize(bean.getLenght());
        message.setFileRemotePath(bean.getFileRemotePath());
        message.setMsgInfo(bean.getMsgInfo());
        message.setMsg(bean.getMsg());
        message.setTo(bean.getTo());
        message.setFrom(UserInfoHelper.INSTANCE.getUsername());
        message.setGroup(bean.isGroup());
        message.setByteData(bean.getByteData());
        if (bean.getForwardId() != null) {
            message.setRel(bean.getForwardId());
        }
        if (bean.getFileUrl() != null) {
            message.setExtra(bean.getFileUrl());
        }
        // Personal messages are marked seen and transferDone, replacing the bean's status and
        // transfer status set above.
        if (bean.isPersonal()) {
            message.setStatus(MessageStatus.seen);
            message.changeTransferStatus(MessageTransferStatus.transferDone);
        }
        ZangiEngine.getInstance().getMessageStorage().insertMessage(message);
        return message;
    }

    /**
     * Delivery report. Crypt messages are deleted and their processing ended; thumbnail
     * placeholders return at once.
     */
    public void onMessageDelivered(String msgId, String from, Boolean cryptSubscribed) {
        MessageStorage messageStorage = getStorageService();
        ZangiMessage message = messageStorage.getMessageByMsgId(msgId, true);
        if (message != null) {
            if (message.getMessageType() == MessageType.crypt) {
                getStorageService().deleteMessages(message.getMsgId());
                ZangiWrapper.messageProcessEnd(message.getMsgId());
                return;
            }
            if (message.isThumbnailMessage()) {
                return;
            }
            // Groups: each other member's delivery is recorded once, and a row already at delivery
            // or seen is left alone. An outgoing message rises to delivery from a lower status; an
            // incoming one just refreshes its chat.
            if (message.isGroup()) {
                if (from != null && !from.equals(getUsername())) {
                    MessageStatusInfo info = getStorageService().getStatusInfo(msgId, from);
                    if (info != null) {
                        if (!(info.getMsgStatus() == MessageStatus.delivery.getValue()
                                || info.getMsgStatus() == MessageStatus.seen.getValue())) {
                            getStorageService().updateStatusInfo(new MessageStatusInfo(msgId, message.getChat(), from,
                                    MessageStatus.delivery.getValue(), System.currentTimeMillis()));
                        }
                    } else {
                        getStorageService().insertStatusInfo(new MessageStatusInfo(msgId, message.getChat(), from,
                                MessageStatus.delivery.getValue(), System.currentTimeMillis()));
                    }
                    message.setUnread(false);
                    if (!message.isIncoming()) {
                        if (message.getStatus().getValue() < MessageStatus.delivery.getValue()) {
                            message.setStatus(MessageStatus.delivery);
                            notifyStatusChanged(message);
                        }
                    } else {
                        updateChat(message, message.getChat());
                    }
                    getStorageService().storeMessage(message);
                    updateLastMessage(message);
                }
            } else {
                // One-to-one: the report also carries whether the peer is crypt-subscribed, stored
                // for the receiver's number. Outgoing messages rise to delivery only from a lower
                // status; incoming ones are set to delivery directly.
                String number = PhoneUtils.removeServerSuffix(message.getTo());
                if (cryptSubscribed) {
                    CryptManager.INSTANCE.setCryptSubscription(number, CryptSubscriptionStatus.ON);
                } else {
                    CryptManager.INSTANCE.setCryptSubscription(number, CryptSubscriptionStatus.OFF);
                }
                if (!message.isIncoming()) {
                    if (message.getStatus().getValue() < MessageStatus.delivery.getValue()) {
                        message.setStatus(MessageStatus.delivery);
                        notifyStatusChanged(message);
                    }
                } else {
                    message.setStatus(MessageStatus.delivery);
                    notifyStatusChanged(message);
                }
                message.setUnread(false);
                getStorageService().storeMessage(message);
                updateLastMessage(message);
            }
        }
        // Processing is ended for the id whether or not a stored message was found.
        ZangiWrapper.messageProcessEnd(msgId);
    }

    /**
     * Unsaved outgoing video built from a local file path; the from argument is not used, and the
     * id is msgId plus the clock.
     */
    public static ZangiMessage createVideoMessage(String to, String from, String filePath, String description, boolean isGroup) {
        ZangiMessage message = new ZangiMessage();
        long tm = System.currentTimeMillis();
        message.setTo(to);
        message.setChat(to);
        message.setIncoming(false);
        message.setGroup(isGroup);
        message.setFilePath(filePath);
        message.setTime(tm);
        message.setMsgId("msgId" + String.valueOf(tm));
        message.setMessageType(MessageType.video);
        message.setFileDescription(description);
        return message;
    }

    /**
     * Removes the local user, marks LEAVED and stores the group. With deleteConversation the leave
     * is sent and the conversation deleted; otherwise a leave broadcast goes out before sending.
     * The presenter then gets the remaining members.
     */
    @Override
    public void leaveGroup(Conversation conversation, boolean deleteConversation) {
        if (conversation != null) {
            ZangiGroup group = conversation.getZangiGroup();
            if (group != null) {
                group.removeMember(new ChatMember(getUsername(), MemberRole.MEMBER));
                conversation.changeGroupState(ZangiGroup.GroupState.LEAVED, false);
                storage.updateGroup(group);
                if (deleteConversation) {
                    sendLeaveGroup(conversation);
                    getStorageService().deleteConversation(conversation);
                } else {
                    broadcastGroupEvent(conversation, "com.upcosystems.upco.GROUP_CHAT_LEAVE_ROOM");
                    sendLeaveGroup(conversation);
                }
            }
            if (presenter != null) {
                presenter.onMembersChanged(conversation.getConversationJid(), conversation.getZangiGroup().getActualMembers());
            }
        }
    }

    /**
     * Groups get no number; one-to-one messages take the conversation's contact number.
     */
    private void setContactNumber(ZangiMessage message, Conversation conversation) {
        if (conversation.isGroup()) {
            return;
        }
        ContactNumber contactNumber = conversation.getContactNumber();
        if (contactNumber == null) {
            storage.saveContactNumber(conversation.getContactNumber());
            message.setNumber(conversation.getContactNumber());
        } else {
            message.setNumber(contactNumber);
        }
    }

    /**
     * System broadcast of a group action carrying the group uid as room id and the conversation
     * jid.
     */
    private void broadcastGroupEvent(Conversation conversation, String action) {
        Intent intent = new Intent(action);
        intent.putExtra("com.upcosystems.upco.GROUP_CHAT_ROOMID", conversation.getZangiGroup().getFiledUid());
        intent.putExtra("com.upcosystems.upco.c_jid", conversation.getConversationJid());
        MainApplication.Companion.getMainContext().sendBroadcast(intent);
    }

    /**
     * Status map without the seen flag, posted to both status events, with no presenter call.
     */
    private void postStatusChanged(String msgId, String jid, MessageStatus status) {
        HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("jid", jid);
        res.put("msgId", msgId);
        res.put("status", status.getValue());
        EventBus.INSTANCE.post(EventBus.EventType.MESSAGE_STATUS_CHANGED, res);
        EventBus.INSTANCE.post(EventBus.EventType.MESSAGE_STATUS_CHANGED_LIST, res);
    }

    void onGroupCreated(SignalingGroupInfo event) {
        Logger.error(TAG, "createdGroup event.getRoomUid() == " + event.getRoomUid());
        Conversation conversation = storage.getConversation(event.getRoomUid());
        // Read before any insert, so it records whether a conversation existed before this event;
        // the create notice below depends on it.
        boolean wasSaved = isConversationSaved(event.getRoomUid());
        if (conversation == null) {
            // The group row comes first: the new conversation links to it.
            storage.insertGroup(new ZangiGroup(event));
            getStorageService().getOrCreateConversation(event.getRoomUid(), null, true, false);
            // The new conversation is filled from the event without notification, and its avatar
            // is then fetched.
            conversation = applyGroupInfo(event, false);
            uploadAvatar(conversation);
        } else {
            // For an existing conversation, GROUP_CREATED is removed and saved, and group messages
            // held back by sendToServer are resent.
            final ZangiGroup group = conversation.getZangiGroup();
            if (group != null) {
                group.removeFromStateSet(ZangiGroup.GroupState.GROUP_CREATED);
                Logger.info(TAG, "Group CREATE ZLChatGroup_CREATE_INFO needed gr_name=" + group.getFiledName());
                conversation.setZangiGroup(group);
                storage.storeConversation(conversation);
                storage.updateGroup(group);
                // The creator's member configuration (who may add, rename, kick) comes with the confirmation.
                applyGroupInfo(event, false);
                clearPendingMessages();
                // The conference check runs on a separate plain thread, outside this method.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ConferenceManager.INSTANCE.checkConferenceCallId(group);
                    }
                }).start();
            }
        }
        // The create notice is added only when no conversation was stored for the jid before this
        // event. It counts as one unread unless the chat screen is visible.
        if (!wasSaved) {
            generateGroupCreateMessage(event.getRoomUid(), conversation.getOwner().getNumber(), conversation.getOwner().getMemberEmail());
            if (getReceiveService() == null || !getReceiveService().isBusy()) {
                getStorageService().setUnreadMessageCount(1, conversation);
            }
        }
        Logger.error(TAG, "createdGroup Invalidate ->inProgressCreatedConversationForGroupJid");
        EventBus.INSTANCE.post(EventBus.EventType.GROUP_CHANGED, conversation);
    }

    /**
     * Null without a presenter or without an open conversation that has a jid.
     */
    @Override
    public ZangiMessage sendLocationToCurrentConversation(String msgInfo, boolean isGroup, String msg, ZangiMessage replyMessage) {
        if (presenter == null) {
            return null;
        }
        Conversation conversation = presenter.getCurrentConversation();
        if (conversation != null && conversation.getConversationJid() != null) {
            return sendLocationMessage(conversation.getConversationJid(), msgInfo, isGroup, msg, replyMessage);
        }
        return null;
    }

    /**
     * Stored for encryption and, unless sent to oneself, pushed at once. The map image is fetched
     * on the executor and the message shown only after it; the aspect ratio is fixed to
     * horizontal.
     */
    @Override
    public ZangiMessage sendLocationMessage(String to, String msgInfo, boolean isGroup, String msg, ZangiMessage replyMessage) {
        ZangiMessage locationMessage = new ZangiMessage();
        locationMessage.setTo(to);
        locationMessage.setChat(to);
        locationMessage.setFrom(getUsername());
        locationMessage.setPersonal(to.equals(getUsername()));
        locationMessage.setIncoming(false);
        locationMessage.setGroup(isGroup);
        locationMessage.setMsg(msg);
        locationMessage.setMsgInfo(msgInfo);
        locationMessage.setMessageType(MessageType.location);
        long tm = System.currentTimeMillis();
        locationMessage.setTime(tm);
        locationMessage.setMsgId("msgId" + String.valueOf(tm));
        locationMessage.setAspectRatio(ZangiMessage.HORIZONTAL);
        if (replyMessage != null) {
            ZangiMessage reply = copyMessage(replyMessage);
            getStorageService().addMessage(reply);
            locationMessage.setRepId(reply.getMsgId());
            locationMessage.setReplyMessage(reply);
        }
        storeOutgoingMessage(locationMessage, CryptType.NEED_TO_ENCRYPT);
        if (!locationMessage.isPersonal()) {
            sendMessagePacket(locationMessage, locationMessage.getTo());
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                getStorageService().downloadMapImage(locationMessage);
                retryMessage(locationMessage);
            }
        };
        MainApplication.Companion.getMainExecutor().execute(r);
        return locationMessage;
    }

    private void sendAddMember(Conversation conversation, ChatMember member) {
        ZangiMessage message = new ZangiMessage();
        message.setTo(conversation.getZangiGroup().getFiledUid());
        message.setChat(conversation.getZangiGroup().getFiledUid());
        if (TextUtils.isEmpty(getUserEmail())) {
            message.setFrom(getUsername());
        } else {
            message.setFrom(getUserEmail());
        }
        String number = PhoneUtils.removeServerSuffix(member.getMemberJid());
        message.setMsgInfo(!TextUtils.isEmpty(member.getMemberEmail()) ? number + "|" + member.getMemberEmail() : number);
        message.setIncoming(false);
        message.setGroup(true);
        message.setMessageType(MessageType.join);
        long tm = System.currentTimeMillis();
        message.setTime(tm);
        message.setMsgId("msgId" + String.valueOf(tm));
        storeOutgoingMessage(message, CryptType.DO_NOT_ENCRYPT);
        handleGroupMessage(message);
        sendMessagePacket(message, message.getTo());
        retryMessage(message);
        Logger.debug("GROUP_SENDING ", "sendAddMember, msg ", message.toString());
    }

    /**
     * Runs on the executor. A stop is sent only after a start was sent; nothing is sent while
     * disconnected, for a null receiver, or with SHOW_TYPING off, and typingActive changes only
     * when a packet goes out.
     */
    @Override
    public void sendTyping(final boolean isTyping, final String to, final int isGroup) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (!isTyping && !typingActive) {
                    return;
                }
                if (!(ZangiWrapper.isConnected() > 0)) {
                    Logger.info(TAG, "!!!!!send typing Thread engine is NOT CONNECTED skipping");
                    return;
                }
                Logger.info(TAG, "Send typing to " + to + " " + isTyping);
                if (to != null && getStorageService().getBooleanSetting("SHOW_TYPING", true)) {
                    typingActive = isTyping;
                    ZangiWrapper.sendTyping(new InstMessageRequestTyping(to, isGroup, UserInfoHelper.INSTANCE.getUserEmail())
                            .toJsonString(), isTyping);
                }
            }
        };
        MainApplication.Companion.getMainExecutor().execute(r);
    }

    /**
     * The same bitmap object is returned, passed to the native call with its width, height and row
     * bytes, so any change made there is to the caller's bitmap.
     */
    @Override
    public Bitmap blurBitmap(Bitmap bitmap, int radius) {
        ZangiWrapper.blurBitmap(bitmap, radius, 1, bitmap.getWidth(), bitmap.getHeight(), bitmap.getRowBytes());
        Logger.info(TAG, "ejrgkhegij");
        return bitmap;
    }

    /**
     * Storage of outgoing messages is done by MessageServiceImpl with the requested crypt type.
     */
    @Override
    public void storeOutgoingMessage(ZangiMessage message, CryptType type) {
        MessageServiceImpl.instance.storeOutgoingMessage(message, type);
    }

    /**
     * Unsaved outgoing image built from a local file path; the from argument is not used, and the
     * id is msgId plus the clock.
     */
    public static ZangiMessage createImageMessage(String to, String from, String filePath, String description, boolean isGroup) {
        ZangiMessage message = new ZangiMessage();
        long tm = System.currentTimeMillis();
        message.setTo(to);
        message.setChat(to);
        message.setIncoming(false);
        message.setGroup(isGroup);
        message.setFilePath(filePath);
        message.setTime(tm);
        message.setMsgId("msgId" + tm);
        message.setMessageType(MessageType.image);
        message.setFileDescription(description);
        return message;
    }

    /**
     * A later photo or video (by MessageType value) of a batch sent together. Built at once after
     * the batch's first message, so index keeps its msgId apart from that one's.
     */
    public static ZangiMessage generateGroupMessage(boolean isGroup, int messageType, String filePath, String to, int index) {
        ZangiMessage message = messageType == MessageType.video.getValue()
                ? createVideoMessage(to, null, filePath, "", isGroup)
                : createImageMessage(to, null, filePath, "", isGroup);
        message.setMsgId(message.getMsgId() + "_" + index);
        return message;
    }

    /**
     * Asks for the last activity of the users. The engine keeps no presence of other users, so
     * there is nothing to send and no answer comes; the chat title keeps its other lines.
     */
    public static void requestUsersOnlineStatuses(List<String> numbers) {
        Logger.debug(TAG, "no presence to request for ", String.valueOf(numbers));
    }

    private void sendChangeGroupAvatar(Conversation conversation, ZangiGroup group) {
        ZangiMessage message = new ZangiMessage();
        message.setTo(conversation.getZangiGroup().getFiledUid());
        message.setChat(conversation.getZangiGroup().getFiledUid());
        if (TextUtils.isEmpty(getUserEmail())) {
            message.setFrom(getUsername());
        } else {
            message.setFrom(getUserEmail());
        }
        message.setMsgInfo(PhoneUtils.removeServerSuffix(getUsername()));
        message.setIncoming(false);
        message.setGroup(true);
        message.setMessageType(MessageType.change_avatar);
        long tm = System.currentTimeMillis();
        message.setTime(tm);
        message.setMsgId("msgId" + String.valueOf(tm));
        storeOutgoingMessage(message, CryptType.DO_NOT_ENCRYPT);
        handleGroupMessage(message);
        sendMessagePacket(message, message.getTo());
        retryMessage(message);
        Logger.debug("GROUP_SENDING ", "sendChangeGroupAvatar, msg ", message.toString());
    }

    /**
     * Refreshes a stored outgoing file message after a transfer update; null when none is stored.
     * An empty remote path does not overwrite, a file URL replaces extra, the time becomes now and
     * thumbnails are rebuilt. Personal messages are stored and shown here.
     */
    public static ZangiMessage updateMessageFromBean(FileTransferBean bean) {
        ZangiMessage message = ZangiEngine.getInstance().getMessageStorage().getLatestMessage(bean.getMsgId());
        if (message == null) {
            return null;
        }
        message.setChat(bean.getTo());
        if (!bean.getFileRemotePath().equals("")) {
            message.setFileRemotePath(bean.getFileRemotePath());
        }
        String fileUrl = bean.getFileUrl();
        if (fileUrl != null) {
            message.setExtra(fileUrl);
        }
        message.setPersonal(bean.isPersonal());
        message.setTime(System.currentTimeMillis());
        message.createThumbnails();
        message.setMsg(bean.getMsg());
        if (message.isPersonal()) {
            ZangiEngine.getInstance().getMessageStorage().storeMessage(message);
            ZangiEngine.getInstance().getMessageService().retryMessage(message);
            return message;
        }
        // Other messages are marked for encryption and set to sending unless still compressing;
        // image and video get a fresh live-duration row.
        message.setCryptInfo(CryptType.NEED_TO_ENCRYPT);
        if (message.getTransferStatus() != MessageTransferStatus.transferCompress) {
            message.changeTransferStatus(MessageTransferStatus.transferSending);
        }
        switch (message.getMessageType()) {
            case image:
            case video:
                message.setLiveDuration(ZangiEngine.getInstance().getMessageService().getLiveDuration(message.getMsgId()));
                break;
            default:
                break;
        }
        // Without a reply id in the bean, the receive service's conversation jid is used as the id
        // to look up; a quote copy is made only when a message with that id exists.
        String replyId = bean.getReplyId();
        if (replyId == null) {
            replyId = ZangiEngine.getInstance().getMessageService().getReceiveService().getConversationJid();
        }
        if (replyId != null) {
            ZangiMessage replied = ZangiEngine.getInstance().getMessageStorage().getLatestMessage(replyId);
            if (replied != null) {
                ZangiMessage reply = ZangiEngine.getInstance().getMessageService().copyMessage(replied);
                ZangiEngine.getInstance().getMessageStorage().addMessage(reply);
                message.setRepId(reply.getMsgId());
                message.setReplyMessage(reply);
            }
        }
        ZangiEngine.getInstance().getMessageStorage().storeMessage(message);
        ZangiEngine.getInstance().getMessageService().retryMessage(message);
        return message;
    }

    @Override
    public void addMessageContainer(ZangiMessageContainer container) {
        MessageServiceImpl.instance.addContainer(container);
    }

    /**
     * A null or empty receiver sends nothing. One-to-one non-file messages go through
     * encryptAndSend when end-to-end encryption and storage permission are on; all others go
     * straight to sendToServer. The result is always -1.
     */
    @Override
    public int sendMessagePacket(ZangiMessage message, String to) {
        if (to != null && to.length() != 0) {
            Logger.info(TAG, "!!!!!Sending sendMessagePacket MSG ID " + message.getMsgId());
            if (AppConstants.END_TO_END_ENCRYPTION && CryptManager.INSTANCE.isStoragePermission() && !message.isGroup() && !message.isFileMessage()) {
                encryptAndSend(message);
            } else {
                sendToServer(message);
            }
        }
        return -1;
    }

    @Override
    public ZangiMessage sendTextMessage(String to, String text, String email, boolean isGroup, Map<String, Integer> info,
            ZangiMessage replyMessage, Boolean outgoingSms) {
        // Text messages start with transferDone, since nothing needs to be transferred, and are
        // marked personal when sent to one's own username.
        ZangiMessage message = new ZangiMessage();
        message.setOutgoingSMS(outgoingSms);
        message.setTo(to);
        message.setChat(to);
        message.setEmail(email);
        message.setFrom(getUsername());
        message.setPersonal(to.equals(getUsername()));
        message.setMsg(text);
        message.setIncoming(false);
        message.setGroup(isGroup);
        message.setMessageType(MessageType.text);
        message.setTransferStatus(MessageTransferStatus.transferDone);
        long tm = System.currentTimeMillis();
        message.setTime(tm);
        message.setMsgId("msgId" + String.valueOf(tm));
        // An optional info map fills the layout row; hasSmile and hasLink default to 1 when their
        // keys are absent, and widths are -1.
        if (info != null) {
            ZangiMessageInfo mi = new ZangiMessageInfo();
            mi.setMsgId(message.getMsgId());
            if (info.containsKey("hasSmile")) {
                mi.setHasSmile(info.get("hasSmile").intValue());
            } else {
                mi.setHasSmile(1);
            }
            if (info.containsKey("hasLink")) {
                mi.setHasLink(info.get("hasLink").intValue());
            } else {
                mi.setHasLink(1);
            }
            mi.setWidth(-1.0F);
            mi.setlWidth(-1.0F);
            getStorageService().insertMessageInfo(mi);
            message.setZangiMessageInfo(mi);
        }
        if (replyMessage != null) {
            ZangiMessage reply = copyMessage(replyMessage);
            getStorageService().addMessage(reply);
            message.setRepId(reply.getMsgId());
            message.setReplyMessage(reply);
        }
        storeOutgoingMessage(message, CryptType.NEED_TO_ENCRYPT);
        // Personal messages are stored but never sent; retryMessage shows the message either way.
        if (!message.isPersonal()) {
            sendMessagePacket(message, message.getTo());
        }
        retryMessage(message);
        return message;
    }

    /**
     * Sticker messages follow the same path as text: stored for encryption, pushed unless
     * personal, then shown.
     */
    @Override
    public ZangiMessage sendStickerMessage(String to, String msgInfo, boolean isGroup, ZangiMessage replyMessage) {
        ZangiMessage message = new ZangiMessage();
        message.setTo(to);
        message.setChat(to);
        message.setFrom(getUsername());
        message.setPersonal(to.equals(getUsername()));
        message.setMsgInfo(msgInfo);
        message.setIncoming(false);
        message.setGroup(isGroup);
        message.setMessageType(MessageType.sticker);
        long tm = System.currentTimeMillis();
        message.setTime(tm);
        message.setMsgId("msgId" + String.valueOf(tm));
        if (replyMessage != null) {
            ZangiMessage reply = copyMessage(replyMessage);
            getStorageService().addMessage(reply);
            message.setRepId(reply.getMsgId());
            message.setReplyMessage(reply);
        }
        storeOutgoingMessage(message, CryptType.NEED_TO_ENCRYPT);
        if (!message.isPersonal()) {
            sendMessagePacket(message, message.getTo());
        }
        retryMessage(message);
        return message;
    }

    /**
     * Contact sending is done wholly by MessageServiceImpl.
     */
    @Override
    public ZangiMessage sendContactMessage(String to, ZangiMessage message, List<ContactMessageInfo> contacts, String text, boolean isGroup,
            ZangiMessage replyMessage) {
        return MessageServiceImpl.instance.sendContactMessage(to, message, contacts, text, isGroup, replyMessage);
    }

    /**
     * Does nothing without a presenter or an open conversation with a jid.
     */
    @Override
    public void sendStickerToCurrentConversation(String msgInfo, boolean isGroup, ZangiMessage replyMessage) {
        if (presenter == null) {
            return;
        }
        Conversation conversation = presenter.getCurrentConversation();
        if (conversation != null && conversation.getConversationJid() != null) {
            sendStickerMessage(conversation.getConversationJid(), msgInfo, isGroup, replyMessage);
        }
    }

    @Override
    public void sendFileMessage(ZangiMessage message, ZangiMessage replyMessage) {
        // With less than the free-space margin, nothing is stored or sent and the presenter shows
        // a warning.
        if (!hasEnoughStorage(MainApplication.Companion.getMainContext(), message)) {
            if (getSendService() != null) {
                getSendService().showNotEnoughStorage();
            }
        } else {
            message.setFrom(getUsername());
            String filePath = message.getFilePath();
            if (message.getMessageType() == MessageType.image) {
                String thumbName = message.getMsgId() + message.getFileName();
                message.createThumbnails();
            }
            if (message.getMessageType() == MessageType.video) {
                message.createThumbnails();
            }
            long length = new File(message.getTmpFilePath()).length();
            // Size comes from the temporary file, or from the original when the temp length is 0.
            // Example: temp 0 bytes and original 2,048 bytes give 2,048.
            message.setFileSize(length == 0L ? new File(filePath).length() : length);
            message.setExtra(filePath);
            // The remote path is the sender, a slash and the msgId, matching the extra that
            // decryptMessage sets on the receiving side.
            message.setFileRemotePath(message.getFrom() + "/" + message.getMsgId());
            String fileInfo = BitmapUtils.buildFileInfo(message);
            if (AppConstants.DISABLE_FILE_MSG_INFO) {
                message.setMsgInfo("");
            } else {
                message.setMsgInfo(fileInfo);
            }
            message.setMsg(message.getFileDescription());
            message.setPersonal(message.getTo().equals(message.getFrom()));
            if (replyMessage != null) {
                ZangiMessage reply = copyMessage(replyMessage);
                getStorageService().addMessage(reply);
                message.setRepId(reply.getMsgId());
                message.setReplyMessage(reply);
            }
            // Messages to oneself are stored and shown without any upload or sending status.
            if (message.isPersonal()) {
                message.setTime(System.currentTimeMillis());
                storeOutgoingMessage(message, CryptType.NEED_TO_ENCRYPT);
                retryMessage(message);
                return;
            }
            message.setTransferStatus(MessageTransferStatus.transferSending);
            switch (message.getMessageType()) {
                case image:
                case video:
                    message.setLiveDuration(getLiveDuration(message.getMsgId()));
                    break;
                default:
                    break;
            }
            // A message already stored under its id is rewritten with storeMessage and keeps its
            // time; a new one gets the current time and is inserted.
            if (getStorageService().getMessageByMsgId(message.getMsgId(), true) == null) {
                message.setTime(System.currentTimeMillis());
                storeOutgoingMessage(message, CryptType.NEED_TO_ENCRYPT);
            } else {
                getStorageService().storeMessage(message);
            }
            retryMessage(message);
            FileTransferBean bean = new FileTransferBean();
            bean.configure(message);
            // Files are compressed before upload unless the user is premium.
            bean.setCompress(!PremiumManager.INSTANCE.isPremium());
            FileTransferManager.INSTANCE.uploadFile(bean);
        }
    }

    // Requires more than 10 MB of free space beyond the file size
    private boolean hasEnoughStorage(Context context, ZangiMessage message) {
        // The file is still to be downloaded: the room it needs is its size as sent.
        long length = message.getFileSize();
        // Example: 50 MB free and a 45 MB file leave about 5 MB, below the 10,485,760-byte margin,
        // so the check fails.
        return BitmapUtils.getFreeSpace() - length > 10485760L;
    }

    /**
     * Refreshes the file size from disk when it can be read, saves the message through
     * MessageServiceImpl, then uploads, compressing unless the user is premium.
     */
    @Override
    public void startUpload(ZangiMessage message, String from, String to) {
        Logger.info(TAG, "Start uploading " + message.getMsgId());
        Long fileLenght = FileWorkerStatic.INSTANCE.getFileLenght(message.getFilePath());
        if (fileLenght != null) {
            message.setFileSize(fileLenght);
        }
        MessageServiceImpl.instance.updateFileMessage(message);
        FileTransferBean bean = new FileTransferBean();
        bean.configure(message);
        bean.setCompress(!PremiumManager.INSTANCE.isPremium());
        FileTransferManager.INSTANCE.uploadFile(bean);
    }

    /**
     * Reported only with a presenter attached; without one the event bus post is skipped as well.
     */
    public void notifyCompressProgress(FileCompressState state, int progress, String msgId, long size) {
        if (presenter != null) {
            presenter.onCompressProgress(state, progress, msgId, size);
            Intent intent = new Intent();
            intent.putExtra("progress", progress);
            intent.putExtra("msgId", msgId);
            EventBus.INSTANCE.post(EventBus.EventType.MEDIA_FILE_COMPRESS, intent);
        }
    }

    @Override
    public void onRegistrationEvent(RegistrationEventArgs args) {
        if (presenter != null) {
            presenter.onRegistrationEvent(args);
        }
    }

    /**
     * The signalling login succeeded: queued and unsent messages go out and pending group work
     * resumes.
     */
    @Override
    public void onRegistered() {
        // flushQueue skips while an AV session is active; clearPendingMessages has no such check
        // and runs either way.
        flushQueue();
        clearPendingMessages();
    }

    /** The user read the chat: its unread messages are marked seen and their senders told. */
    @Override
    public void sendSeens(String jid) {
        MessageServiceImpl.instance.sendSeens(jid);
    }

    @Override
    public void setInCall(boolean isInCall) {
        inCall = isInCall;
    }

    @Override
    public void onFileDownloaded(String filePath, Object object) {
        ZangiMessage message = (ZangiMessage) object;
        ZangiMessage stored = getStorageService().getLatestMessage(message.getMsgId());
        // If the stored copy was marked transferFailed while downloading, the downloaded file is
        // deleted and the result ignored.
        if (stored != null && stored.getTransferStatus() == MessageTransferStatus.transferFailed) {
            MessageServiceImpl.instance.deleteFile(stored.getExtra(), false);
            return;
        }
        message.setFilePath(filePath);
        try {
            // The thumbnail is decoded from the file, the aspect ratio stored when not -1, and the
            // bitmap saved to the media folder under the file name; an IOException is logged and
            // the status update below still runs.
            synchronized (bitmapLock) {
                Bitmap bitmap = BitmapUtils.decodeThumbnail(message.getThumbPath(), BitmapUtils.getThumbnailSize());
                int aspectRatio = BitmapUtils.getBitmapAspectRatio(bitmap);
                if (aspectRatio != -1) {
                    message.setAspectRatio(aspectRatio);
                }
                getStorageService().storeMessage(message);
                BitmapUtils.saveBitmap(FilePaths.getMediaFolder() + message.getFileName(), bitmap);
            }
        } catch (IOException e) {
            Logger.error(TAG, "IOException = " + e.toString());
        }
        message.setFileDuration(0);
        ConversationSize.recalculate(message, true);
        // isValidFile decides the outcome: invalid becomes transferFailed; valid becomes
        // transferDone with transfer id 0, and outgoing messages rise to serverRecived.
        if (!message.isValidFile()) {
            Logger.error(TAG, "file NOT YET DOWNLOADED, CANT delete");
            message.setTransferStatus(MessageTransferStatus.transferFailed);
        } else {
            message.setTransferStatus(MessageTransferStatus.transferDone);
            if (!message.isIncoming()) {
                message.setStatus(MessageStatus.serverRecived);
            }
            message.setFileTransferId(0);
        }
        getStorageService().storeMessage(message);
        updateChat(message, message.getChat());
    }

    /**
     * Attaches the listener to the registry entry under the message's current transfer id.
     */
    @Override
    public void setTransferCallback(ZangiMessage message, FileTransferCallback callback) {
        mediaCallback.setCallback(message.getFileTransferId(), callback);
    }

    /**
     * Only the three compression states reach the presenter; upload and download states are
     * ignored here.
     */
    public void onCompressProgress(int progress, FileCompressState state, String msgId, long size) {
        switch (state) {
            case COMPRESSED:
            case COMPRESSING:
            case COMPRESS_FAILED:
                notifyCompressProgress(state, progress, msgId, size);
                break;
            default:
                break;
        }
    }

    /**
     * Works only with a presenter and an open conversation, whose last message is read once before
     * the loop.
     */
    @Override
    public void deleteMessages(List<ZangiMessage> messages) {
        if (presenter == null) {
            return;
        }
        Conversation current = presenter.getCurrentConversation();
        if (current == null) {
            return;
        }
        ZangiMessage lastMessage = getStorageService().getLastMessage(current.getConversationJid());
        for (ZangiMessage message : messages) {
            // A file still downloading or sending is skipped when its transfer cannot be
            // cancelled.
            if (message.isFileMessage() && (message.getTransferStatus() == MessageTransferStatus.transferDownloading
                    || message.getTransferStatus() == MessageTransferStatus.transferSending) && !isMessageSent(message)) {
                continue;
            }
            // Media types recalculate the conversation size with false, while onFileDownloaded
            // passes true.
            switch (message.getMessageType()) {
                case voice:
                case file:
                case image:
                case video:
                    ConversationSize.recalculate(message, false);
                    break;
                default:
                    break;
            }
            // A delete packet goes to the chat with rel set to the deleted id and msgInfo to the
            // own username, keeping the original time and conversation id.
            ZangiMessage deleteMessage = new ZangiMessage();
            deleteMessage.setTo(message.getChat());
            deleteMessage.setChat(message.getChat());
            deleteMessage.setFrom(message.getFrom());
            deleteMessage.setIncoming(false);
            deleteMessage.setGroup(message.isGroup());
            deleteMessage.setMessageType(MessageType.delete);
            deleteMessage.setMsgInfo(getUsername());
            deleteMessage.setMsg("");
            deleteMessage.setRel(message.getMsgId());
            deleteMessage.setMsgId("msgId" + System.currentTimeMillis());
            deleteMessage.setTime(message.getTime());
            deleteMessage.setConvId(message.getConvId());
            sendMessagePacket(deleteMessage, deleteMessage.getTo());
            // Deleting a grouped parent also deletes its grouped children.
            if (message.getMessagesIdsList() != null && !message.getMessagesIdsList().isEmpty()) {
                getStorageService().deleteGroupedMessages(message, message.getMessagesIdsList());
            }
            // Deleting a child rewrites its parent's id list, dropping this id and keeping
            // id/aspectRatio, for the rest. Example: ids 5 and 6 with ratios 1 and 2, deleting 5,
            // give 6/2,. An empty result leaves the parent unchanged.
            if (message.getParentId() > 0L) {
                ZangiMessage parent = getStorageService().getMessageByRowId(message.getParentId());
                if (parent != null && parent.getMessagesIdsList() != null) {
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < parent.getMessagesIdsList().size(); i++) {
                        if (parent.getMessagesIdsList().get(i).longValue() != message.getId()) {
                            builder.append(parent.getMessagesIdsList().get(i).toString());
                            builder.append("/");
                            builder.append(parent.getAspectRatioList().get(i));
                            builder.append(",");
                        }
                    }
                    if (!TextUtils.isEmpty(builder)) {
                        parent.setGroupMessagesIds(builder.toString());
                        getStorageService().updateMessageDetails(parent);
                    }
                }
            }
            // The message is not removed: it becomes a stored delete entry with its group links
            // cleared.
            message.setGroupMessagesSet(null);
            message.setGroupMessagesIds(null);
            message.setParentId(0L);
            message.setMessageType(MessageType.delete);
            message.setMsgInfo(getUsername());
            message.setMsg("");
            getStorageService().storeMessage(message);
            updateLastMessage(message);
            if (presenter != null) {
                presenter.onMessageDeleted(message.getMsgId());
            }
            // Only the conversation's last message refreshes the chat row; when there is no last
            // message, every deleted one does.
            if (lastMessage != null && lastMessage.getId() != message.getId()) {
                continue;
            }
            updateChat(message, message.getChat());
        }
    }

    /**
     * With both member and group, the member is removed and stored, listeners told, then the kick
     * event sent; otherwise only the listeners are told.
     */
    @Override
    public void kickMember(Conversation conversation, ChatMember member) {
        if (conversation != null) {
            ZangiGroup group = conversation.getZangiGroup();
            if (member != null && group != null) {
                group.removeMember(member);
                storage.updateGroup(group);
                if (presenter != null) {
                    presenter.onGroupEvent(conversation, "com.upcosystems.upco.GROUP_CHAT_KICK_USER");
                }
                broadcastGroupEvent(conversation, "com.upcosystems.upco.GROUP_CHAT_KICK_USER");
                sendKickMember(conversation, member);
            } else {
                if (presenter != null) {
                    presenter.onGroupEvent(conversation, "com.upcosystems.upco.GROUP_CHAT_KICK_USER");
                }
                broadcastGroupEvent(conversation, "com.upcosystems.upco.GROUP_CHAT_KICK_USER");
            }
        }
    }

    @Override
    public void addMember(Conversation conversation, ChatMember member, Boolean notify) {
        if (conversation != null) {
            // The group is read fresh from storage by conversation id and the member added. With
            // notify the group is stored and listeners told; without it the group is not stored
            // here. The join event is sent either way.
            ZangiGroup group = storage.getConversationById(conversation.getConversationFildId()).getZangiGroup();
            group.addMember(member);
            conversation.setZangiGroup(group);
            if (notify) {
                storage.updateGroup(group);
                if (presenter != null) {
                    presenter.onGroupEvent(conversation, "com.upcosystems.upco.GROUP_CHAT_JOIN_ROOM");
                }
                broadcastGroupEvent(conversation, "com.upcosystems.upco.GROUP_CHAT_JOIN_ROOM");
            }
            sendAddMember(conversation, member);
        }
    }

    /**
     * Stores the new name, posts GROUP_CHANGED, then sends a changename event to the room.
     */
    @Override
    public void changeGroupName(Conversation conversation, String name) {
        if (conversation != null) {
            ZangiGroup group = conversation.getZangiGroup();
            if (group != null) {
                group.setFiledName(name);
                Logger.info(TAG, "Group change_room grid=" + group.getFiledUid());
                storage.updateGroup(group);
                EventBus.INSTANCE.post(EventBus.EventType.GROUP_CHANGED, conversation);
                sendChangeGroupName(conversation, group);
            }
        }
    }

    /**
     * Marks the avatar change pending, stores it and uploads through the conversation registry.
     * Only a completed path ending in avatar or avatar.png is acted on.
     */
    @Override
    public void changeGroupAvatar(final Conversation conversation, final boolean firstTime) {
        ZangiGroup group = conversation.getZangiGroup();
        group.addChangeGroupAvatarState();
        storage.updateGroup(group);
        Logger.info(TAG, "uploading group avatars");
        conversationCallback.upload(conversation, new FileTransferCallback() {
            @Override
            public void onComplete(int fileId, String remotePath) {
                Logger.info("GROUP_CHAT_AVATAR_UPLOAD_LISTENER", "uploading group avatars file path ===== " + remotePath);
                if (remotePath.endsWith("avatar.png") || remotePath.endsWith("avatar")) {
                    // A first upload only sets the avatar size to 100; later uploads clear the
                    // pending state, store the group and send a change_avatar event.
                    if (firstTime) {
                        conversation.getZangiGroup().setAvatarSize(100L);
                    } else {
                        Logger.info(TAG, "uploading group avatars SUCCESSFUL grid=" + conversation.getZangiGroup().getFiledUid());
                        conversation.getZangiGroup().removeChangeGroupAvatarState();
                        storage.updateGroup(conversation.getZangiGroup());
                        sendChangeGroupAvatar(conversation, conversation.getZangiGroup());
                    }
                }
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onFailed(int fileId) {
            }

            @Override
            public void onProgress(int fileId, long len) {
            }

            @Override
            public void onCanceled(int fileId) {
            }
        });
    }

    private void onMemberLeft(boolean isThisUser, ZangiMessage message, Conversation conversation, String memberName) {
        if (!isThisUser) {
            // For another member's leave, the member named by msgInfo is removed; if msgInfo
            // contains the local username, the group is also marked LEAVED.
            conversation.getZangiGroup().removeMember(new ChatMember(message.getMsgInfo(), MemberRole.ADMIN));
            if (message.getMsgInfo().contains(UserInfoHelper.INSTANCE.getUsername())) {
                conversation.changeGroupState(ZangiGroup.GroupState.LEAVED, false);
            }
            storage.updateGroup(conversation.getZangiGroup());
        }
        Logger.info(TAG, "Group LEAVE room needed gr_name=" + conversation.getZangiGroup().getFiledName());
        // The text is the you-left string for the local user, otherwise the left string with the
        // member's name.
        message.setMsg(isThisUser ? MainApplication.Companion.getMainContext().getString(R.string.member_you_left)
                : String.format(MainApplication.Companion.getMainContext().getString(R.string.member_left), memberName));
        storage.storeMessage(message);
        if (presenter != null) {
            presenter.onGroupEvent(conversation, "com.upcosystems.upco.GROUP_CHAT_LEAVE_ROOM");
        }
        broadcastGroupEvent(conversation, "com.upcosystems.upco.GROUP_CHAT_LEAVE_ROOM");
        RoomManager.INSTANCE.membersChanged(conversation);
    }

    /**
     * For others' renames the new name comes from msgInfo; one's own rename was stored by
     * changeGroupName. A kicked group is revived and GROUP_CHANGED posted.
     */
    private void onGroupNameChanged(boolean isThisUser, Conversation conversation, ZangiMessage message) {
        if (!isThisUser) {
            conversation.getZangiGroup().setFiledName(message.getMsgInfo());
            storage.updateGroup(conversation.getZangiGroup());
        }
        Logger.info(TAG, "Group change_room grid=" + conversation.getZangiGroup().getFiledUid());
        message.setMsg(String.format(MainApplication.Companion.getMainContext().getString(R.string.group_renamed), message.getMsgInfo()));
        storage.storeMessage(message);
        if (conversation.isKicked()) {
            conversation.removeGroupState(ZangiGroup.GroupState.LEAVED, true);
            conversation.removeGroupState(ZangiGroup.GroupState.DELETED, true);
        }
        EventBus.INSTANCE.post(EventBus.EventType.GROUP_CHANGED, conversation);
        // A group without its own avatar also posts the avatar-changed event after a rename.
        if (!conversation.isGroupAvatarExist()) {
            broadcastGroupAvatarChanged(conversation);
        }
    }

    private void onGroupAvatarChanged(Conversation conversation, boolean isThisUser, String memberName, ZangiMessage message) {
        if (conversation.isKicked()) {
            conversation.removeGroupState(ZangiGroup.GroupState.LEAVED, true);
            conversation.removeGroupState(ZangiGroup.GroupState.DELETED, true);
        }
        // For others' changes the cached avatar is removed, the avatar event posted, and the new
        // avatar fetched.
        if (!isThisUser) {
            conversation.removeGroupAvatar();
            broadcastGroupAvatarChanged(conversation);
            uploadAvatar(conversation);
        }
        Logger.info(TAG, "Group change_avatar gr_name=" + conversation.getZangiGroup().getFiledName());
        message.setMsg(isThisUser ? MainApplication.Companion.getMainContext().getString(R.string.you_changed_avatar)
                : String.format(MainApplication.Companion.getMainContext().getString(R.string.member_changed_avatar), memberName));
        storage.storeMessage(message);
    }

    private void onMemberJoined(Conversation conversation, ZangiMessage message, boolean isThisUser, String joinedName, String memberName, boolean addedMe) {
        // When msgInfo names the local user and no conversation is stored for the jid, a
        // group_create notice is added first.
        if (message.getMsgInfo().contains(getUsername()) && (getStorageService().getConversation(conversation.getConversationJid()) == null)) {
            generateGroupSystemMessage(message, conversation.getConversationJid(), MessageType.group_create);
        }
        if (!isThisUser) {
            if (conversation.isKicked()) {
                conversation.removeGroupState(ZangiGroup.GroupState.LEAVED, false);
                conversation.removeGroupState(ZangiGroup.GroupState.DELETED, false);
            }
            // New members are admins only when the group's admin state is ALL_ADMIN.
            MemberRole role = MemberRole.ADMIN;
            if (conversation.getAdminState() != AdminState.ALL_ADMIN) {
                role = MemberRole.MEMBER;
            }
            // When msgInfo equals the local username exactly, the group avatar is fetched.
            if (message.getMsgInfo().equals(getUsername())) {
                uploadAvatar(conversation);
            }
            conversation.getZangiGroup().addMember(new ChatMember(message.getMsgInfo(), role));
            storage.updateGroup(conversation.getZangiGroup());
            if (presenter != null) {
                presenter.onGroupEvent(conversation, "com.upcosystems.upco.GROUP_CHAT_JOIN_ROOM");
            }
            broadcastGroupEvent(conversation, "com.upcosystems.upco.GROUP_CHAT_JOIN_ROOM");
            RoomManager.INSTANCE.membersChanged(conversation);
        }
        Logger.info(TAG, "Group JOIN room needed gr_name=" + conversation.getZangiGroup().getFiledName());
        String text;
        // Three texts: you added X; Y added you, which also requests group info; Y added X.
        if (isThisUser) {
            text = String.format(MainApplication.Companion.getMainContext().getString(R.string.member_you_added), joinedName);
        } else if (addedMe) {
            text = String.format(MainApplication.Companion.getMainContext().getString(R.string.member_added_you), memberName);
            sendGroupInfo(conversation);
        } else {
            text = String.format(MainApplication.Companion.getMainContext().getString(R.string.member_added), memberName, joinedName);
        }
        message.setMsg(text);
        storage.storeMessage(message);
    }

    /**
     * For others' kicks the member named by msgInfo is removed, and if msgInfo contains the local
     * username the group is marked LEAVED.
     */
    private void onMemberKicked(boolean isThisUser, Conversation conversation, ZangiMessage message, Contact contact, boolean kickedMe, String memberName) {
        if (!isThisUser) {
            conversation.getZangiGroup().removeMember(new ChatMember(message.getMsgInfo(), MemberRole.ADMIN));
            if (message.getMsgInfo().contains(UserInfoHelper.INSTANCE.getUsername())) {
                conversation.changeGroupState(ZangiGroup.GroupState.LEAVED, false);
            }
            storage.updateGroup(conversation.getZangiGroup());
            if (presenter != null) {
                presenter.onGroupEvent(conversation, "com.upcosystems.upco.GROUP_CHAT_KICK_USER");
            }
            broadcastGroupEvent(conversation, "com.upcosystems.upco.GROUP_CHAT_KICK_USER");
        }
        Logger.info(TAG, "Group LEAVE room needed gr_name=" + conversation.getZangiGroup().getFiledName());
        // msgInfo is number or number|email; the contact is looked up by email when present,
        // otherwise by number, replacing the passed contact only when found.
        String[] parts = message.getMsgInfo().split("\\|");
        if (parts.length > 1) {
            ContactNumber number = ZangiEngine.getInstance().getMessageStorage().getContactNumber(null, parts[1]);
            if (number != null) {
                contact = number.getFirstContact();
            }
        } else {
            ContactNumber number = ZangiEngine.getInstance().getMessageStorage().getContactNumber(parts[0], null);
            if (number != null) {
                contact = number.getFirstContact();
            }
        }
        String name;
        if (contact != null) {
            name = contact.getName();
        } else if (parts.length > 1) {
            name = parts[1];
            if (parts[0].contains(getUsername())) {
                kickedMe = true;
            }
        } else {
            name = "+" + parts[0];
            if (name.contains(getUsername())) {
                kickedMe = true;
            }
        }
        // Three texts: you kicked X; Y kicked you; Y kicked X. kickedMe may be set above when the
        // kicked member is not a known contact.
        message.setMsg(isThisUser ? String.format(MainApplication.Companion.getMainContext().getString(R.string.member_you_kicked), name)
                : kickedMe ? String.format(MainApplication.Companion.getMainContext().getString(R.string.member_kicked_you), memberName)
                : String.format(MainApplication.Companion.getMainContext().getString(R.string.member_kicked), memberName, name));
        storage.storeMessage(message);
        RoomManager.INSTANCE.membersChanged(conversation);
    }

    /**
     * Builds and saves a seen incoming system message of the given type from the template, with id
     * msgId plus the template time, then shows it.
     */
    private void generateGroupSystemMessage(ZangiMessage message, String grId, MessageType type) {
        ZangiMessage systemMessage = new ZangiMessage();
        systemMessage.setTo(getUsername());
        systemMessage.setChat(grId);
        systemMessage.setFrom(message.getFrom());
        systemMessage.setEmail(message.getEmail());
        systemMessage.setMsgInfo(message.getMsgInfo());
        systemMessage.setIncoming(true);
        systemMessage.setGroup(true);
        systemMessage.setStatus(MessageStatus.seen);
        systemMessage.setConvId(message.getConvId());
        systemMessage.setConversation(message.getConversation());
        long time = message.getTime();
        systemMessage.setMessageType(type);
        systemMessage.setTime(time);
        systemMessage.setMsgId("msgId" + systemMessage.getTime());
        Conversation conversation = saveMessage(systemMessage, CryptType.DO_NOT_DECRYPT);
        retryMessage(systemMessage);
        MsgNotification notification = new MsgNotification();
        notification.setGroup(true);
        if (conversation != null) {
            if (conversation.getZangiGroup() != null) {
                notification.setDisplayName(conversation.getZangiGroup().getFiledName());
            }
            notification.setJid(conversation.getConversationJid());
        } else {
            notification.setDisplayName("");
            notification.setJid("");
        }
        notification.setDisplayEmail(systemMessage.getEmail());
        notification.setDisplayNumber(PhoneUtils.getDisplayNumber(systemMessage.getFrom()));
        notification.setMessage(systemMessage.getMsg());
        // A notification goes out unless the local user is the group's owner.
        if (conversation.getMemberType(UserInfoHelper.INSTANCE.getUsername()) != MemberRole.OWNER) {
            notifier.onNotification(notification, systemMessage);
        }
    }

    /**
     * Returns the conversation read at the start, or null when none exists. The group is rebuilt
     * from the event but keeps the stored sync profile, state set and row id.
     */
    private Conversation applyGroupInfo(SignalingGroupInfo event, Boolean notify) {
        Conversation conversation = storage.getConversation(event.getRoomUid());
        if (conversation != null && conversation.getConversationJid() != null) {
            String conversationGroupName = conversation.getConversationGroupName();
            ZangiGroup group = new ZangiGroup(event);
            group.setSyncProfile(conversation.getConversationSyncProfile());
            group.removeFromStateSet(ZangiGroup.GroupState.INFO_NEEDED);
            group.setStateInt(conversation.getZangiGroup().getStateSet());
            group.setFiledId(conversation.getGroupId());
            // Member permissions from the event (all-admins, add member, edit name, edit photo)
            // are written into the configuration row, inserted first when missing.
            MemberConfiguration configuration = MemberConfigurationDao.instance.getConfiguration(conversation.getConversationJid());
            if (configuration == null) {
                configuration = new MemberConfiguration();
                MemberConfigurationDao.instance.insertConfiguration(configuration, conversation.getConversationJid());
            }
            configuration.setAdminState(AdminState.Companion.valueOf(event.getAllAdmins()));
            configuration.setAddMember(MemberConfigeState.Companion.valueOf(event.getMemberAddMember()));
            configuration.setEditName(MemberConfigeState.Companion.valueOf(event.getMemberEditName()));
            configuration.setEditPhoto(MemberConfigeState.Companion.valueOf(event.getMemberEditAvatar()));
            configuration.setConversationId(conversation.getConversationJid());
            group.setConfiguration(configuration);
            MemberConfigurationDao.instance.updateConfiguration(configuration);
            Logger.info(TAG, "Group INFO RECEIVED needed gr_name=" + group.getFiledName());
            // If the local user is not among the members, the group is marked LEAVED when it has a
            // name, otherwise DELETED.
            if (group.getMe() == null) {
                if (group.getFiledName() != null && !group.getFiledName().equals("")) {
                    conversation.changeGroupState(ZangiGroup.GroupState.LEAVED, false);
                } else {
                    conversation.changeGroupState(ZangiGroup.GroupState.DELETED, false);
                }
                storage.updateGroup(conversation.getZangiGroup());
            } else {
                ConferenceManager.INSTANCE.checkRecentUpdate(group);
                // Members are saved and the conversation updated only when updateGroup returns
                // true; with notify, a changed name on a group without avatar also posts an avatar
                // event.
                if (storage.updateGroup(group)) {
                    storage.saveGroupMembers(group.getFiledId(), group.getAllMembers());
                    conversation.setZangiGroup(group);
                    if (notify) {
                        EventBus.INSTANCE.post(EventBus.EventType.GROUP_CHANGED, conversation);
                        if (!conversation.isGroupAvatarExist()
                                && !conversation.getConversationGroupName().equals(conversationGroupName)) {
                            broadcastGroupAvatarChanged(conversation);
                        }
                    }
                }
            }
        }
        return conversation;
    }

    /**
     * Clears GROUP_CREATED and resends group messages that sendToServer held back; the
     * conversation must be stored.
     */
    void clearGroupCreatedState(SignalingGroupInfo event) {
        ZangiGroup group = storage.getConversation(event.getRoomUid()).getZangiGroup();
        if (group != null) {
            group.removeFromStateSet(ZangiGroup.GroupState.GROUP_CREATED);
            storage.updateGroup(group);
            clearPendingMessages();
        }
    }

    /**
     * Outgoing rename event: msgInfo carries the new name; stored unencrypted, given its text by
     * handleGroupMessage, pushed and shown.
     */
    private void sendChangeGroupName(Conversation conversation, ZangiGroup group) {
        ZangiMessage message = new ZangiMessage();
        message.setTo(conversation.getZangiGroup().getFiledUid());
        message.setChat(conversation.getZangiGroup().getFiledUid());
        if (TextUtils.isEmpty(getUserEmail())) {
            message.setFrom(getUsername());
        } else {
            message.setFrom(getUserEmail());
        }
        message.setMsgInfo(group.getFiledName());
        message.setIncoming(false);
        message.setGroup(true);
        message.setMessageType(MessageType.changename);
        long tm = System.currentTimeMillis();
        message.setTime(tm);
        message.setMsgId("msgId" + String.valueOf(tm));
        storeOutgoingMessage(message, CryptType.DO_NOT_ENCRYPT);
        handleGroupMessage(message);
        sendMessagePacket(message, message.getTo());
        retryMessage(message);
        Logger.debug("GROUP_SENDING ", "sendChangeGroup, msg ", message.toString());
    }

    @Override
    public void notifyConversationEvent(String value) {
        if (presenter != null) {
            presenter.onConversationEvent(value);
        }
    }

    @Override
    public void notifyMessageUpdated(boolean flag, ZangiMessage message) {
        if (presenter != null && message != null) {
            presenter.onMessageUpdated(flag, message);
        }
    }

    /**
     * isGroup and isPersonal are unboxed, so both must be non-null.
     */
    @Override
    public void sendContainerMessage(ZangiMessageContainer container, String to, Boolean isGroup, Boolean isPersonal, ZangiMessage message) {
        MessageServiceImpl.instance.sendContainer(container, to, isGroup.booleanValue(), isPersonal.booleanValue(), message);
    }

    /** Sends a GIF chosen in the chat's GIF panel; its id is its address, which the receiver fetches. */
    @Override
    public void sendGif(com.zalrebex.zangi.core.model.sms.Giphy gif, String to, Boolean isGroup, Boolean isPersonal, ZangiMessage reply) {
        // A null GIF or receiver sends nothing. A null isGroup counts as false, but isPersonal is
        // passed on and must be non-null.
        if (gif != null && to != null) {
            sendContainerMessage(new ZangiMessageContainer(gif.getId(), gif.getPath(), gif.getThumbPath(), gif.getWidth(), gif.getHeight(),
                    com.zalrebex.zangi.core.gif.GifSource.getDefault()), to, Boolean.TRUE.equals(isGroup), isPersonal, reply);
        }
    }

    @Override
    public void removeMessageContainer(ZangiMessageContainer container) {
        MessageServiceImpl.instance.removeContainer(container);
    }

    /**
     * Replays pending group requests for each non-kicked conversation, one request per stored
     * state flag, with a pause before each.
     */
    private class GroupCheckThread extends Thread {
        @Override
        public void run() {
            // The whole pass is skipped when the wrapper is not connected or there is no network.
            if (!(ZangiWrapper.isConnected() > 0) || !SystemServiceManager.INSTANCE.isNetworkConnected()) {
                Logger.info(TAG, "GroupCheckThread NOT REGISTERED, SKIPPING");
                return;
            }
            synchronized (groupLock) {
                List<Conversation> list = storage.getConversationList();
                if (list != null) {
                    for (Conversation c : list) {
                        if (c.isKicked())
                            continue;
                        for (ZangiGroup.GroupState state : c.getZangiGroup().getStateSet()) {
                            // wait needs this thread's own monitor, hence the synchronized block;
                            // nothing in this class notifies it, so each pause runs its full
                            // length unless interrupted.
                            synchronized (this) {
                                // Wait 200 ms between group requests
                                try {
                                    wait(200);
                                } catch (InterruptedException e) {
                                    Logger.error(TAG, e.getMessage());
                                }
                            }
                            switch (state) {
                                case INFO_NEEDED:
                                    Logger.debug(TAG, "GroupCheckThread group INFO needed g_name=" + c.getZangiGroup().getFiledName());
                                    sendGroupInfo(c);
                                    break;
                                case GROUP_CREATED:
                                    Logger.debug(TAG, "GroupCheckThread group CREATE needed g_name=" + c.getZangiGroup().getFiledName());
                                    sendGroupCreate(c);
                                    break;
                                case MEMBER_ADDED:
                                    Logger.debug(TAG, "GroupCheckThread group JOIN needed g_name=" + c.getZangiGroup().getFiledName());
                                    sendInviteMembers(c.getZangiGroup());
                                    break;
                                case MEMBER_REMOVED:
                                    Logger.debug(TAG, "GroupCheckThread group LEAVE needed g_name=" + c.getZangiGroup().getFiledName());
                                    sendGroupLeaveJson(c);
                                    break;
                                case NAME_CHANGED:
                                    Logger.debug(TAG, "GroupCheckThread group NAME_CHANGED needed g_name=" + c.getZangiGroup().getFiledName());
                                    sendGroupNameChange(c);
                                    break;

                                // AVATAR_CHANGED uploads and then sends the change event;
                                // AVATAR_CHANGED_FIRST_TIME uploads and only sets the size.
                                case AVATAR_CHANGED:
                                    Logger.debug(TAG, "GroupCheckThread group AVATAR_CHANGED needed g_name=" + c.getZangiGroup().getFiledName());
                                    changeGroupAvatar(c, false);
                                    break;

                                case AVATAR_CHANGED_FIRST_TIME:
                                    Logger.debug(TAG, "GroupCheckThread group AVATAR_CHANGED needed g_name=" + c.getZangiGroup().getFiledName());
                                    changeGroupAvatar(c, true);
                                    break;

                                default:
                                    break;
                            }


                        }
                    }
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Static nested class, so the wrapper's callback holds no reference to a service instance;
     * each event goes to MessageServiceImpl.instance.
     */
    static class MessageEventForwarder implements MessageCallback {
        @Override
        public void onMessageEvent(MessageEvent e) {
            MessageServiceImpl.instance.onMessageEvent(e);
        }
    }
}
