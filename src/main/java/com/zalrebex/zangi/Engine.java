package com.zalrebex.zangi;

import android.content.Intent;

import com.zalrebex.zangi.core.model.recent.RecentCallItem;
import com.zalrebex.zangi.core.notification.CallNotifier;
import com.zalrebex.zangi.core.service.MessagingServiceInterface;
import com.zalrebex.zangi.core.services.impl.CallAudioService;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;
import com.zalrebex.project.core.services.IZangiProfileService;
import com.zalrebex.project.core.services.ZangiMediaRoutingService;
import com.zalrebex.project.core.services.impl.ZangiMediaRoutingServiceImpl;
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl;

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

    public ConfigurationService getStorageService() {
        return getConfigurationService();
    }

    /** The audio of calls: ringing, tones and route. */
    public CallAudioService getAudioService() {
        return CallAudioService.getInstance();
    }

    /** The ringback while an outgoing call rings. */
    public CallAudioService getCallMediaService() {
        return CallAudioService.getInstance();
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
}
