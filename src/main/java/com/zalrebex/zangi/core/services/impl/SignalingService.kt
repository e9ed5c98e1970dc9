/*
 * Connects the native RTMP signalling layer to the app's call sessions, login state, recent-call
 * records and the registered ISignalingManager listener. Initialising the object registers an
 * RtmpEventHandler with ZangiWrapper, so every native event enters through onRtmpEvent, which
 * switches on the event type under AVSession.signallingMonitor and looks up the AVSession by call
 * id. Call-ending events converge on closeCall, while missed and incoming calls build sessions
 * through AVSession.createIncomingSession and store recents through persistRecent. start() and
 * stop() switch registration on and off through RegistrationService. A listener must be set with
 * setSignalingManager or addListener before start() or any event, because every notify helper
 * dereferences it with !!.
 */
package com.zalrebex.zangi.core.services.impl

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.telephony.TelephonyManager
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.FileWorker.FileTransferManager
import com.zalrebex.zangi.core.RtmpEvent
import com.zalrebex.zangi.core.RtmpEventType
import com.zalrebex.zangi.core.api.NotificationHelper
import com.zalrebex.zangi.core.dataaccess.dao.ContactNumberFactory
import com.zalrebex.zangi.core.Signaling.SignalingSettingModel
import com.zalrebex.zangi.core.endtoend.services.CryptManager
import com.zalrebex.zangi.core.events.InviteEventArgs
import com.zalrebex.zangi.core.events.InviteEventType
import com.zalrebex.zangi.core.events.RegistrationEventArgs
import com.zalrebex.zangi.core.events.RegistrationEventType
import com.zalrebex.zangi.core.managers.ConferenceManager
import com.zalrebex.zangi.core.managers.ContactsManagerChanges
import com.zalrebex.zangi.core.managers.ISignalingManager
import com.zalrebex.zangi.core.managers.PremiumManager
import com.zalrebex.zangi.core.managers.RequestServiceNativeController
import com.zalrebex.zangi.core.managers.RoomManager
import com.zalrebex.zangi.core.model.recent.RecentEntry
import com.zalrebex.zangi.core.model.recent.RecentType
import com.zalrebex.zangi.core.services.SignalingController
import com.zalrebex.zangi.core.signal.AVSession
import com.zalrebex.zangi.core.signal.AVSession2
import com.zalrebex.zangi.core.signal.ConnectionStateHolder.ConnectionState
import com.zalrebex.zangi.core.utils.AnalyticsTracker
import com.zalrebex.zangi.core.utils.EventBus
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NetUtils
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.CoreUtils
import com.zalrebex.zangi.core.utils.SessionPredicate
import com.zalrebex.zangi.core.wrapper.CallWrapper
import com.zalrebex.zangi.core.wrapper.RtmpCallback
import com.zalrebex.zangi.core.wrapper.RtmpMediaType
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import com.google.gson.Gson
import java.util.concurrent.LinkedBlockingQueue
import java.util.Date
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

@SuppressLint("StaticFieldLeak")
object SignalingService : BaseService(), SignalingController {

    private val TAG = SignalingService::class.java.simpleName

    /**
     * Private monitor that closeCall in the nested handler takes while it marks a session
     * terminated and writes its recent; it is separate from AVSession.signallingMonitor.
     */
    private val lock = Any()

    /**
     * Main-looper handler created by start() and dropped by stop(); a null value is how start()
     * knows it must create a new one.
     */
    private var handler: Handler? = null

    /**
     * Lifecycle flags read and set under AVSession.signallingMonitor in start() and stop(); a
     * repeated start() or stop() call returns true at once instead of running again.
     */
    private var running: Boolean = false
    private var starting: Boolean = false
    private var stopping: Boolean = false
    /**
     * Start of the current 7000 ms check phase, in wall-clock milliseconds; start() resets it and
     * updateLastCheckTime may move it.
     */
    private var lastCheckTimeMillis = System.currentTimeMillis()

    /**
     * Receiver of every invite and registration event this object raises; null until
     * setSignalingManager is called.
     */
    private var signalingManager: ISignalingManager? = null

    /**
     * Runs once, when the object is first touched, so native events are routed here even before
     * start() is called.
     */
    init {
        ZangiWrapper.setRtmpCallBack(RtmpEventHandler(SignalingService))
    }


    override val manager: ISignalingManager?
        get() = signalingManager

    /**
     * Time left in the check phase plus a 5000 ms margin, e.g. 3000 ms left gives 8000, and an
     * expired phase gives 1 + 5000 = 5001.
     */
    override val checkTimeout: Long
        get() = remainingPhaseDuration + 5000


    /**
     * Milliseconds left in the 7000 ms window that began at lastCheckTimeMillis, clamped so
     * callers never get zero, a negative value or more than the window.
     */
    override val remainingPhaseDuration: Long
        get() {
            // Example: a phase started at 10000 and read at 12500 gives 10000 + 7000 − 12500 =
            // 4500.
            val actualDuration = lastCheckTimeMillis + 7000 - Date().time
            Logger.i(TAG, "CHECK_PHASE actualDuration = $actualDuration")
            // Both a past window (e.g. −300) and a value above 7000, which appears if the wall
            // clock was set back, collapse to 1 ms.
            return if (1 > actualDuration || 7000 < actualDuration) {
                1
            } else actualDuration
        }

    /**
     * Binds the handler to the main looper, so handleMessage always runs on the UI thread no
     * matter which thread calls start().
     */
    private fun initHandler() {
        handler = RegistrationHandler(Looper.getMainLooper())
    }

    override fun isBackgroundMode() = RegistrationService.isConnected

    /** The signalling link is up and the login passed. */
    fun isConnected() = RegistrationService.isConnected

    /**
     * Reads the same RegistrationService flag as isConnected and isReady, so all three always
     * agree.
     */
    fun isRegistered() = RegistrationService.isConnected

    /** A push came: the link is checked and comes back if it dropped. */
    fun sendPing() = onWakeFromPush()

    /**
     * Alias of setSignalingManager; it replaces any earlier listener instead of adding a second
     * one.
     */
    fun addListener(mng: ISignalingManager) = setSignalingManager(mng)

    /**
     * Resends the current background flag to the native layer through setAppState; onRtmpEvent
     * calls this after each successful registration.
     */
    fun refreshConnection() {
        setAppState(RegistrationService.isInBackground)
    }

    /**
     * Only forwards to RegistrationService, which decides whether the link must be rebuilt for the
     * new network.
     */
    fun onNetworkChange() {
        Logger.i(TAG, "networkChange()")
        RegistrationService.onNetworkChanged()
    }

    /**
     * Delegates to RegistrationService, which owns reconnecting after a push wake-up.
     */
    override fun onWakeFromPush() {
        Logger.i(TAG, "wakeFromPush()")
        RegistrationService.onPushWakeUp()
    }


    /**
     * Submitted to the shared application executor so the native call inside AppStateSetter never
     * runs on the caller's thread; the value is dropped if the native link is down when the task
     * runs.
     */
    override fun setAppState(appState: Boolean) {
        MainApplication.getExecutor().submit(AppStateSetter(appState))
    }

    /**
     * On return to the foreground, contacts are synced and the storage-permission flag is reset;
     * the RegistrationService update and the BACKGROUND_MODE_CHANGED post happen in both
     * directions.
     */
    override fun onBackgroundModeChanged(isInBackground: Boolean) {
        if (!isInBackground) {
            // Check for contact changed list
            ContactsManagerChanges.needCheckContactChanged
            // Sync is started before RegistrationService learns the new mode.
            ContactSyncManager.checkAndSync()
        }
        RegistrationService.setInBackground(isInBackground)
        // Subscribers receive the new flag as the event payload: true means the app went to the
        // background.
        EventBus.dispatcher.post(EventBus.EventType.BACKGROUND_MODE_CHANGED, isInBackground)
        if (!isInBackground) {
            CryptManager.ressetIsStoragePermission()
        }
    }

    /**
     * Restarts the check phase only when isBackgroundMode(), which here reads
     * RegistrationService.isConnected, is false and the caller also reports the foreground; in
     * every other case the old start time stays.
     */
    override fun updateLastCheckTime(isInBackground: Boolean) {
        if (!isBackgroundMode() && !isInBackground) {
            lastCheckTimeMillis = System.currentTimeMillis()
            Logger.i(TAG, "CHECK_PHASE setBackgroundMode lastCheckTimeMillis = $lastCheckTimeMillis")
        }
    }

    /**
     * True during the 7000 ms after lastCheckTimeMillis, e.g. 6999 ms after it and false at
     * exactly 7000 ms.
     */
    override fun isCheckPhaseActive(): Boolean {
        return Date().time - lastCheckTimeMillis < 7000
    }

    /**
     * Always returns true, whether it starts registration or finds it already running or starting.
     */
    override fun start(): Boolean {
        Logger.i(TAG, "start()")
        // Only the check and set of the flags are synchronised; the rest runs unlocked, and
        // `starting` keeps a second caller out meanwhile.
        synchronized(AVSession.signallingMonitor) {
            if (running || starting) {
                return true
            }
            // Marked before the lock is released so a concurrent start() sees the work in progress
            // and returns.
            starting = true
        }
        Logger.i(TAG, "starting...")

        // Listeners hear that login is in progress before the registration thread starts; this
        // throws if no signalingManager is set yet.
        notifyRegistrationEvent(RegistrationEventArgs(RegistrationEventType.REGISTRATION_INPROGRESS, 1.toShort(), "Trying to login"))
        lastCheckTimeMillis = System.currentTimeMillis()
        Logger.i(TAG, "CHECK_PHASE start() lastCheckTimeMillis = $lastCheckTimeMillis")

        // A handler kept from an earlier run is reused; only a missing one is created.
        if (handler == null) {
            initHandler()
        }
        if (handler == null) {
            Looper.prepare()
            initHandler()
            Looper.loop()
        }
        // The registration thread performs the actual login; its result comes back later as a
        // registration event in onRtmpEvent.
        RegistrationService.startRegistrationThread()
        // Both flags are set without the monitor, after the registration thread has been started.
        starting = false
        running = true
        return true
    }

    /**
     * Always returns true; it does nothing unless start() has completed and no other stop() is
     * running.
     */
    override fun stop(): Boolean {
        Logger.i(TAG, "stop()")
        synchronized(AVSession.signallingMonitor) {
            if (!running || stopping) {
                return true
            }
            stopping = true
        }
        Logger.d(TAG, "stopping...")
        // Registration is stopped before the handler is cleared, so pending handler messages are
        // removed after the link goes down.
        RegistrationService.stopRegistration()
        // Removing every pending callback and message stops a queued registration event from
        // reaching listeners after stop().
        if (handler != null) {
            handler!!.removeCallbacksAndMessages(null)
            handler = null
        }
        // Both flags are reset unlocked, leaving the object ready for a fresh start().
        stopping = false
        running = false
        return true
    }

    /**
     * Every invite event is sent with a second argument of 0; throws if no signalingManager is
     * set.
     */
    private fun notifyInviteEvent(event: InviteEventArgs) {
        signalingManager!!.actionInviteEvent(event, 0)
    }

    /**
     * Throws if no signalingManager is set, because it is dereferenced with !!.
     */
    private fun notifyRegistrationEvent(event: RegistrationEventArgs) {
        signalingManager!!.actionRegistrationEvent(event)
    }

    /**
     * Stores a recent entry and refreshes the recent list, missed-call notification and badge, but
     * only when the entry is non-null and the insert reports success; on a failed insert nothing
     * is posted or broadcast.
     */
    private fun persistRecent(recentEntry: RecentEntry?, callId: String?) {
        if (recentEntry != null) {
            if (ZangiEngine.getInstance().messageStorage.insertRecent(recentEntry)) {
                EventBus.dispatcher.post(EventBus.EventType.UPDATE_RECENT_LIST, null)
                // A missed call is counted and notified first, so that the notification and the badge count it.
                if (recentEntry.status == RecentType.MISSED || recentEntry.status == RecentType.MISSED_GROUP_CALL) {
                    // Both MISSED and MISSED_GROUP_CALL notify; the last argument tells the
                    // listener which of the two it was, and a missing listener skips only this
                    // call.
                    NotificationHelper.onMissedCall()
                    signalingManager?.missedPushNotify(recentEntry.remoteNumber, recentEntry.displayName, null, recentEntry.status == RecentType.MISSED_GROUP_CALL)
                }
                // The badge broadcast is sent for every stored entry, not only missed ones.
                MainApplication.getContext().sendBroadcast(Intent("com.upcosystems.upco.ScreenRecent.badge"))
            }
        }
    }

    override fun isReady(): Boolean {
        return RegistrationService.isConnected
    }

    /**
     * Replaces the listener outright; later events go only to the new one.
     */
    override fun setSignalingManager(mng: ISignalingManager) {
        this.signalingManager = mng
    }

    /**
     * Turns main-thread messages into registration events: what == 1 means login in progress, and
     * any other value is reported as a lost connection.
     */
    class RegistrationHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            if (msg.what == 1) {
                notifyRegistrationEvent(RegistrationEventArgs(RegistrationEventType.REGISTRATION_INPROGRESS, 1.toShort(), "Trying to login"))
            } else {
                notifyRegistrationEvent(RegistrationEventArgs(RegistrationEventType.CONNECTION_NOK, 1.toShort(), "Connection lost"))
            }
        }
    }

    /**
     * Supplies threads at Thread.MAX_PRIORITY for the nonMediaCall executor; the threads are
     * neither daemon nor named by this factory.
     */
    object PriorityThreadFactory : ThreadFactory {
        override fun newThread(r: Runnable): Thread {
            val thread = Thread(r)
            thread.priority = Thread.MAX_PRIORITY
            return thread
        }
    }

    /**
     * Picks the session an outgoing-call event belongs to: it must be non-null, active, not yet
     * have media consumers initialised and not be held locally.
     */
    object ActiveCallFilter : SessionPredicate<AVSession> {
        override fun isEligible(session: AVSession?): Boolean {
            return session != null && session.isActive && !session.isConsumersInitialized && !session.isLocalHold
        }
    }

    /**
     * Captures the background flag at creation time; it runs later on the application executor and
     * sends the flag only while ZangiWrapper.isConnected() is above zero.
     */
    class AppStateSetter(private var appState: Boolean) : Runnable {
        override fun run() {
            if (ZangiWrapper.isConnected() > 0) {
                Logger.i(TAG, "!!!!!SET APP STATE $appState")
                ZangiWrapper.setAppState(appState)
            }
        }
    }

    /**
     * Links a group stored on the session's recent to that recent's database id, looked up through
     * the group's filedId, and saves the group; with no group or no matching recent it changes
     * nothing.
     */
    class GroupRecentUpdater(private val session: AVSession) : Runnable {
        override fun run() {
            // Reads the group from the session when the thread runs, so the session must still
            // hold its recent by then.
            val group = session.zangiRecent.group
            if (group != null) {
                val goP = ZangiEngine.getInstance().messageStorage.getRecentById(group.filedId)
                if (goP != null) {
                    group.recentId = goP.id
                    ZangiEngine.getInstance().messageStorage.updateGroup(group)
                }
            }
        }
    }

    /**
     * Receives every native event; each event is handled completely while holding
     * AVSession.signallingMonitor, so no two events for any session are processed at the same
     * time.
     */
    class RtmpEventHandler(private val mSignallingService: SignalingService) : RtmpCallback {
        private val nonMediaCall = ThreadPoolExecutor(4, Math.max(6, Runtime.getRuntime().availableProcessors() * 2 - 1), 500, TimeUnit.MILLISECONDS,
                LinkedBlockingQueue(), PriorityThreadFactory)

        /**
         * Returns −1 only when the event has no type; every typed event, handled or not, returns
         * 0.
         */
        override fun onRtmpEvent(e: RtmpEvent): Int {
            val rtmpEventType = e.eventType ?: run {
                Logger.e(TAG, "ERROR: Received unsopported Event type")
                Logger.e(TAG, "ERROR: Received unsopported Event type")
                Logger.e(TAG, "ERROR: Received unsopported Event type")
                return -1
            }
            val hash = e.avatarHash
            val firstName = e.firstName
            val lastName = e.lastName
            // A missing call id becomes the empty string, so lookups by id simply find no session
            // instead of failing.
            val sessionId = e.callId ?: ""
            val isbData = e.isbData()
            var callNumber = e.callNumber
            var displayName = e.displayName
            // A display name that only repeats the number is cleared, e.g. number "37499" with
            // display name "37499" gives display name "".
            if (callNumber != null && displayName != null && callNumber == displayName) {
                displayName = ""
            }
            val callTime = e.callTime

            // The same monitor that start() and stop() use for their flag checks, so a flag change
            // cannot happen halfway through an event.
            synchronized(AVSession.signallingMonitor) {
                Logger.i(TAG, String.format("!!!!! OnRtmpEvent (%s,%s, %s)", "Register", sessionId, rtmpEventType))
                Logger.i(TAG, "PING-PONG OnRtmpEvent sessionId= " + sessionId)
                when (rtmpEventType) {
                    // Raises VIDEO_ON only for a live session, sending isbData as text in the
                    // message field.
                    RtmpEventType.status_event_video_on -> {
                        Logger.i(TAG, "AppSignaligService!!!!!!!!! +++ VIDEO_ON +++++ $rtmpEventType")
                        Logger.i(TAG, "AppSignaligService!!!!!!!!! +++ VIDEO_ON +++++ $isbData")
                        val session = AVSession.getSessionById(sessionId)
                        if (session != null && session.getConnectionState() != ConnectionState.TERMINATED) {
                            mSignallingService.notifyInviteEvent(InviteEventArgs(session.sessionId, InviteEventType.VIDEO_ON, session.remoteNumber, isbData.toString()))
                        }
                        return 0
                    }
                    // No action: it falls through to the common return 0 after the switch.
                    RtmpEventType.event_connected -> { }
                    RtmpEventType.status_event_tcpconnected -> {
                        Logger.i(TAG, "TCP CONNECTED!!!")
                        RegistrationService.onTcpConnected()
                        return 0
                    }
                    // Registration is restarted after a TCP drop only while at least one call
                    // session exists; with no calls the drop is left to RegistrationService.
                    RtmpEventType.status_event_tcpdisconnected -> {
                        Logger.i(TAG, "TCP DISCONNECTED!!!")
                        if (AVSession.getSessionCount() > 0) {
                            RegistrationService.register()
                        }
                        return 0
                    }
                    // Order matters: the registration time and completion are recorded and
                    // RegistrationService is told it is connected before the app state is resent
                    // and other services connect.
                    RtmpEventType.reg_event_type_registration_success -> {

                        Logger.i(TAG, "KY -> registrationSucess")
                        ZangiEngine.setRegistrationTime(e.registerTime)
                        ZangiEngine.onRegistrationComplete()
                        RegistrationService.onRegistrationConnected()
                        mSignallingService.refreshConnection()
                        // Keys, rooms, contact sync, the request service, notifications, the
                        // REGISTRATION_SUCCESS post and file transfers are started only when
                        // isXmppConnect is 0; the network type and settings below apply either
                        // way.
                        if (e.isXmppConnect == 0) {
                            CryptManager.addKeysToServer()
                            // Inform the room manager that the connection was established
                            RoomManager.connected()

                            ContactSyncManager.checkAndSync()

                            RequestServiceNativeController.register()
                            ZangiEngine.getInstance().notificationService.connect()
                            EventBus.dispatcher.post(EventBus.EventType.REGISTRATION_SUCCESS, null)
                            FileTransferManager.connectionChanged()
                        }
                        // The current network type is passed to the native layer by code after
                        // every successful login.
                        val t = NetUtils.getNetworkType()
                        ZangiWrapper.onNetChange(t.code)

                        // A null or empty settings string leaves the premium state unchanged.
                        val tt = e.settings
                        if (tt != null && tt.isNotEmpty()) {
                            // Premium is on only when the parsed premium field equals the string
                            // "1"; "0", any other text or a missing field turns it off.
                            val model = Gson().fromJson(e.settings, SignalingSettingModel::class.java)
                            PremiumManager.setPremium(model.premium == "1")
                        }

                        // Listeners get REGISTRATION_OK, with the server's message text, only when
                        // that text is non-empty and isXmppConnect is 1.
                        if (!CoreUtils.isEmptyString(e.messageType) && e.isXmppConnect == 1) {
                            mSignallingService.notifyRegistrationEvent(RegistrationEventArgs(RegistrationEventType.REGISTRATION_OK, 1.toShort(), e.messageType))
                        }
                        return 0
                    }
                    RtmpEventType.reg_event_type_registration_failure -> {

                        val messageType = e.messageType
                        // The match ignores case and looks anywhere in the text, e.g. "SIP/2.0 401
                        // UNAUTHORIZED" matches; only then are listeners told of REGISTRATION_NOK
                        // and local keys deleted.
                        if (messageType != null && messageType.lowercase().contains("401 Unauthorized".lowercase())) {
                            mSignallingService.notifyRegistrationEvent(RegistrationEventArgs(RegistrationEventType.REGISTRATION_NOK, 1.toShort(), e.messageType))
                            CryptManager.deleteMyKeys()
                        }
                        // Runs for every failure, whether or not the 401 branch ran.
                        RegistrationService.onRegistrationFailed()
                        return 0
                    }
                    RtmpEventType.reg_event_type_unregistration_success -> {
                        mSignallingService.notifyRegistrationEvent(RegistrationEventArgs(RegistrationEventType.UNREGISTRATION_OK, 1.toShort(), "Register"))
                        return 0
                    }
                    // The session is found with ActiveCallFilter, not by call id, while the event
                    // reports the incoming call id with that session's remote number.
                    RtmpEventType.call_event_type_outgoing_call -> {
                        // A sync number in the event has its profile marked with an empty second
                        // argument before the session is looked up.
                        if (e.syncNumber != null) {
                            ContactNumberFactory.markSyncProfile(e.syncNumber, "")
                        }
                        val session = AVSession.findSession(ActiveCallFilter)
                        if (session != null) {
                            mSignallingService.notifyInviteEvent(InviteEventArgs(sessionId, InviteEventType.OUTGOING, session.remoteNumber, "Register"))
                        }
                        return 0
                    }
                    // RESULT_CALL is raised only for a live session with that id.
                    RtmpEventType.call_event_result_call -> {
                        Logger.i(TAG, "PING-PONG OnRtmpEvent RTMP_EVENT_RESULT_CALL sessionId=$sessionId")
                        val session = AVSession.getSessionById(sessionId)
                        if (session != null && session.getConnectionState() != ConnectionState.TERMINATED) {
                            mSignallingService.notifyInviteEvent(InviteEventArgs(sessionId, InviteEventType.RESULT_CALL, session.remoteNumber, "Register"))
                        }
                        return 0
                    }
                    // Applies the connected-call setup in handleAcceptedCall, which acts only on
                    // outbound sessions.
                    RtmpEventType.call_event_type_accepted -> {
                        handleAcceptedCall(sessionId)
                        return 0
                    }
                    // The live session is flagged as reconnecting; inbound calls then raise AUDIO,
                    // while outbound calls start audio and sound only if routed to a headset and
                    // already established.
                    RtmpEventType.status_event_audio -> {
                        val session = AVSession.getSessionById(sessionId)
                        if (session != null && session.getConnectionState() != ConnectionState.TERMINATED) {
                            Logger.i(TAG, "PING-PONG OnRtmpEvent RTMP_STATUS_EVENT_AUDIO sessionId=$sessionId")
                            session.setReconnecting(true)
                            // An inbound call that has not been marked answered is passed through
                            // the accepted-call handling before AUDIO is raised.
                            if (session.isInbound) {
                                if (!session.isAnswered) {
                                    handleAcceptedCall(sessionId)
                                }
                                mSignallingService.notifyInviteEvent(InviteEventArgs(sessionId, InviteEventType.AUDIO, session.remoteNumber, "Register"))
                            } else {
                                // Both conditions are needed; otherwise the audio event changes
                                // nothing for an outbound call beyond the reconnecting flag.
                                if (session.isAudioRoutedToHeadset() && session.isCallEstablished()) {
                                    ZangiEngine.getInstance().callManager.startAudio()
                                    ZangiEngine.getInstance().soundService.onAudioStarted()
                                }
                            }
                        }
                        return 0
                    }
                    // The message text is stored on the session as its call info before INFO is
                    // raised, so listeners can read it from the session.
                    RtmpEventType.call_event_type_status -> {
                        Logger.i(TAG, "PING-PONG OnRtmpEvent INFO sessionId=$sessionId")
                        val session = AVSession.getSessionById(sessionId)
                        if (session != null && session.getConnectionState() != ConnectionState.TERMINATED) {
                            Logger.i(TAG, "RTMP_CALL_EVENT_TYPE_STATUS Session$session")
                            Logger.i(TAG, "RTMP_CALL_EVENT_TYPE_STATUS Session Id${session.sessionId}")
                            session.setCallInfo(e.messageType)
                            Logger.i(TAG, "RTMP_CALL_EVENT_TYPE_STATUS INFO${e.messageType}")
                            mSignallingService.notifyInviteEvent(InviteEventArgs(sessionId, InviteEventType.INFO, session.remoteNumber, "Register"))
                        }
                        return 0
                    }
                    // Ignores the event when both number and name are absent, and records a missed
                    // call only when no session with this id is live.
                    RtmpEventType.call_event_type_missedcall -> {
                        Logger.i(TAG, "PING-PONG OnRtmpEvent MISSEDCALL sessionId=$sessionId")
                        if (callNumber == null && displayName == null) {
                            return 0
                        }
                        if (AVSession.getSessionById(sessionId) == null) {
                            handleMissedCall(sessionId, callNumber, displayName, callTime, e.isVoip)
                        } else {
                            Logger.i(TAG, "PING-PONG OnRtmpEvent MISCALL: ERROR active session already exist with sessionId=$sessionId")
                        }
                        // Caller details are refreshed only for a known number with at least one
                        // of avatar hash, first name or last name.
                        if (callNumber == null || (hash == null && firstName == null && lastName == null)) {
                            return 0
                        }
                        val hasCallNumber = callNumber != null
                        assert(hasCallNumber)
                        // A leading plus is removed before the update, e.g. "+37499" becomes
                        // "37499".
                        if (callNumber!!.startsWith("+")) {
                            callNumber = callNumber!!.substring(1, callNumber!!.length)
                        }
                        ZangiEngine.getInstance().contactService.updateCallerInfo(firstName, lastName, hash, callNumber)
                        return 0
                    }
                    // Every incoming-call decision is made in handleIncomingCall.
                    RtmpEventType.call_event_type_incoming -> {
                        Logger.i(TAG, "PING-PONG OnRtmpEvent INCOMING sessionId = $sessionId")
                        // An incoming event without a call number throws here, because the number
                        // is dereferenced with !!.
                        handleIncomingCall(e, callNumber!!, sessionId, displayName, "Register", firstName, lastName, hash)
                        return 0
                    }
                    // For a headset-routed session media is set up and the state set to IN_CALL
                    // first; RINGING is then raised as for a plain ringing event, and the common
                    // return 0 below ends the branch.
                    RtmpEventType.call_event_type_ringing_wm -> {

                        Logger.i(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_RINGINGWM sessionId = $sessionId")
                        val session = AVSession.getSessionById(sessionId)
                        if (session != null && session.getConnectionState() != ConnectionState.TERMINATED) {
                            Logger.i(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_RINGINGWM broadcastInviteEvent sessionId = $sessionId")
                            if (session.isAudioRoutedToHeadset()) {
                                session.initializeMedia()
                                session.setCallState(AVSession2.CallState.IN_CALL)
                            }
                        }
                        Logger.i(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_RINGING sessionId = $sessionId")
                        if (session != null && session.getConnectionState() != ConnectionState.TERMINATED) {
                            Logger.i(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_RINGING broadcastInviteEvent sessionId = $sessionId")
                            mSignallingService.notifyInviteEvent(InviteEventArgs(session.sessionId, InviteEventType.RINGING, session.remoteNumber, "Register"))
                        }
                    }
                    // Raises RINGING only for a live session with this id.
                    RtmpEventType.call_event_type_ringing -> {

                        Logger.i(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_RINGING sessionId = $sessionId")
                        val session = AVSession.getSessionById(sessionId)
                        if (session != null && session.getConnectionState() != ConnectionState.TERMINATED) {
                            Logger.i(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_RINGING broadcastInviteEvent sessionId = $sessionId")
                            mSignallingService.notifyInviteEvent(InviteEventArgs(session.sessionId, InviteEventType.RINGING, session.remoteNumber, "Register"))
                        }
                        return 0
                    }
                    // REMOTE_HOLD is applied and raised only when the session is not held locally.
                    RtmpEventType.call_event_type_remote_hold -> {

                        Logger.i(TAG, "PING-PONG REMOTE_HOLD sessionId = $sessionId")
                        val session = AVSession.getSessionById(sessionId)
                        if (session != null && session.getConnectionState() != ConnectionState.TERMINATED) {
                            if (!session.isLocalHold()) {
                                Logger.i(TAG, "PING-PONG REMOTE_HOLD REMOTE_HOLD=TRUE sessionId = $sessionId")
                                session.remoteHold2()
                                mSignallingService.notifyInviteEvent(InviteEventArgs(session.sessionId, InviteEventType.REMOTE_HOLD, session.remoteNumber, "Register"))
                            }
                        }
                        return 0
                    }
                    // REMOTE_RESUME is applied and raised only when isLocalHold() is true.
                    RtmpEventType.call_event_type_remote_unhold -> {

                        Logger.i(TAG, "PING-PONG REMOTE_RESUME sessionId = $sessionId")
                        val session = AVSession.getSessionById(sessionId)
                        if (session != null && session.getConnectionState() != ConnectionState.TERMINATED) {
                            if (session.isLocalHold()) {
                                Logger.i(TAG, "PING-PONG REMOTE_HOLD REMOTE_RESUME=TRUE sessionId = $sessionId")
                                session.remoteUnHold2()
                                mSignallingService.notifyInviteEvent(InviteEventArgs(session.sessionId, InviteEventType.REMOTE_RESUME, session.remoteNumber, "Register"))
                            }
                        }
                        return 0
                    }
                    // Only confirms a hold this side requested; no session state is changed here.
                    RtmpEventType.call_event_type_local_hold_ok -> {

                        Logger.i(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_LOCAL_HOLD_OK sessionId = $sessionId")
                        val session = AVSession.getSessionById(sessionId)
                        if (session != null && session.getConnectionState() != ConnectionState.TERMINATED) {
                            Logger.i(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_LOCAL_HOLD_OK broadcastInviteEvent sessionId = $sessionId")
                            mSignallingService.notifyInviteEvent(InviteEventArgs(session.sessionId, InviteEventType.LOCAL_HOLD_OK, session.remoteNumber, "Register"))
                        }
                        return 0
                    }
                    RtmpEventType.call_event_type_local_resume_ok -> {

                        Logger.i(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_LOCAL_RESUME_OK sessionId = $sessionId")
                        val session = AVSession.getSessionById(sessionId)
                        if (session != null && session.getConnectionState() != ConnectionState.TERMINATED) {
                            Logger.i(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_LOCAL_RESUME_OK broadcastInviteEvent sessionId = $sessionId")
                            mSignallingService.notifyInviteEvent(InviteEventArgs(session.sessionId, InviteEventType.LOCAL_RESUME_OK, session.remoteNumber, "Register"))
                        }
                        return 0
                    }
                    // Media is set up only for a live session with this id.
                    RtmpEventType.status_event_initmedia -> {

                        Logger.i(TAG, "PING-PONG RTMP_STATUS_EVENT_INITMEDIA sessionId = $sessionId")
                        val session = AVSession.getSessionById(sessionId)
                        if (session != null && session.getConnectionState() != ConnectionState.TERMINATED) {
                            session.initializeMedia()
                        }
                        return 0
                    }
                    // The current call is terminated and its id replaced by the event's
                    // incomingCallId: the old session records the new id, the new id becomes
                    // current, the old one becomes pending, and REPLACE_CALL_ID carries the new id
                    // to subscribers.
                    RtmpEventType.call_event_type_busy_here_2 -> {

                        Logger.i(TAG, "PING-PONG RTMP_CALL_EVENT_TYPE_BUSY_HERE_2 sessionId = $sessionId")
                        val session = AVSession.getSessionById(sessionId)
                        if (session != null && session.getConnectionState() != ConnectionState.TERMINATED) {
                            Logger.i(TAG, "onIncoming -> PING-PONG RTMP_CALL_EVENT_TYPE_BUSY_HERE_2 sessionId = $sessionId")
                            session.terminateCall()
                            session.alternateSessionId = e.incomingCallId

                            AVSession.replaceSession(sessionId, e.incomingCallId)
                            AVSession.currentSessionId = e.incomingCallId
                            AVSession.pendingSessionId = sessionId
                            EventBus.dispatcher.post(EventBus.EventType.REPLACE_CALL_ID, e.incomingCallId)
                        }
                        return 0
                    }
                    // Each ending status maps to the invite type listeners receive; several map to
                    // the same type, e.g. not-acceptable and temporarily-unavailable both give
                    // UNAVAILABLE.
                    RtmpEventType.call_event_type_request_terminated -> closeCall(sessionId, InviteEventType.REQUEST_TIME_OUT)
                    RtmpEventType.call_event_type_not_found -> closeCall(sessionId, InviteEventType.NOT_FOUND)
                    RtmpEventType.call_event_type_temporarily_unavailable -> closeCall(sessionId, InviteEventType.UNAVAILABLE)
                    RtmpEventType.call_event_type_not_acceptable_here -> closeCall(sessionId, InviteEventType.UNAVAILABLE)
                    RtmpEventType.call_event_type_faild -> closeCall(sessionId, InviteEventType.FAILED)
                    RtmpEventType.status_event_noaudio -> closeCall(sessionId, InviteEventType.NO_AUDIO)
                    RtmpEventType.status_close_answering -> closeCall(sessionId, InviteEventType.CLOSE_ANSWERING)
                    RtmpEventType.status_close_call_result -> closeCall(sessionId, InviteEventType.CLOSE_CALL_RESULT)
                    // These endings also pass the event's isLocal flag, which closeCall stores as
                    // the session's remote-hold flag.
                    RtmpEventType.call_event_type_busy_here -> closeCall(sessionId, InviteEventType.BUSY, e.isLocal)
                    RtmpEventType.call_event_type_decline -> closeCall(sessionId, InviteEventType.BUSY, e.isLocal)
                    RtmpEventType.call_event_type_closed -> closeCall(sessionId, InviteEventType.TERMINATED, e.isLocal)
                    RtmpEventType.call_event_type_nosuchcall -> closeCall(sessionId, InviteEventType.TERMINATED, e.isLocal)
                    RtmpEventType.call_event_type_canceled -> closeCall(sessionId, InviteEventType.TERMINATED, e.isLocal)
                    RtmpEventType.call_event_type_incompleteaddress -> closeCall(sessionId, InviteEventType.INCOMPLETEADDRESS, e.isLocal)
                    RtmpEventType.call_event_type_notenoughcredit -> closeCall(sessionId, InviteEventType.NOCREDIT, e.isLocal)
                    // Active-user data is wrapped in an Intent under the key "data" and posted for
                    // conference screens.
                    RtmpEventType.status_event_activity -> {
                        val data = e.activeUsersData
                        val i = Intent()
                        i.putExtra("data", data)
                        EventBus.dispatcher.post(EventBus.EventType.CONFERENCE_ACTIVE_USER_DATA, i)
                    }
                    else -> return 0
                }
                // Shared exit for branches that do not return early.
                return 0
            }
        }

        /**
         * Sets up an accepted outbound call and returns the session found for the id, which may be
         * null, terminated or inbound; in those cases nothing is changed.
         */
        private fun handleAcceptedCall(sessionId: String): AVSession? {
            Logger.i(TAG, "PING-PONG OnRtmpEvent RTMP_CALL_EVENT_TYPE_ACCEPTED sessionId = $sessionId")
            val session: AVSession? = AVSession.getSessionById(sessionId)
            if (session != null && session.getConnectionState() != ConnectionState.TERMINATED) {
                if (!session.isInbound) {
                    Logger.i(TAG, "Connection State = ${session.getConnectionState()}")
                    // CONNECTED is set before listeners are notified, so they already read the
                    // connected state.
                    session.setConnectionState(ConnectionState.CONNECTED)

                    session.setHeld(true)
                    Logger.i(TAG, "PING-PONG OnRtmpEvent RTMP_CALL_EVENT_TYPE_ACCEPTED broadcastInviteEvent sessionId = $sessionId")
                    mSignallingService.notifyInviteEvent(InviteEventArgs(sessionId, InviteEventType.CONNECTED, session.remoteNumber, "Register"))
                    // The connect time uses elapsedRealtime, a monotonic clock, while the recent
                    // times below use wall-clock milliseconds.
                    session.setConnectTime(SystemClock.elapsedRealtime())
                    val millis = System.currentTimeMillis()
                    // Start time and duration both get the same wall-clock value at connect.
                    session.zangiRecent.startTime = millis
                    session.zangiRecent.duration = millis
                    // Media is set up before the call state changes, and the state depends on the
                    // speakerphone: ANSWERING when it is on, otherwise IN_CALL.
                    session.initializeMedia()
                    if (session.isSpeakerphoneOn) {
                        session.setCallState(AVSession2.CallState.ANSWERING)
                    } else {
                        session.setCallState(AVSession2.CallState.IN_CALL)
                    }
                }
            }
            return session
        }

        /**
         * Records a missed call by creating a short-lived incoming session only to read its phone
         * number and recent, then terminates and releases it.
         */
        private fun handleMissedCall(sessionId: String, callNumber: String?, displayName: String?, callTime: Long, isVoip: Int) {
            val recentCall = RecentEntry()
            val callWrapper = CallWrapper(sessionId)
            // A number containing "/" is treated as a conference call.
            if (callNumber != null && callNumber.contains("/"))
                callWrapper.setConference(true)
            // Throws if no session can be created, so nothing is recorded for that call.
            val missedSession = AVSession.createIncomingSession(
                callWrapper,
                RtmpMediaType.rtmp_media_audiovideo, callNumber, displayName, isVoip, false) ?: throw NullPointerException()
            // When the session has no phone number, no recent is stored, but the session is still
            // terminated, released and notified.
            val remoteNumber = missedSession.phoneNumber
            // The recent is built and saved only when the session has a phone number; the release
            // and notify always happen.
            if (remoteNumber != null) {
                if (callWrapper.isConference()) {
                    var number = remoteNumber
                    // Every plus sign is removed, e.g. "+37499" becomes "37499"; the result is
                    // shown as the display name.
                    number = if (number.startsWith("+")) number.replace("+", "") else number
                    val roomName = missedSession.zangiRecent.conferenceRoom
                    // The session's own recent is reused and marked MISSED_GROUP_CALL, so
                    // persistRecent raises the group missed-call notification.
                    missedSession.zangiRecent.status = RecentType.MISSED_GROUP_CALL
                    val missdRecent = missedSession.zangiRecent
                    missedSession.zangiRecent.setRemoteNumber(missedSession.phoneNumber)
                    missedSession.zangiRecent.displayName = number
                    missedSession.zangiRecent.callId = sessionId
                    missedSession.zangiRecent.eventTime = missedSession.startTime
                    if (missdRecent.startTime != missdRecent.endTime) {
                        missdRecent.startTime = missdRecent.startTime
                    }
                    // The recent is stored before its group is linked, so getRecentById can find
                    // the new row.
                    persistRecent(missedSession.zangiRecent, missedSession.sessionId)
                    // The same group-link step as GroupRecentUpdater, but run here on the calling
                    // thread.
                    val group = missedSession.zangiRecent.group
                    if (group != null) {
                        val goP = ZangiEngine.getInstance().messageStorage.getRecentById(group.filedId)
                        if (goP != null) {
                            group.recentId = goP.id
                            ZangiEngine.getInstance().messageStorage.updateGroup(group)
                        }
                    }
                    // The room name is read before the recent's fields are overwritten above.
                    ConferenceManager.checkCallExist(roomName, sessionId)

                } else {
                    // Non-conference calls use a fresh RecentEntry rather than the session's
                    // recent.
                    recentCall.remoteNumber = missedSession.phoneNumber
                    recentCall.displayName = remoteNumber
                    recentCall.callId = sessionId
                    recentCall.eventTime = missedSession.startTime
                    // Example: a callTime of 0 or less falls back to the session's callDuration,
                    // while 42 is stored as 42.
                    recentCall.duration = if (callTime > 0) callTime else missedSession.callDuration
                    recentCall.status = RecentType.MISSED
                    persistRecent(recentCall, sessionId)
                }
            }
            // The state is set before release, and notifyAll then wakes any thread waiting on this
            // session's monitor.
            missedSession.setCallState(AVSession2.CallState.TERMINATED)
            AVSession.releaseSession(missedSession)
            // notifyAll must be called while holding the object's monitor, hence the synchronized
            // block.
            synchronized(missedSession) {
                (missedSession as Object).notifyAll()
            }
        }

        /**
         * Sets the recent status for a session routed to a headset; a missing session or other
         * routing leaves it unchanged.
         */
        private fun updateRecentType(session: String) {
            val mySession = AVSession.getSessionById(session)
            if (mySession != null && mySession.isAudioRoutedToHeadset()) {
                val s = AVSession.getSessionById(session) ?: throw NullPointerException()
                val shortNumber = PhoneUtils.isShortNumber(s.peerNumber)
                // Group calls are typed by direction from isOutgoingGroup.
                if (mySession.isGroupCallFlag()) {
                    if (mySession.isOutgoingGroup) {
                        mySession.zangiRecent.status = RecentType.GROUP_OUTGOING
                    } else {
                        mySession.zangiRecent.status = RecentType.GROUP_INCOMING
                    }
                } else {
                    // When isShortNumber is true for the peer number the type depends on whether
                    // the call was answered; otherwise it is always CALL_OUT.
                    mySession.zangiRecent.status =
                            if (shortNumber) {
                                if (mySession.isAnswered) RecentType.INCOMING else RecentType.OUTGOING
                            } else {
                                RecentType.CALL_OUT
                            }
                }
            }
        }


        /**
         * The third argument is stored as the session's remote-hold flag; most ending types leave
         * it false.
         */
        private fun closeCall(sessionId: String, inviteType: InviteEventType, remoteHold: Boolean = false): AVSession? {
            // The pending id left by a call replacement is cleared for every ending, even when no
            // live session matches.
            AVSession.pendingSessionId = null
            Logger.i(TAG, "PING-PONG InviteEventTypes $inviteType sessionId = $sessionId")

            val session = AVSession.getSessionById(sessionId)
            // Only a live session is finalised, so a repeat ending event for the same id stores no
            // second recent and sends no second notification.
            if (session != null && session.getConnectionState() != ConnectionState.TERMINATED) {
                // The private object lock keeps the state change, recent write and notification
                // for one session together.
                synchronized(lock) {
                    session.setCallState(AVSession2.CallState.TERMINATED)

                    // The last call's traffic count is attached before the recent is stored.
                    session.zangiRecent.trafficBytes = ZangiWrapper.getLastCallTrafficBytes()
                    // Archived recents are not rewritten; others have their type updated and are
                    // stored.
                    if (!session.zangiRecent.isArchived) {
                        updateRecentType(sessionId)
                        persistRecent(session.zangiRecent, sessionId)// add recent to db
                    }
                    // Stored after the recent is saved, so the flag is not part of what
                    // persistRecent writes.
                    session.setRemoteHold(remoteHold)
                    Logger.i(TAG, "PING-PONG OnRtmpEvent CloseCall broadcastInviteEvent sessionId=$sessionId")
                    // Group calls that ended as MISSED_GROUP_CALL copy that status to the stored
                    // row when it differs; every group call then gets an UPDATE_RECENT_ITEM post
                    // keyed by call id.
                    if (session.isGroupCallFlag()) {
                        if (session.zangiRecent.status == RecentType.MISSED_GROUP_CALL) {
                            val recent = ZangiEngine.getInstance().messageStorage.getRecent(session.sessionId)
                            if (recent != null) {
                                if (recent.status != session.zangiRecent.status) {
                                    recent.status = session.zangiRecent.status
                                    ZangiEngine.getInstance().messageStorage.updateRecentStatus(session.zangiRecent.status.toValue(), session.sessionId)
                                    ZangiEngine.getInstance().messageStorage.updateRecentStatus(recent.status.toValue(), sessionId)
                                }
                            }
                        }
                        // Carries the call id so subscribers can refresh only that row.
                        val i = Intent()
                        i.putExtra("callId", session.sessionId)
                        EventBus.dispatcher.post(EventBus.EventType.UPDATE_RECENT_ITEM, i)
                    }
                    // Listeners get the chosen invite type with "Call Ending..." as the message
                    // text.
                    mSignallingService.notifyInviteEvent(InviteEventArgs(sessionId, inviteType, session.remoteNumber, "Call Ending..."))
                }
            }
            // Runs for every call id, including ids with no live session, and after the recent was
            // already stored above.
            updateRecentType(sessionId)
            return session
        }

        /**
         * For a group session whose id is not flagged in storage, the recent is stored and its
         * group linked on a new thread; for a flagged id, the stored row's time is rewritten from
         * its own start time and the list refreshed.
         */
        private fun handleSessionRecent(session: AVSession) {
            if (!ZangiEngine.getInstance().messageStorage.isFlagged(session.sessionId)) {
                val recent = session.zangiRecent
                if (recent.startTime != recent.endTime) {
                    recent.startTime = recent.startTime
                }
                // A plain outgoing status is stored as GROUP_OUTGOING.
                if (recent.status == RecentType.OUTGOING) {
                    recent.status = RecentType.GROUP_OUTGOING
                }
                persistRecent(session.zangiRecent, session.sessionId)
                // The group link runs on a new thread after the insert has returned.
                val t = Thread(GroupRecentUpdater(session))
                t.start()
            } else {
                // A flagged id with no stored recent is skipped without any post.
                val mstorage = ZangiEngine.getInstance().messageStorage
                val r = mstorage.getRecent(session.sessionId)
                if (r != null) {
                    ZangiEngine.getInstance().messageStorage.updateRecentTime(r.id, r.startTime)
                    EventBus.dispatcher.post(EventBus.EventType.UPDATE_RECENT_LIST, null)
                }
            }
        }

        /**
         * Decides what an incoming event does: repeat of a tracked call, update of a live session,
         * continuation of a replaced call, a new call, or a missed call when the device is busy.
         */
        private fun handleIncomingCall(e: RtmpEvent, callNumber: String, sessionId: String, displayName: String?, sType: String, firstName: String?, lastName: String?, hash: String?) {
            var contactNumber = callNumber
            // The event's own number replaces the contact number only when the number has a
            // country prefix, the event number is non-empty, and a local contact, a recent or at
            // least one message exists for it.
            if (ContactSyncManager.hasCountryPrefix(callNumber)) {
                if ("" != e.callNumber) {
                    val messageStorage = ZangiEngine.getInstance().messageStorage
                    val cnum = messageStorage.getContactNumber(e.callNumber)
                    val local = cnum?.firstContact

                    if (local == null) {
                        // One message is enough: the query asks for a single message and checks
                        // for a non-empty result.
                        if (messageStorage.getRecentItem(e.callNumber ?: throw NullPointerException()) != null || messageStorage.getMessages(e.callNumber, 1, 0).size > 0) {
                            contactNumber = e.callNumber
                        }
                    } else {
                        contactNumber = e.callNumber
                    }
                    if (local != null) {
                        Logger.e(TAG, "Local contact $local")
                    }
                }
            }

            val session = AVSession.getSessionById(sessionId)
            // A call id already tracked by analytics and not a conference ("gid" absent) is a
            // repeat: a finished call is hung up again, otherwise the existing session's codec
            // settings are refreshed.
            if (AnalyticsTracker.tracker.hasCall(sessionId) && !callNumber.contains("gid")) {
                if (AnalyticsTracker.tracker.isInState(sessionId, AnalyticsTracker.AnalyticsEvent.CALL_FINISHED)) {
                    Logger.i(TAG, "Call with callId $sessionId already finished sending hungup")
                    CallWrapper.finishCall(sessionId)
                } else {
                    Logger.i(TAG, "Call with callId ${sessionId}already in progress sending reTrying")
                    val exSession = AVSession.getSessionById(sessionId)
                    if (exSession != null) {
                        exSession.updateCodecSettings()
                    } else {
                        Logger.i(TAG, "Call with callId ${sessionId}already in progress sending reTrying my session is null")
                    }
                }
            } else if (session != null && session.alternateSessionId == null) {
                // A live session without a replacement id has its speakerphone turned off, is hung
                // up if already TERMINATED, and then gets its codec settings and recent type
                // updated.
                session.setSpeakerphoneOn(false)
                val callState = session.callState
                if (callState != null) {
                    when (callState) {
                        AVSession2.CallState.TERMINATED -> {
                            Logger.e(TAG, "Terminated call from push")
                            Logger.i(TAG, "PING-PONG Terminated call from push sessionId = $sessionId")
                            session.hangUp()
                        }
                        else -> {
                        }
                    }
                }
                session.updateCodecSettings()
                updateRecentType(sessionId)
            } else if (session?.alternateSessionId != null) {
                // A session carrying an alternate id comes from the busy-here-2 replacement, so it
                // is tracked as in call and handled as accepted without a new incoming screen.
                AnalyticsTracker.tracker.track(sessionId, AnalyticsTracker.AnalyticsEvent.IN_CALL)
                session.updateCodecSettings()
                handleAcceptedCall(sessionId)
            } else {
                // "phone" is the telephony service name, so the cast to TelephonyManager holds.
                val systemService = MainApplication.getContext().getSystemService("phone")
                val telephonyManager = systemService as TelephonyManager
                // A new call is accepted only when no session exists, the cellular line is idle
                // and the sound service is not busy; otherwise it is recorded as missed.
                if (AVSession.getSessionCount() <= 0 && telephonyManager.callState == TelephonyManager.CALL_STATE_IDLE && !ZangiEngine.getInstance().soundService.isBusy()) {
                    AnalyticsTracker.tracker.track(sessionId, AnalyticsTracker.AnalyticsEvent.IN_CALL)
                    val callWrapper = CallWrapper(sessionId)
                    // A number containing "gid" is a conference; video is then forced off whatever
                    // the event's call type.
                    var isConference = callNumber.contains("gid")
                    // Only the exact call type "video" turns video on.
                    var isVideo = e.callType == "video"
                    var isGroupCall = false
                    if (isConference) {
                        // Example: for "me/gid7", the part before "/" is "me"; when it equals
                        // PhoneUtils.getUsername(""), the call is treated as this user's group
                        // call.
                        if (callNumber.contains("/")) {
                            val i = callNumber.indexOf("/")
                            val fName = callNumber.substring(0, i)
                            if (fName == PhoneUtils.getUsername(""))
                                isGroupCall = true
                        }
                        // The text after the first "/" is marked read; without a "/", indexOf
                        // gives −1 and the whole number is used.
                        ZangiEngine.getInstance().messageService?.markRead(callNumber.substring(callNumber.indexOf("/") + 1))
                        isVideo = false
                    }

                    Logger.i("sssssssssssssss", "onIncomingCall isConference == $isConference")
                    // Both flags are set on the wrapper before the session is created from it.
                    callWrapper.setConference(isConference)
                    callWrapper.setGroupCall(isGroupCall)
                    // The isVoip argument is 1 for video and 0 otherwise; throws if no session is
                    // created.
                    val session = AVSession.createIncomingSession(
                        callWrapper,
                        RtmpMediaType.rtmp_media_audiovideo, contactNumber, displayName, if (isVideo) 1 else 0, false) ?: throw NullPointerException()

                    Logger.e(TAG, "!!!!! Incoming session $session")
                    // File transfers are locked as soon as a new incoming session exists.
                    FileTransferManager.lockAllTransfers()
                    if (session.isGroupCallFlag()) {
                        // This user's own group call is made current, gets its codec settings
                        // sent, and opens the conference and call screens directly instead of
                        // raising INCOMING.
                        if (isGroupCall) {
                            AVSession.currentSessionId = sessionId
                            session.updateCodecSettings()
                            session.sendCodecSettings()
                            EventBus.dispatcher.post(EventBus.EventType.CHANGE_TABS_WHEN_STARTED_GROUP_CALL, null)
                            signalingManager?.openConferenceCallScreen(ConferenceManager.ErrorScreenType.NONE.ordinal)
                            Engine.getInstance().screenService.showCallScreen()
                            handleSessionRecent(session)
                        } else {
                            // Other group calls get their recent stored first, then listeners are
                            // told of the incoming call.
                            handleSessionRecent(session)
                            mSignallingService.notifyInviteEvent(InviteEventArgs(session.sessionId, InviteEventType.INCOMING, session.remoteNumber, sType))
                            session.updateCodecSettings()
                        }
                    } else {
                        // Ordinary calls raise INCOMING and only then update codec settings.
                        mSignallingService.notifyInviteEvent(InviteEventArgs(session.sessionId, InviteEventType.INCOMING, session.remoteNumber, sType))
                        session.updateCodecSettings()
                    }

                } else {
                    // When the device is busy, a session is still created, released and hung up,
                    // and the call is then recorded as missed.
                    val callWrapper = CallWrapper(sessionId)
                    val session = AVSession.createIncomingSession(
                        callWrapper,
                        RtmpMediaType.rtmp_media_audiovideo, contactNumber, displayName, e.isVoip, false)
                    Logger.i(TAG, "PING-PONG releaseSession sessionId = $sessionId")
                    // The session is released before hangUp, and handleMissedCall then builds its
                    // own separate session.
                    AVSession.releaseSession(session)
                    session.hangUp()
                    handleMissedCall(sessionId, callNumber, displayName, e.callTime, e.isVoip)
                }
                // Runs after either the new-call or the busy path.
                updateRecentType(sessionId)
            }

            // Caller details are updated, keyed by the chosen contact number, when any of first
            // name, last name or avatar hash is present.
            if (firstName != null || lastName != null || hash != null) {

                ZangiEngine.getInstance().contactService.updateCallerInfo(firstName, lastName, hash, contactNumber)
            }
        }

    }

}
