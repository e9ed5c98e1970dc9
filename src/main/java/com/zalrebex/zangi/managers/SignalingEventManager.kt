/*
 * Receives signalling callbacks once startSignaling has registered it with SignalingService, and
 * turns them into engine, audio, screen and notification actions. Invite events are posted to the
 * main handler and return through InviteEventRunnable into handleInviteEvent, which resolves an
 * AVSession, sets up or tears down ringing, media, locks and the foreground notification, and
 * reports to screens as ZangiUIEventArgs on EventBus. Registration events go to
 * RegistrationEventRunnable and EventBus and are then handled in place: success may open the main
 * screen, and failure ends in a storage reset or a login-failed message. The foregroundStarted
 * flag makes notification starts and stops alternate.
 */
package com.zalrebex.zangi.managers

import android.content.Intent
import android.os.Build
import android.os.Handler
import android.view.WindowManager

import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.events.InviteEventArgs
import com.zalrebex.zangi.core.events.InviteEventType
import com.zalrebex.zangi.core.events.RegistrationEventArgs
import com.zalrebex.zangi.core.events.RegistrationEventType
import com.zalrebex.zangi.core.events.UIEventType
import com.zalrebex.zangi.core.events.ZangiNetworkChangeEventArgs
import com.zalrebex.zangi.core.events.ZangiUIEventArgs
import com.zalrebex.zangi.core.managers.DeviceManager
import com.zalrebex.zangi.core.managers.ISignalingManager
import com.zalrebex.zangi.core.managers.SystemServiceManager
import com.zalrebex.zangi.core.media.MediaType
import com.zalrebex.zangi.core.services.impl.ContactService
import com.zalrebex.zangi.core.signal.AVSession
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.services.impl.SignalingService
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.EventBus
import com.zalrebex.zangi.push.PushManager
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.project.screens.HomeActivity
import com.zalrebex.zangi.screens.register.RegistrationActivity
import com.zalrebex.zangi.services.call_service_forground.ForegroundService
import com.upcosystems.upco.R

/**
 * A Kotlin object, so one instance takes every callback and foregroundStarted is shared across all
 * calls and sessions.
 */
object SignalingEventManager : ISignalingManager {

    /**
     * The canonical class name, used as the log tag here and by LoginFailedRunnable.
     */
    internal val logTag = SignalingEventManager::class.java.canonicalName

    /** Starts the signalling login, with this manager receiving its events. */
    @JvmStatic
    fun startSignaling() {
        // The manager is set before start so that events raised while signalling starts already
        // reach this object.
        SignalingService.setSignalingManager(this)
        SignalingService.start()
    }
    /**
     * True from a startForegroundService call that did work until the next stopForegroundService.
     * While it is true, further starts are ignored, so a new notification id or text needs a stop
     * first.
     */
    private var foregroundStarted = false


    /**
     * Reached through ConnectionFailedRunnable on the main handler. The engine unregisters first,
     * then the toast and registration screen follow as a separate posted task.
     */
    internal fun notifyLoginFailed() {
        Engine.getInstance().unregister()
        // Handler() with no arguments binds to the calling thread's Looper, so this call needs a
        // thread that has one. Through ConnectionFailedRunnable that thread is the main thread.
        Handler().post(LoginFailedRunnable)
    }

    /**
     * Runs on REGISTRATION_OK from handleRegistrationEvent, before Engine.onRegistrationSucceeded.
     * It changes no screen while the app is in the background or when the main screen is already
     * visible.
     */
    private fun onLoginSuccess() {
        Logger.info(logTag, "!!!!!loginSuccess")

        if (SystemServiceManager.isAppInBackground()) {
            return
        }

        val screenService = Engine.getInstance().screenService

        if (!screenService.isMainScreenVisible()) {
            // The fromLogin flag goes into the shared screen bundle before openMainScreen, so it
            // is in place when the screen opens.
            Engine.getInstance().screenService.getBundle().putBoolean("com.upcosystems.upco.fromLogin", true)
            Engine.getInstance().screenService.openMainScreen(true)
        }
    }

    /**
     * Invite events are not handled on the calling thread: InviteEventRunnable runs
     * handleInviteEvent on the main handler and then updates the call notifier.
     */
    override fun actionInviteEvent(args: InviteEventArgs, reason: Int) {
        MainApplication.getMainHandler().post(InviteEventRunnable(args))
    }

    /**
     * A null argument only logs a warning; any non-null one triggers Engine.onNetworkChanged.
     */
    override fun actionNetworkChangeEventArgs(args: ZangiNetworkChangeEventArgs?) {
        if (args == null) {
            Logger.warn(logTag, "Invalid event args")

            return
        }

        Engine.getInstance().onNetworkChanged()
    }



    /**
     * Order of work: post the runnable for the messaging service, put the event on the bus, run
     * the screen handling in handleRegistrationEvent, and finally do the engine and push steps for
     * REGISTRATION_OK. A null argument skips all of these steps.
     */
    override fun actionRegistrationEvent(args: RegistrationEventArgs?) {
        if (args == null) {
            return
        }

        MainApplication.getMainHandler().post(RegistrationEventRunnable(args))
        EventBus.post(EventBus.EventType.REGISTRATION_EVENT, args)

        handleRegistrationEvent(args)

        // A null event type stops here, after the runnable, the bus post and
        // handleRegistrationEvent, which also ignores it.
        val eventType = args.getEventType() ?: return

        when (eventType) {
            RegistrationEventType.REGISTRATION_OK -> {
                Engine.getInstance().onRegistrationSucceeded()
                // While any call session is active, messaging registration and the push token send
                // are skipped for this event; onRegistrationSucceeded still runs.
                if(!AVSession.hasActiveSessions()) {
                    Engine.getInstance().getMessagingService()?.onRegistered()
                    PushManager.sendTokenIfLoggedIn()
                }

            }
            else -> {
                // No action needed for other registration events
            }
        }
    }

    /**
     * Nothing is built here: MissedCallRunnable does the count check, the contact lookup and the
     * notification on the main handler.
     */
    override fun missedPushNotify(number: String?, displayName: String?, details: String?, isConference: Boolean) {
        MainApplication.getMainHandler().post(MissedCallRunnable(isConference, number, displayName))
    }

    /**
     * Replaces any open call screen with a fresh CallingFragmentActivity that carries the
     * conference error type.
     */
    override fun openConferenceCallScreen(errorType: Int) {
        if (CallingFragmentActivity.getInstance() != null) {
            CallingFragmentActivity.getInstance().finish()
        }

        val intent = Intent(MainApplication.getMainContext(), CallingFragmentActivity::class.java)
        // NEW_TASK lets startActivity work from a context that is not an Activity, as Android
        // requires for such contexts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("conference_call_error_type", errorType)
        // The call screen action code is written to the shared bundle before the activity starts.
        Engine.getInstance().screenService.getBundle().putInt(AppConstants.callScreenAction, 4)
        MainApplication.getMainContext().startActivity(intent)
    }

    /**
     * Screen side of a registration event. It runs inside actionRegistrationEvent on the caller's
     * thread, after the event has been posted and put on the bus.
     */
    private fun handleRegistrationEvent(args: RegistrationEventArgs?) {
        val type = args?.getEventType() ?: return

        when (type) {
            // Connection failures go to handleConnectionFailed, which may show the home screen or
            // the registration screen.
            RegistrationEventType.CONNECTION_NOK -> {
                handleConnectionFailed()
            }
            RegistrationEventType.REGISTRATION_NOK -> {
                Logger.info("AVO_REG", "!!!!!!!!!!!! firstLogin ===================== " + FirstLoginState.isFirstLogin())
                // FirstLoginState picks one of two paths. When this is not the first login, stored
                // state is reset and InvalidCredentialsRunnable follows. On first login,
                // ConnectionFailedRunnable runs and leads through notifyLoginFailed to
                // LoginFailedRunnable.
                if (!FirstLoginState.isFirstLogin()) {
                    // The last username and phone id are read before clear() wipes storage and are
                    // written back right after. Moving these reads below the clear would lose both
                    // values.
                    val lastIdentityUsername = PhoneUtils.getUsername("")

                    val phoneUdid = Engine.getInstance().getStorageService().getString("PHONE_UDID.com.beint.zangi.core.c.b", null)
                    Engine.getInstance().getStorageService().clear()
                    Engine.getInstance().getStorageService().putString("LAST_IDENTITY_USERNAME.com.beint.zangi.core.c.b", lastIdentityUsername, true)
                    Engine.getInstance().getStorageService().putString("PHONE_UDID.com.beint.zangi.core.c.b", phoneUdid, true)
                    Engine.getInstance().unregister()
                    ContactService.getInstance().stop()
                    Engine.getInstance().getStorageService().putBoolean("GETTING_STARTED_IS_ENDED", true, true)
                    // With the flag now true, another REGISTRATION_NOK while it is still set goes
                    // to ConnectionFailedRunnable instead of wiping storage again.
                    FirstLoginState.setFirstLogin(true)
                    Engine.getInstance().screenService.openMainScreen(false)
                    Logger.debug("MAIN", "!!!!!!!!!!!! REGISTRATION NOT OK")

                    // The toast and registration screen are posted to the main handler, so they
                    // run after openMainScreen(false) has been issued.
                    MainApplication.getMainHandler().post(InvalidCredentialsRunnable)
                } else {
                    MainApplication.getMainHandler().post(ConnectionFailedRunnable)
                }
            }
            // Successful registration also reaches onLoginSuccess here, before
            // actionRegistrationEvent calls Engine.onRegistrationSucceeded.
            RegistrationEventType.REGISTRATION_OK -> onLoginSuccess()
            else -> {
                // Do nothing
            }
        }
    }

    /**
     * Decides where the user lands after a lost connection, and changes nothing when the app is in
     * the background or a HomeActivity instance exists.
     */
    private fun handleConnectionFailed() {
        Logger.error(logTag, "Connection failed!!!!!" + HomeActivity.getInstance())

        // A non-null HomeActivity instance is enough to skip all screen changes, whatever the
        // registration state is.
        if (SystemServiceManager.isAppInBackground() || HomeActivity.getInstance() != null) {
            return
        }

        // Registered users go to the home screen only once isPassedAllRegistrationPages is stored
        // as true; otherwise only the debug line runs. Unregistered users always return to user id
        // entry.
        if (FirstLoginState.isRegistered()) {
            if (Engine.getInstance().getStorageService().getBoolean("isPassedAllRegistrationPages", false)) {
                Engine.getInstance().screenService.showHomeScreen()
            }
            Logger.debug(logTag, "SHOW HOME CONNECTION FAILED!!!!!")
        } else {
            Engine.getInstance().screenService.showRegistrationScreen(RegistrationActivity.StackEnum.ENTER_USER_ID)
        }
    }

    /**
     * Turns one invite event into audio, session, power-lock, foreground-notification and UI
     * actions. Reached through actionInviteEvent, it runs on the main handler and is followed by
     * the call notifier update. A null argument only logs.
     */
    fun handleInviteEvent(args: InviteEventArgs?) {
        if (args == null) {
            Logger.warn(logTag, "!!!!!Invalid event args")
            return
        }

        Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent AV Session iD = " + args.getSessionId())

        var session = AVSession.getSessionById(args.getSessionId())

        // Fall back to the current or pending session when the event's id is unknown
        if (session == null && AVSession.pendingSessionId != null) {
            // Example: event id B is unknown, the current id is A and the pending id is C. A is
            // tried because A differs from B; if A is also unknown, C is tried because C differs
            // from B. With no pending id the fallback is skipped entirely, even when a current id
            // exists.
            if (AVSession.currentSessionId != args.getSessionId()) {
                session = AVSession.getSessionById(AVSession.currentSessionId)
            }
            if (session == null && AVSession.pendingSessionId != args.getSessionId()) {
                session = AVSession.getSessionById(AVSession.pendingSessionId)
            }
        }

        // When no session resolves, ringing, call media, the hold sound, the power lock and the
        // foreground notification are all torn down and a drop sound plays, whatever the event
        // type was. Nothing is broadcast to the UI.
        if (session == null) {
            Logger.info(logTag, "PING-PONG ERRORRRRRR !!!! OnRtmpEvent handleInviteEvent SESSION IS NULL")
            Engine.getInstance().getAudioService().stopIncomingRinging()
            Engine.getInstance().getAudioService().stopOutgoingRinging()
            Engine.getInstance().getCallMediaService().stop()
            Engine.getInstance().getAudioService().playSound(R.raw.call_drop)
            // VIDEO_ON is the one event type that keeps the audio mode untouched on this path.
            if (args.getEventType() != InviteEventType.VIDEO_ON) {
                Engine.getInstance().getAudioService().resetAudioMode()
            }
            Engine.getInstance().getAudioService().stopHoldSound()
            Engine.getInstance().getAudioService().onCallEnded()
            SystemServiceManager.releasePowerLock()
            stopForegroundService()
            return
        }

        Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent Session" + session)
        val mediaType = args.getMediaType()
        val statusDescription = args.getDescription()
        Logger.info(logTag, "!!!!!Native invite: " + args.getEventType())

        // A null event type returns here, after logging, with the session left open.
        when (args.getEventType() ?: return) {
            InviteEventType.REMOTE_HOLD -> {
                Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent REMOTE_HOLD Session iD = " + session.getId())
                // The hold tone starts only when this side has not also held the call; either way
                // the UI gets REMOTE_HOLD.
                val isMutedByMe = session.isLocalHeld()
                if (!isMutedByMe) {
                    Engine.getInstance().getAudioService().setHoldSound(R.raw.hold)
                    Engine.getInstance().getAudioService().startHoldSound()
                }
                broadcastUIEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.REMOTE_HOLD, session.getRemoteNumber(), statusDescription, session.isSecured()))
            }
            InviteEventType.REMOTE_RESUME -> {
                Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent REMOTE_RESUME Session iD = " + session.getId())
                // A remote resume always silences the hold tone, even if this side still holds the
                // call.
                Engine.getInstance().getAudioService().stopHoldSound()
                broadcastUIEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.REMOTE_RESUME, session.getRemoteNumber(), statusDescription, session.isSecured()))
            }
            InviteEventType.LOCAL_HOLD_OK -> {
                Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent LOCAL_HOLD_OK Session iD = " + session.getId())
                Engine.getInstance().getAudioService().stopHoldSound()
                broadcastUIEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.LOCAL_HOLD_OK, session.getRemoteNumber(), statusDescription, session.isSecured()))
            }
            InviteEventType.LOCAL_RESUME_OK -> {
                Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent LOCAL_RESUME_OK Session iD = " + session.getId())
                // After our own resume, the hold tone starts again if the remote side still holds
                // the call.
                val isMutedByUs = session.isRemoteHeld()
                if (isMutedByUs) {
                    Engine.getInstance().getAudioService().setHoldSound(R.raw.hold)
                    Engine.getInstance().getAudioService().startHoldSound()
                }

                broadcastUIEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.LOCAL_RESUME_OK, session.getRemoteNumber(), statusDescription, session.isSecured()))
            }
            // Answering closed: the session is released and the call torn down, but unlike FAILED,
            // incoming ringing is not stopped here. The UI event differs by call direction,
            // outgoing or incoming.
            InviteEventType.CLOSE_ANSWERING -> {
                Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent CLOSE_ANSWERING Session iD = " + session.getId())
                AVSession.closeAndReleaseSession(session)

                Engine.getInstance().getAudioService().stopOutgoingRinging()
                Engine.getInstance().getCallMediaService().stop()
                Engine.getInstance().getAudioService().playSound(R.raw.call_drop)
                Engine.getInstance().getAudioService().resetAudioMode()
                Engine.getInstance().getAudioService().stopHoldSound()
                Engine.getInstance().getAudioService().onCallEnded()

                SystemServiceManager.releasePowerLock()
                stopForegroundService()

                if (session.isOutgoing()) {
                    broadcastUIEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.CLOSE_ANSWERING_OUTGOING, session.getRemoteNumber(), statusDescription, session.isSecured()))
                } else {
                    broadcastUIEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.CLOSE_ANSWERING_INCOMING, session.getRemoteNumber(), statusDescription, session.isSecured()))
                }
            }
            // Same teardown as CLOSE_ANSWERING, with one UI event for both directions.
            InviteEventType.CLOSE_CALL_RESULT -> {
                Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent CLOSE_CALL_RESULT Session iD = " + session.getId())
                AVSession.closeAndReleaseSession(session)

                Engine.getInstance().getAudioService().stopOutgoingRinging()
                Engine.getInstance().getCallMediaService().stop()
                Engine.getInstance().getAudioService().playSound(R.raw.call_drop)
                Engine.getInstance().getAudioService().resetAudioMode()
                Engine.getInstance().getAudioService().stopHoldSound()
                Engine.getInstance().getAudioService().onCallEnded()

                SystemServiceManager.releasePowerLock()
                stopForegroundService()
                broadcastUIEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.CLOSE_CALL_RESULT, session.getRemoteNumber(), statusDescription, session.isSecured()))
            }
            // Full teardown: the session is released, both ringtones and call media stop, the drop
            // sound plays, audio mode resets, and the power lock and foreground notification are
            // released.
            InviteEventType.FAILED -> {
                Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent FAILED Session iD = " + session.getId())
                AVSession.closeAndReleaseSession(session)

                Engine.getInstance().getAudioService().stopIncomingRinging()
                Engine.getInstance().getAudioService().stopOutgoingRinging()
                Engine.getInstance().getCallMediaService().stop()
                Engine.getInstance().getAudioService().playSound(R.raw.call_drop)
                Engine.getInstance().getAudioService().resetAudioMode()
                Engine.getInstance().getAudioService().stopHoldSound()
                Engine.getInstance().getAudioService().onCallEnded()

                SystemServiceManager.releasePowerLock()
                stopForegroundService()
                broadcastUIEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.FAILED, session.getRemoteNumber(), statusDescription, session.isSecured()))
            }
            // NO_AUDIO ends the call with the same teardown as FAILED.
            InviteEventType.NO_AUDIO -> {
                Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent NO_AUDIO Session iD = " + session.getId())
                AVSession.closeAndReleaseSession(session)

                Engine.getInstance().getAudioService().stopIncomingRinging()
                Engine.getInstance().getAudioService().stopOutgoingRinging()
                Engine.getInstance().getCallMediaService().stop()
                Engine.getInstance().getAudioService().playSound(R.raw.call_drop)
                Engine.getInstance().getAudioService().resetAudioMode()
                Engine.getInstance().getAudioService().stopHoldSound()
                Engine.getInstance().getAudioService().onCallEnded()

                SystemServiceManager.releasePowerLock()
                stopForegroundService()
                broadcastUIEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.NO_AUDIO, session.getRemoteNumber(), statusDescription, session.isSecured()))
            }
            // Stops incoming ringing and call media but keeps the session and power lock; only the
            // UI is told.
            InviteEventType.AUDIO -> {
                Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent AUDIO Session iD = " + session.getId())

                Engine.getInstance().getAudioService().stopIncomingRinging()
                Engine.getInstance().getCallMediaService().stop()
                broadcastUIEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.AUDIO, session.getRemoteNumber(), statusDescription, session.isSecured()))
            }
            // Forwarded to the UI only; the session and audio stay unchanged.
            InviteEventType.RESULT_CALL -> {
                Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent RESULT_CALL Session iD = " + session.getId())
                broadcastUIEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.RESULT_CALL, session.getRemoteNumber(), statusDescription, session.isSecured()))
            }
            // The session is always released. The busy tone and media stop apply only to audio or
            // video media, while the power lock and foreground notification are released in every
            // case.
            InviteEventType.BUSY -> {
                Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent BUSY Session iD = " + session.getId())
                AVSession.closeAndReleaseSession(session)

                if (MediaType.isAudioOrVideo(mediaType)) {
                    Engine.getInstance().getCallMediaService().stop()
                    Engine.getInstance().getAudioService().stopOutgoingRinging()
                    Engine.getInstance().getAudioService().playBusyTone()
                }

                SystemServiceManager.releasePowerLock()
                stopForegroundService()
                broadcastUIEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.BUSY, session.getRemoteNumber(), statusDescription, session.isSecured()))
            }
            // Engine.handleNoCredit runs before the session is released. Ringing is not stopped in
            // this branch; the rest matches the FAILED teardown.
            InviteEventType.NOCREDIT -> {
                Engine.getInstance().handleNoCredit()
                Engine.getInstance().getCallMediaService().stop()
                AVSession.closeAndReleaseSession(session)

                Engine.getInstance().getAudioService().playSound(R.raw.call_drop)
                Engine.getInstance().getAudioService().resetAudioMode()
                Engine.getInstance().getAudioService().stopHoldSound()
                Engine.getInstance().getAudioService().onCallEnded()

                SystemServiceManager.releasePowerLock()
                stopForegroundService()
                broadcastUIEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.NOCREDIT, session.getRemoteNumber(), statusDescription, session.isSecured()))
            }
            // Teardown and clearing the keyguard flag apply only to audio or video media. The UI
            // event is sent for every media type, and for other media the session stays open.
            // NOT_FOUND and UNAVAILABLE follow the same pattern.
            InviteEventType.REQUEST_TIME_OUT -> {
                Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent REQUEST_TIME_OUT Session iD = " + session.getId())
                if (MediaType.isAudioOrVideo(mediaType)) {
                    AVSession.closeAndReleaseSession(session)
                    Engine.getInstance().getCallMediaService().stop()
                    Engine.getInstance().getAudioService().stopOutgoingRinging()
                    Engine.getInstance().getAudioService().stopHoldSound()
                    Engine.getInstance().getAudioService().playSound(R.raw.call_drop)
                    Engine.getInstance().getAudioService().resetAudioMode()
                    Engine.getInstance().getAudioService().onCallEnded()

                    // FLAG_DISMISS_KEYGUARD is cleared on the main activity's window, when that
                    // activity exists, so the window no longer dismisses the keyguard.
                    if (Engine.getInstance().mainActivity != null) {
                        Engine.getInstance().mainActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
                    }

                    SystemServiceManager.releasePowerLock()
                    stopForegroundService()
                }
                broadcastUIEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.REQUEST_TIME_OUT, session.getRemoteNumber(), statusDescription, session.isSecured()))
            }
            // Handled the same way as REQUEST_TIME_OUT, with a NOT_FOUND UI event.
            InviteEventType.NOT_FOUND -> {
                Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent NOT_FOUND Session iD = " + session.getId())
                if (MediaType.isAudioOrVideo(mediaType)) {
                    AVSession.closeAndReleaseSession(session)
                    Engine.getInstance().getCallMediaService().stop()
                    Engine.getInstance().getAudioService().stopOutgoingRinging()
                    Engine.getInstance().getAudioService().stopHoldSound()
                    Engine.getInstance().getAudioService().playSound(R.raw.call_drop)
                    Engine.getInstance().getAudioService().resetAudioMode()
                    Engine.getInstance().getAudioService().onCallEnded()

                    if (Engine.getInstance().mainActivity != null) {
                        Engine.getInstance().mainActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
                    }

                    SystemServiceManager.releasePowerLock()
                    stopForegroundService()
                }
                broadcastUIEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.NOT_FOUND, session.getRemoteNumber(), statusDescription, session.isSecured()))
            }
            // Handled the same way as REQUEST_TIME_OUT, with an UNAVAILABLE UI event.
            InviteEventType.UNAVAILABLE -> {
                Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent UNAVAILABLE Session iD = " + session.getId())
                if (MediaType.isAudioOrVideo(mediaType)) {
                    AVSession.closeAndReleaseSession(session)
                    Engine.getInstance().getCallMediaService().stop()
                    Engine.getInstance().getAudioService().stopOutgoingRinging()
                    Engine.getInstance().getAudioService().stopHoldSound()
                    Engine.getInstance().getAudioService().playSound(R.raw.call_drop)
                    Engine.getInstance().getAudioService().resetAudioMode()
                    Engine.getInstance().getAudioService().onCallEnded()


                    if (Engine.getInstance().mainActivity != null) {
                        Engine.getInstance().mainActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
                    }

                    SystemServiceManager.releasePowerLock()
                    stopForegroundService()
                }
                broadcastUIEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.UNAVAILABLE, session.getRemoteNumber(), statusDescription, session.isSecured()))
            }
            // For an incoming audio or video call, the session becomes current, the call screen
            // opens and the UI is told. A timed wake lock, the foreground notification and a
            // restarted ringtone follow. Other media types do nothing, and no UI event is sent.
            InviteEventType.INCOMING -> {
                Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent INCOMING Session iD = " + session.getId())
                if (MediaType.isAudioOrVideo(mediaType)) {
                    Logger.info(logTag, "Native Incoming !!!!!!!!!!$session")

                    // currentSessionId is set before the screen opens. handleInviteEvent's
                    // fallback reads it later when an event's id is unknown.
                    AVSession.currentSessionId = args.getSessionId()

                    Engine.getInstance().screenService.getBundle().putInt(AppConstants.callScreenAction, 0)
                    Engine.getInstance().screenService.showCallScreen()

                    broadcastUIEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.INCOMING, session.getRemoteNumber(), statusDescription, session.isSecured()))

                    // Devices where DeviceManager.isXiaomi, isHuawei or isAsus holds get a full
                    // wake lock; the others get a power lock. Both calls pass 5000.
                    val isSpecialLockMode = DeviceManager.isXiaomi() || DeviceManager.isHuawei() || DeviceManager.isAsus()

                    if (isSpecialLockMode) {
                        SystemServiceManager.acquireFullWakeLock(5000)
                    } else {
                        SystemServiceManager.acquirePowerLock(5000)
                    }

                    val notoficationText = if (session.isVideoCall()) {
                        MainApplication.getMainContext().getString(R.string.string_video_call_incoming)
                    } else {
                        MainApplication.getMainContext().getString(R.string.string_call_incoming)
                    }
                    // Does nothing if a foreground notification is already up, because
                    // foregroundStarted is still true.
                    startForegroundService(19833892, R.drawable.join_icon_notification, notoficationText)

                    // Ringing is stopped before the prepare, setRingtone and start calls, so a
                    // repeated INCOMING restarts the ringtone.
                    Engine.getInstance().getAudioService().stopIncomingRinging()
                    Engine.getInstance().getAudioService().prepareIncomingRinging()
                    Engine.getInstance().getAudioService().setRingtone(R.raw.rington)
                    Engine.getInstance().getAudioService().startIncomingRinging()
                }
            }
            // For an outgoing or in-progress audio or video call that is not reconnecting, call
            // media starts and acquirePowerLock is called with no argument. The outgoing
            // foreground notification and the UI event follow. A reconnecting session or another
            // media type skips everything, including the UI event.
            InviteEventType.INPROGRESS, InviteEventType.OUTGOING -> {
                Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent OUTGOING Session iD = " + session.getId())
                if (MediaType.isAudioOrVideo(mediaType) && !session.isReconnecting()) {
                    Engine.getInstance().getAudioService().stopIncomingRinging()
                    Engine.getInstance().getAudioService().prepareOutgoingCall()

                    Engine.getInstance().getCallMediaService().start()
                    SystemServiceManager.acquirePowerLock()

                    val notoficationText = MainApplication.getMainContext().getString(R.string.string_call_outgoing)
                    startForegroundService(19833892, R.drawable.join_icon_notification, notoficationText ?: "")

                    Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent OUTGOING broadcastUIEvent Session iD = " + session.getId())
                    broadcastUIEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.OUTGOING, session.getRemoteNumber(), statusDescription, session.isSecured()))
                }
            }
            InviteEventType.INFO -> {
                Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent INFO Session iD = " + session.getId())
                broadcastUIEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.INFO, session.getRemoteNumber(), statusDescription, session.isSecured()))
            }
            // Two timestamps are logged back to back; the only action is the UI event.
            InviteEventType.RINGING -> {
                Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent RINGING Session iD = " + session.getId())
                Logger.info(logTag, "!!!!!Ringing start " + System.currentTimeMillis())
                Logger.info(logTag, "!!!!!Ringing stop" + System.currentTimeMillis())
                broadcastUIEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.RINGING, session.getRemoteNumber(), statusDescription, session.isSecured()))
            }
            // Conference and group calls stop outgoing ringing; other calls stop call media, which
            // the OUTGOING branch started.
            InviteEventType.CONNECTED -> {
                if (session.isConferenceCall() || session.isGroupCall()) {
                    Engine.getInstance().getAudioService().stopOutgoingRinging()
                } else {
                    Engine.getInstance().getCallMediaService().stop()
                }

                broadcastUIEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.CONNECTED, session.getRemoteNumber(), statusDescription, session.isSecured()))

                // The stop must come before the start. While foregroundStarted is true,
                // startForegroundService does nothing, so without the stop the notification from
                // INCOMING or OUTGOING would stay in place of the in-call one with its own id.
                if (MediaType.isAudioOrVideo(mediaType)) {
                    stopForegroundService()

                    val notoficationText = MainApplication.getMainContext().getString(R.string.string_incall)
                    startForegroundService(19833898, R.drawable.join_icon_notification, notoficationText)
                }
            }
            // EARLY_MEDIA only swaps in the in-call notification, using the same stop-then-start;
            // no UI event is sent.
            InviteEventType.EARLY_MEDIA -> {
                if (MediaType.isAudioOrVideo(mediaType)) {
                    stopForegroundService()

                    val notoficationText = MainApplication.getMainContext().getString(R.string.string_incall)
                    startForegroundService(19833898, R.drawable.join_icon_notification, notoficationText ?: "")
                }
            }
            // Looks the session up again by the event's exact id, so a session found only through
            // the fallback never produces MEDIA_UPDATED. A locally held call is skipped too.
            InviteEventType.MEDIA_UPDATED -> {
                val callSession = AVSession.getSessionById(args.getSessionId())
                if (callSession != null) {
                    Logger.info(logTag, "MEDIA_UPDATED !!!!!!!!!!$callSession")
                    Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent MEDIA_UPDATED Session iD = " + session.getId())
                    if (!callSession.isLocalHeld()) {
                        Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent MEDIA_UPDATED NOT LOCAL HELD Session iD = " + session.getId())
                        broadcastUIEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.MEDIA_UPDATED, session.getRemoteNumber(), statusDescription, session.isSecured()))
                    }
                }
            }
            // Normal hang-up with full teardown. The hang-up sound and the audio-mode reset happen
            // only when the session's end sound is not muted, while onCallEnded and the lock and
            // notification release run either way.
            InviteEventType.TERMWAIT, InviteEventType.TERMINATED -> {
                Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent TERMINATED Session iD = " + session.getId())
                AVSession.closeAndReleaseSession(session)

                Engine.getInstance().getAudioService().stopIncomingRinging()
                Engine.getInstance().getAudioService().stopOutgoingRinging()
                Engine.getInstance().getCallMediaService().stop()
                Engine.getInstance().getAudioService().stopHoldSound()

                if (!session.isEndSoundMuted()) {
                    Engine.getInstance().getAudioService().playSound(R.raw.hang_up)
                    Engine.getInstance().getAudioService().resetAudioMode()
                }

                Engine.getInstance().getAudioService().onCallEnded()

                SystemServiceManager.releasePowerLock()
                stopForegroundService()
                broadcastUIEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.TERMINATED, session.getRemoteNumber(), statusDescription, session.isSecured()))
            }
            // Same as TERMINATED, but plays the drop sound instead of the hang-up sound.
            InviteEventType.INCOMPLETEADDRESS -> {
                Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent INCOMPLETEADDRESS Session iD = " + session.getId())
                AVSession.closeAndReleaseSession(session)

                Engine.getInstance().getAudioService().stopIncomingRinging()
                Engine.getInstance().getAudioService().stopOutgoingRinging()
                Engine.getInstance().getCallMediaService().stop()
                Engine.getInstance().getAudioService().stopHoldSound()

                if (!session.isEndSoundMuted()) {
                    Engine.getInstance().getAudioService().playSound(R.raw.call_drop)
                    Engine.getInstance().getAudioService().resetAudioMode()
                }

                Engine.getInstance().getAudioService().onCallEnded()

                SystemServiceManager.releasePowerLock()
                stopForegroundService()
                broadcastUIEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.INCOMPLETEADDRESS, session.getRemoteNumber(), statusDescription, session.isSecured()))
            }
            InviteEventType.POOR_CONNECTION -> {
                // Prefers the session under the event's exact id and falls back to the resolved
                // one. The report is dropped while that session is held locally.
                val callSession = AVSession.getSessionById(args.getSessionId()) ?: session

                val isMutedByMe = callSession.isLocalHeld()

                if (!isMutedByMe) {
                    broadcastUIEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.POOR_CONNECTION, session.getRemoteNumber(), statusDescription, session.isSecured()))
                }
            }
            InviteEventType.VIDEO_ON -> {
                Logger.info(logTag, "PING-PONG OnRtmpEvent handleInviteEvent VIDEO_ON = " + args.getDescription())
                // Only a description equal to "3" sets silent; any other value, including null,
                // clears it. The UI event is sent either way.
                val isVideoOnly = args.getDescription() == "3"
                session.setSilent(isVideoOnly)

                broadcastUIEvent(ZangiUIEventArgs(args.getSessionId(), UIEventType.VIDEO_ON, session.getRemoteNumber(), statusDescription, session.isSecured()))
            }
            else -> {
                // Do nothing
            }
        }
    }

    /**
     * Every UI-facing call state goes out here: the args travel as an Intent extra under
     * ZangiUIEventArgs.EXTRA on the ACTION_UI_EVENT bus channel.
     */
    private fun broadcastUIEvent(args: ZangiUIEventArgs) {
        val intent = Intent()
        intent.putExtra(ZangiUIEventArgs.EXTRA, args)
        EventBus.post(EventBus.EventType.ACTION_UI_EVENT, intent)
    }

    /**
     * Starts the call notification at most once until stopForegroundService clears
     * foregroundStarted. The flag is set before the platform call, so a start that then throws
     * still blocks later starts.
     */
    fun startForegroundService(id: Int, drawableId: Int, notoficationText: String) {
        if (!foregroundStarted) {
            Logger.info(logTag, "startOnForegroundService OK")
            foregroundStarted = true

            // Where DeviceManager.isXiaomi holds, the engine shows the notification directly.
            // Other devices start ForegroundService with the STARTFOREGROUND_ACTION action and
            // pass the id, drawable and text as extras.
            if (DeviceManager.isXiaomi()) {

                Engine.getInstance().startForegroundNotification(id, drawableId, notoficationText)
            } else {

                val intent = Intent(MainApplication.getMainContext(), ForegroundService::class.java)
                intent.action = "STARTFOREGROUND_ACTION"
                intent.putExtra("STOPFOREGROUND_NOTIFICATION_ID", id)
                intent.putExtra("STOPFOREGROUND_DRAWABLE_ID", drawableId)
                intent.putExtra("STOPFOREGROUND_NOTIFICATION_TEXT", notoficationText)
                MainApplication.getMainContext().startService(intent)
            }
        }
    }

    /**
     * Acts only if a start is on record: it clears foregroundStarted and removes the engine's
     * foreground notification. Repeated calls do nothing.
     */
    fun stopForegroundService() {
        if (foregroundStarted) {
            Logger.info(logTag, "stopOnForegroundService OK")
            foregroundStarted = false
            Engine.getInstance().stopForegroundNotification()

            // The CALL_FORGROUND_NOTIFICATION event goes out when no call sessions remain, and on
            // Android 10 (Q) or later regardless of sessions.
            if(!AVSession.hasActiveSessions() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                EventBus.post(EventBus.EventType.CALL_FORGROUND_NOTIFICATION, null)
            }
        }
    }

}
