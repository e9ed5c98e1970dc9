package com.zalrebex.zangi;

import android.content.Intent;

import com.upcosystems.upco.R;
import com.zalrebex.zangi.controllers.ScreenService;
import com.zalrebex.zangi.core.managers.SensorController;
import com.zalrebex.zangi.core.model.recent.RecentCallItem;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.notification.CallNotifier;
import com.zalrebex.zangi.core.notification.MessageNotifier;
import com.zalrebex.zangi.core.service.MessagingServiceInterface;
import com.zalrebex.zangi.core.services.impl.CallAudioService;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;
import com.zalrebex.zangi.core.services.impl.MessagingService;
import com.zalrebex.project.core.services.IZangiProfileService;
import com.zalrebex.project.core.services.ZangiMediaRoutingService;
import com.zalrebex.project.core.services.impl.ZangiMediaRoutingServiceImpl;
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl;

import java.util.List;
import java.util.Map;

/**
 * The app's service locator: created by MainApplication at start, it holds the services that the
 * screens and managers reach through it.
 */
public class Engine {

    private static Engine instance;

    private boolean started;

    /** The messaging service, once started; null before. */
    private MessagingServiceInterface messagingService;

    private final CallNotifier callNotifier = new CallNotifier();

    private final MessageNotifier messageNotifier = new MessageNotifier();

    private final ScreenService screenService = new ScreenService();

    private final SensorController sensorController = new SensorController();

    private Engine() {
    }

    public static synchronized Engine getInstance() {
        if (instance == null) {
            instance = new Engine();
        }
        return instance;
    }

    /** Starts the services once per process. */
    public synchronized void startServices() {
        if (started) {
            return;
        }
        started = true;
        getConfigurationService().countLaunch();
        screenService.watch(MainApplication.getInstance());
        messagingService = new MessagingService();
        messagingService.start();
        messagingService.setNotifier(com.zalrebex.zangi.screens.ChatScreenManager.INSTANCE);
        // Set before any login can answer: the signalling reader reports to it.
        getSignalingService().setSignalingManager(com.zalrebex.zangi.managers.SignalingEventManager.INSTANCE);
    }

    /** The navigator between screens. */
    public ScreenService getScreenService() {
        return screenService;
    }

    public boolean isStarted() {
        return started;
    }

    public ConfigurationService getConfigurationService() {
        return ConfigurationService.getInstance();
    }

    public MessagingServiceInterface getMessagingService() {
        return messagingService;
    }

    /** The mute settings of chats. */
    public com.zalrebex.zangi.core.api.MuteService getMuteService() {
        return com.zalrebex.zangi.core.mute.MuteManager.INSTANCE;
    }

    /** The numbers the user has blocked. */
    public com.zalrebex.zangi.core.api.BlockNumberService getBlockContactService() {
        return com.zalrebex.zangi.core.services.impl.BlockNumberServiceImpl.INSTANCE;
    }

    /** The chats, messages and contacts store. */
    public com.zalrebex.zangi.core.services.impl.MessageStorage getMessageStorage() {
        return ZangiEngine.getInstance().getMessageStorage();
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

    /** The settings store under the name "preferences" that its callers use. */
    public ConfigurationService getPreferences() {
        return getConfigurationService();
    }

    /** The chat background pictures offered by the server. */
    public com.zalrebex.zangi.core.api.BackgroundService getZangiBackgroundService() {
        return com.zalrebex.zangi.core.services.impl.BackgroundServiceImpl.INSTANCE;
    }

    /** The audio of calls: ringing, tones and route. */
    public CallAudioService getAudioService() {
        return CallAudioService.getInstance();
    }

    /** The ringback while an outgoing call rings. */
    public CallAudioService getCallMediaService() {
        return CallAudioService.getInstance();
    }

    /** The proximity sensor of the call screen. */
    public SensorController getSensorController() {
        return sensorController;
    }

    public CallNotifier getCallNotifier() {
        return callNotifier;
    }

    public void startForegroundNotification(int id, int drawableId, String text) {
        callNotifier.start(id, drawableId, text);
    }

    public void stopForegroundNotification() {
        callNotifier.stop();
    }

    private static final int JOINED_NOTIFICATION_ID = 19833901;

    /** A contact joined: the text (e.g. "<name> just joined") replaces the previous one. */
    public void showContactNotification(int drawableId, String text, com.zalrebex.zangi.core.model.contact.Contact contact, String number) {
        android.content.Context context = MainApplication.getMainContext();
        android.app.NotificationManager nm = (android.app.NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        android.app.Notification n = CallNotifier.build(context, drawableId, context.getString(com.upcosystems.upco.R.string.app_name), text);
        // A tap shows the contact's info over the contacts tab.
        com.zalrebex.project.managers.ContactsManagerHelper.INSTANCE.setZangiCurrentContact(contact);
        n.contentIntent = CallNotifier.openOnTap(context, JOINED_NOTIFICATION_ID, com.zalrebex.project.NavigationManagerActivity.ACTION_SHOW_CONTSHARE_SCREEN, new Intent());
        nm.notify(JOINED_NOTIFICATION_ID, n);
    }

    public void hideJoinNotification() {
        android.app.NotificationManager nm = (android.app.NotificationManager) MainApplication.getMainContext().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        nm.cancel(JOINED_NOTIFICATION_ID);
    }

    /** Hides the missed-call notification. */
    public void hideRecentNotif() {
        callNotifier.hideMissedCall();
    }

    /** A plain notification with a title and a text. */
    public void showNotification(String title, String text) {
        android.content.Context context = MainApplication.getMainContext();
        android.app.NotificationManager nm = (android.app.NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        nm.notify(String.valueOf(title).hashCode(), CallNotifier.build(context, com.upcosystems.upco.R.drawable.join_icon_notification, title, text));
    }

    /** The notification of a chat's new message. */
    public void showMessageNotification(int drawableId, MsgNotification notification) {
        messageNotifier.show(drawableId, notification);
    }

    /** The notifications of several chats' new messages. */
    public void handleNotifications(Map<MsgNotification, List<ZangiMessage>> notifications) {
        messageNotifier.showAll(R.drawable.join_icon_notification, notifications);
    }

    /** A message was removed: its chat's notification goes too. */
    public void handleRemovedMessage(ZangiMessage message) {
        messageNotifier.cancel(message.getChat());
    }

    /** The chat with jid was opened from its notification: the notification goes. */
    public void removeJidFromMaps(String jid) {
        messageNotifier.cancel(jid);
    }

    /** The chat with jid is deleted: its notification goes. */
    public void hideMsgNotificationFromDeleteConversation(String jid) {
        messageNotifier.cancel(jid);
    }

    /** The home screen was opened from a message notification: every chat's notification goes. */
    public void removeMsgnotificationMapFromSDK_M() {
        messageNotifier.cancelAll();
    }

    /** A short toast, shown on the main thread. */
    public void showToast(String text) {
        MainApplication.getMainHandler().post(() -> android.widget.Toast.makeText(MainApplication.getMainContext(), text, android.widget.Toast.LENGTH_SHORT).show());
    }

    public void showMissedCallNotification(int drawableId, RecentCallItem item) {
        callNotifier.showMissedCall(drawableId, item);
    }

    /** The signalling login succeeded: the open screens are told. */
    public void onRegistrationSucceeded() {
        MainApplication.getMainContext().sendBroadcast(new Intent("com.upcosystems.upco.LOGIN_SUCCESS"));
    }

    /** A call was refused for lack of credit: the caller hears the busy tone. */
    public void handleNoCredit() {
        getAudioService().playBusyTone();
    }

    /** Names and avatars of the user and of contacts. */
    public IZangiProfileService getZangiProfileService() {
        return ZangiProfileServiceImpl.getInstance();
    }

    /** The route of call audio and the call sounds. */
    public ZangiMediaRoutingService getZangiMediaRoutingService() {
        return ZangiMediaRoutingServiceImpl.getInstance();
    }

    private com.zalrebex.zangi.controllers.RecordService recordService;

    /** The voice-message recorder and player. */
    public synchronized com.zalrebex.zangi.controllers.RecordService getRecordService() {
        if (recordService == null) {
            recordService = new com.zalrebex.zangi.controllers.RecordService();
        }
        return recordService;
    }

    /** Stops the signalling: the registration loop ends and the link closes. */
    public void unregister() {
        com.zalrebex.zangi.core.services.impl.SignalingService.INSTANCE.stop();
    }

    /** The device's network changed: the signalling reconnects if it must. */
    public void onNetworkChanged() {
        com.zalrebex.zangi.core.services.impl.SignalingService.INSTANCE.onNetworkChange();
    }

    /** No activity of the app is in the foreground. */
    public boolean isBackGroundMode() {
        return com.zalrebex.zangi.core.managers.SystemServiceManager.INSTANCE.isAppInBackground();
    }

    /** The activity in front, or null. */
    public android.app.Activity getMainActivity() {
        return screenService.getCurrentActivity();
    }

    public android.app.Activity getCurrentActivity() {
        return screenService.getCurrentActivity();
    }
}
