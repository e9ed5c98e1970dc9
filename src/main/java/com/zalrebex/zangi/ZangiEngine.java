package com.zalrebex.zangi;

import com.zalrebex.zangi.core.api.NotificationHelper;
import com.zalrebex.zangi.core.service.MessagingServiceInterface;
import com.zalrebex.zangi.core.services.impl.CallAudioService;
import com.zalrebex.zangi.core.services.impl.ChatDataManager;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;
import com.zalrebex.project.core.services.IZangiProfileService;
import com.zalrebex.project.core.services.ZangiMediaRoutingService;
import com.zalrebex.project.core.services.impl.ZangiMediaRoutingServiceImpl;
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl;
import com.zalrebex.zangi.core.services.impl.ContactService;
import com.zalrebex.zangi.core.services.impl.MessageStorage;
import com.zalrebex.zangi.managers.FirstLoginState;

/**
 * The core service locator. Its callers reach the storage and the settings store under several
 * names; each name returns the one object that does that job.
 */
public class ZangiEngine {

    private static final ZangiEngine instance = new ZangiEngine();

    /** Server clock minus this device's clock, from the last successful login. */
    private static volatile long serverTimeOffset;

    private ZangiEngine() {
    }

    public static ZangiEngine getInstance() {
        return instance;
    }

    /** The SQLite storage of conversations, messages, contacts, profiles and mutes. */
    public MessageStorage getMessageStorage() {
        return ChatDataManager.INSTANCE;
    }

    public MessageStorage messageStorage() {
        return getMessageStorage();
    }

    public ConfigurationService preferences() {
        return ConfigurationService.getInstance();
    }

    public MessageStorage getContactManager() {
        return getMessageStorage();
    }

    public MessageStorage getDbHeplerService() {
        return getMessageStorage();
    }

    public MessageStorage getMuteManager() {
        return getMessageStorage();
    }

    public MessageStorage getProfileManager() {
        return getMessageStorage();
    }

    /** The settings store. */
    public ConfigurationService getKey() {
        return ConfigurationService.getInstance();
    }

    /** The server's time at the last successful signalling login. */
    public static void setRegistrationTime(long serverTime) {
        serverTimeOffset = serverTime - System.currentTimeMillis();
    }

    public static long getServerTimeOffset() {
        return serverTimeOffset;
    }

    /** A login succeeded: a later refusal means the stored credentials are no longer valid. */
    public static void onRegistrationComplete() {
        FirstLoginState.setFirstLogin(false);
    }

    public ConfigurationService getConfigurationService() {
        return ConfigurationService.getInstance();
    }

    public ConfigurationService getSettingsService() {
        return getConfigurationService();
    }

    public ConfigurationService getSettingsManager() {
        return getConfigurationService();
    }

    /** The mute settings of chats. */
    public com.zalrebex.zangi.core.api.MuteService getMuteService() {
        return com.zalrebex.zangi.core.mute.MuteManager.INSTANCE;
    }

    public ConfigurationService getPreferences() {
        return getConfigurationService();
    }

    /** The settings store under the name "storage" that its callers use. */
    /** The signalling link: login, reconnect, background mode. */
    public com.zalrebex.zangi.core.services.impl.SignalingService getSignalingService() {
        return com.zalrebex.zangi.core.services.impl.SignalingService.INSTANCE;
    }

    public ConfigurationService getStorage() {
        return getConfigurationService();
    }

    public ConfigurationService getStorageService() {
        return getConfigurationService();
    }

    public MessageStorage getGroupManager() {
        return getMessageStorage();
    }

    public MessageStorage getContactStore() {
        return getMessageStorage();
    }

    /** The audio of calls, under each name its callers use. */
    public CallAudioService getAudioRouter() {
        return CallAudioService.getInstance();
    }

    public CallAudioService getAudioController() {
        return CallAudioService.getInstance();
    }

    public CallAudioService getSoundService() {
        return CallAudioService.getInstance();
    }

    /** Removes the message notification of the chat (its jid). */
    public void hideMsgNotificationFromDeleteConversation(String jid) {
        com.zalrebex.zangi.core.services.impl.MessageServiceImpl.instance.clearNotifications(jid);
    }

    public CallAudioService getCallManager() {
        return CallAudioService.getInstance();
    }

    public ContactService getContactService() {
        return ContactService.getInstance();
    }

    public NotificationHelper getNotificationService() {
        return NotificationHelper.INSTANCE;
    }

    /** The messaging service; null until it is started. */
    public MessagingServiceInterface getMessageService() {
        return Engine.getInstance().getMessagingService();
    }

    /** Names and avatars of the user and of contacts. */
    public IZangiProfileService getZangiProfileService() {
        return ZangiProfileServiceImpl.getInstance();
    }

    /** The route of call audio and the call sounds. */
    public ZangiMediaRoutingService getZangiMediaRoutingService() {
        return ZangiMediaRoutingServiceImpl.getInstance();
    }

    private volatile boolean emojiBackPressed;

    /** The emoji panel's delete key has just removed a whole emoji from the chat input. */
    public boolean isEmojiBackPressed() {
        return emojiBackPressed;
    }

    public void setEmojiBackPressed(boolean emojiBackPressed) {
        this.emojiBackPressed = emojiBackPressed;
    }
}
