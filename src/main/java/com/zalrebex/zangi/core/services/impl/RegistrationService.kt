/*
 * Keeps the client connected and registered to the server with two threads that share this
 * object's state. register() first starts a watchdog thread that, once a second, asks for
 * registration while the connection looks down and, in background, stops itself after a 90 s
 * window unless a call is active. When the network is up and no attempt is running, register()
 * sets the registering flag and starts a loop thread that connects or reconnects, then waits about
 * 7 s on this object's monitor before retrying. The connected, failed and unregister callbacks
 * clear the flag, zero the timers and notify that monitor, which ends the loop.
 */
package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.project.core.configfile.UrlConfigType as ApiMethod
import com.zalrebex.zangi.core.managers.SystemServiceManager
import com.zalrebex.zangi.core.signal.AVSession
import com.zalrebex.zangi.core.utils.Constants
import com.zalrebex.zangi.core.utils.DefaultValues
import com.zalrebex.zangi.core.utils.EventBus
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.UserInfoHelper
import com.zalrebex.zangi.core.wrapper.RegistrationClient
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

object RegistrationService {
    private var debug = true
    /**
     * Set while a registration loop should keep trying; the callbacks, checkNetwork(),
     * unregisterInternal() and the loop itself clear it.
     */
    val registering: AtomicBoolean = AtomicBoolean(false)
    /**
     * Start of the current background window; the 90 s background limit is measured from it, and
     * it is 0 in foreground.
     */
    val backgroundTime: AtomicLong = AtomicLong(now)
    private var inBackground = true
    var tcpConnectTime = 0L
    /**
     * Earliest time of the next attempt; 0 means try at once.
     */
    var nextRegisterTime = 0L
    /**
     * Non-null means started; clearing it ends the watchdog after its current pass.
     */
    private val registrationThread: AtomicReference<RegistrationThread> = AtomicReference()
    private val connectionThread: AtomicReference<Thread> = AtomicReference()
    private val wrapper: RegistrationClient = RegistrationClient()
    /**
     * Result of the last full connect; when true, later attempts reconnect on the next port
     * instead.
     */
    private var registered = false
    private val PORTS: List<Int> = listOf(5223, 443)
    private val LOCK = Any()
    private var portIndex = 1
    private var useStandardPort: Boolean? = false
    private val TAG = RegistrationService::class.java.canonicalName

    private val now: Long
        get() = System.currentTimeMillis()

    // Port 80 when forced, otherwise cycles through the fallback ports
    private fun nextPort(): Int {
        var i: Int
        if (useStandardPort!!) {
            if (debug) {
                Logger.log(TAG, "RS -> port = ABC Port 80")
            }
            i = 80
        } else {
            synchronized(this) {
                // With two ports the index alternates: from the initial 1 it goes to 0 (5223),
                // then 1 (443), then 0 again.
                portIndex = (portIndex + 1) % PORTS.size
                if (debug) {
                    Logger.log(TAG, "RS -> port = " + PORTS[portIndex])
                }
                i = PORTS[portIndex]
            }
        }
        return i
    }

    val isStarted: Boolean
        get() = registrationThread.get() != null

    private val lastPacketTime: Long
        get() = ZangiWrapper.getLastPacketTime()

    /**
     * Needs ZangiWrapper.isConnected() above 0, a packet within the last 120000 ms and network; a
     * last packet time of 0 counts as disconnected.
     */
    val isConnected: Boolean
        get() = ZangiWrapper.isConnected() > 0 && lastPacketTime > 0 && now - lastPacketTime < 120000 && SystemServiceManager.isNetworkConnected

    val isInBackground: Boolean
        get() = inBackground

    fun register() {
        // With no username and an empty email there is nothing to register, so everything is
        // stopped, including the watchdog.
        if ((UserInfoHelper.getUsername() == null || UserInfoHelper.getUsername() == "") && UserInfoHelper.getUserEmail() == "") {
            stopRegistration()
            return
        }
        if (debug) {
            Logger.log(TAG, "RS -> Start register")
        }
        // A first call only starts the watchdog, whose one-second loop calls register() again
        // while disconnected and so reaches the branch below.
        if (!isStarted) {
            if (debug) {
                Logger.log(TAG, "RS -> is not started, starting ...")
            }
            startRegistrationThread()
        } else if (checkNetwork()) {
            if (debug) {
                Logger.log(TAG, "RS -> Start register process")
            }
            synchronized(LOCK) {
                registering.set(true)
                if (connectionThread.get() == null) {
                    connectionThread.set(Thread(RegistrationLoop))
                    if (debug) {
                        Logger.log(TAG, "RS -> Registration thread state is " + connectionThread.get()?.state + " closing thread")
                    }
                    connectionThread.get()?.start()
                }
            }
        } else if (debug) {
            Logger.log(TAG, "RS -> Register process already running")
        }
    }

    fun restartBackgroundTimer() {
        if (debug) {
            Logger.log(TAG, "RS -> Restart background time")
        }
        backgroundTime.set(now)
    }

    fun startRegistrationThread(): Boolean {
        if (debug) {
            Logger.log(TAG, "RS -> RegistrationService starting...")
        }
        synchronized(LOCK) {
            // Under LOCK, concurrent callers create at most one watchdog; true is returned even
            // when one already ran.
            if (registrationThread.get() == null) {
                if (debug) {
                    Logger.log(TAG, "RS -> registrationThread start")
                }
                registrationThread.set(RegistrationThread())
                registrationThread.get()!!.start()
            }
        }
        if (debug) {
            Logger.log(TAG, "RS -> RegistrationService started")
        }
        return true
    }

    fun stopRegistration(): Boolean {
        if (debug) {
            Logger.log(TAG, "RS -> RegistrationService start stop ...")
        }
        unregisterInternal(true)
        if (debug) {
            Logger.log(TAG, "RS -> RegistrationService finish stop ...")
        }
        return true
    }

    fun onTcpConnected() {
        if (debug) {
            Logger.log(TAG, "RS -> TCP connected")
        }
        // getRetryDelay() always returns 7000 ms, so this moves the next attempt to 7 s from now;
        // the notify wakes the waiting loop so it recomputes its wait from the new time.
        nextRegisterTime = now + getRetryDelay(now - tcpConnectTime)
        synchronized(this) {
            (this as Object).notify()
        }
    }

    fun onNetworkChanged() {
        if (debug) {
            Logger.log(TAG, "RS -> App wake up from network change")
        }
        if (inBackground) {
            val d: Long = now - backgroundTime.get()
            // 3 * 30 * 1000 is 90000 ms: in background a network change registers only within 90 s
            // of the background time, the same limit the watchdog uses.
            if (d <= 3 * 30 * 1000) {
                if (debug) {
                    Logger.log(TAG, "RS -> Register from network change")
                }
                register()
            } else if (debug) {
                Logger.log(TAG, "RS -> Not register from network change, current time = $now , background time = $backgroundTime")
            }
        } else {
            register()
        }
    }

    fun onPushWakeUp() {
        if (debug) {
            Logger.log(TAG, "RS -> App wake up from push")
        }
        restartBackgroundTimer()
        register()
    }

    private fun unregisterInternal(destroyWrapper: Boolean): Boolean {
        if (debug) {
            Logger.log(TAG, "RS -> unregister starting ...")
        }
        if (registrationThread.get() != null) {
            registrationThread.set(null)
            if (debug) {
                Logger.log(TAG, "RS -> registrationThread destroyed")
            }
        }
        // With destroyWrapper false, as the watchdog calls it, registered is left as is, so if it
        // is true the next start reconnects instead of doing a full connect.
        wrapper.disconnect(destroyWrapper)
        if (destroyWrapper) {
            if (debug) {
                Logger.log(TAG, "RS -> Destroyed all RegistrationService")
            }
            registered = false

            ZangiWrapper.stop()
        }
        // The RegistrationLoop ends with no retry pending, so a new start connects at once instead
        // of after the stopped loop's 7-8 s wait.
        // Wakes a RegistrationLoop that is waiting on this object.
        synchronized(this) {
            registering.set(false)
            nextRegisterTime = 0L
            (this as Object).notify()
        }
        if (debug) {
            Logger.log(TAG, "RS -> unregister finished")
        }
        return true
    }

    fun setInBackground(b: Boolean) {
        if (inBackground != b) {
            inBackground = b
            if (b) {
                if (debug) {
                    Logger.log(TAG, "RS -> Application went to background")
                }
                restartBackgroundTimer()
                EventBus.instance.post(EventBus.EventType.BECOME_BACKGROUND, null)
            } else {
                if (debug) {
                    Logger.log(TAG, "RS -> Application went to foreground")
                }
                backgroundTime.set(0)
                if (!isConnected) {
                    register()
                }
                EventBus.instance.post(EventBus.EventType.BECOME_FOREGROUND, null)
            }
        }
    }

    fun onRegistrationConnected() {
        if (debug) {
            Logger.log(TAG, "RS -> Registration connected")
        }
        EventBus.instance.post(EventBus.EventType.CONNECTION_STATUS_CHANGED, true)
        // Clearing the flag, zeroing the times and notifying make a waiting loop wake, find the
        // flag false and end.
        synchronized(this) {
            registering.set(false)
            tcpConnectTime = 0
            nextRegisterTime = 0
            (this as Object).notify()
        }
    }

    fun onRegistrationFailed() {
        if (debug) {
            Logger.log(TAG, "RS -> Registration faild")
        }
        EventBus.instance.post(EventBus.EventType.CONNECTION_STATUS_CHANGED, false)
        // Same reset as on success, so the loop ends; another attempt starts only when register()
        // runs again.
        synchronized(this) {
            registering.set(false)
            tcpConnectTime = 0L
            nextRegisterTime = 0L
            (this as Object).notify()
        }
    }

    private fun checkNetwork(): Boolean {
        if (!SystemServiceManager.isNetworkConnected) {
            if (debug) {
                Logger.log(TAG, "RS -> Don't have internet connection")
            }

            // Clearing the flag makes a running loop leave at its next check, and a loop that is
            // waiting sees it only after its wait ends.
            registering.set(false)
            EventBus.instance.post(EventBus.EventType.CONNECTION_STATUS_CHANGED, false)
            return false
        }
        return !registering.get()
    }

    fun getRetryDelay(d: Long): Long {
        if (debug) {
            Logger.log(TAG, "RS -> TCP connection duration = $d")
        }
        return 7 * 1000
    }

    // Watchdog: re-registers while disconnected and ends the background task once the background time runs out
    class RegistrationThread : Thread() {
        override fun run() {
            super.run()
            while (isStarted) {
                if (!isConnected) {
                    if (debug) {
                        Logger.log(TAG, "RS -> isConnected -> $isConnected")
                        Logger.log(TAG, "RS -> isOnBackground -> $isInBackground")
                    }
                    // Posted on every pass while disconnected, so listeners get a false status
                    // about once a second.
                    EventBus.instance.post(EventBus.EventType.CONNECTION_STATUS_CHANGED, false)
                }
                if (isInBackground) {
                    // After 90 s in background (3 * 30 * 1000 ms) an active call restarts the
                    // window, so the connection is kept for another 90 s; with no call the
                    // watchdog unregisters without destroying the wrapper, which also ends this
                    // loop.
                    if (now - backgroundTime.get() > 3 * 30 * 1000) {
                        if (AVSession.getSessionCount() > 0) {
                            if (debug) {
                                Logger.log(TAG, "RS -> has call")
                            }
                            restartBackgroundTimer()
                        } else {
                            if (debug) {
                                Logger.log(TAG, "RS -> BackgroundTask finish")
                            }
                            unregisterInternal(false)
                            EventBus.instance.post(EventBus.EventType.BACKGROUND_TASK_FINISH, null)
                        }
                    } else if (!isConnected) {
                        if (debug) {
                            Logger.log(TAG, "RS -> Trying to register in background")
                        }
                        register()
                    }
                } else if (!isConnected) {
                    if (debug) {
                        Logger.log(TAG, "RS -> Trying to register")
                    }
                    register()
                }
                sleep(1000)
            }
            if (debug) {
                Logger.log(TAG, "RS -> Registration thread finish his work")
            }
        }
    }

    /**
     * Retry loop run on connectionThread: tries a connect or reconnect whenever the retry time is
     * due, then waits on RegistrationService's monitor until the next try or a notify, and ends
     * once registering is false.
     */
    private object RegistrationLoop : Runnable {
        override fun run() {
            if (debug) {
                Logger.log(TAG, "RS -> Start register process in While")
            }
            while (registering.get()) {
                if (debug) {
                    Logger.log(TAG, "RS -> Start While loop")
                }
                // Without network the flag is cleared and continue sends control back to the while
                // check, which ends the loop.
                if (!SystemServiceManager.isNetworkConnected) {
                    registering.set(false)
                    continue
                }
                if (registering.get()) {
                    // nextRegisterTime is 0 on the first pass and after each callback reset, so
                    // the attempt is made at once.
                    if (nextRegisterTime == 0L || now >= nextRegisterTime) {
                        if (tcpConnectTime == 0L) {
                            tcpConnectTime = now
                        }
                        if (registered) {
                            if (debug) {
                                Logger.log(TAG, "RS -> Reconnect")
                            }
                            wrapper.reconnect(nextPort())
                        } else {
                            if (debug) {
                                Logger.log(TAG, "RS -> Start connect to server")
                            }

                            connectToServer()
                        }
                        // The time is set only if still registering, so a connected or failed
                        // callback that fired during the connect keeps its reset to 0 and the loop
                        // does not wait.
                        synchronized(RegistrationService) {
                            if (registering.get()) {
                                nextRegisterTime = now + 7 * 1000
                            }
                        }
                    }
                    // Right after an attempt nextRegisterTime is now + 7000, so the wait is 7002
                    // ms; a remaining time under 3000 ms, such as 1000, becomes 8000 ms.
                    var waitTime: Long =
                        nextRegisterTime - now + 2
                    if (waitTime < 3 * 1000) {
                        waitTime = 8 * 1000
                    }
                    EventBus.instance.post(EventBus.EventType.CONNECTION_STATUS_CHANGED, false)
                    if (debug) {
                        Logger.log(TAG, "RS -> Sleeping $waitTime sec")
                    }
                    // wait() releases the monitor, so callbacks can notify to end it early; with
                    // the flag clear or the time 0 the while check runs again at once.
                    synchronized(RegistrationService) {
                        if (registering.get() && nextRegisterTime != 0L) {
                            (RegistrationService as Object).wait(waitTime)
                        }
                    }
                    if (debug) {
                        Logger.log(TAG, "RS -> Finish sleeping $waitTime sec")
                    }
                }
            }
            if (debug) {
                Logger.log(TAG, "RS -> Finish while loop in registration Thread")
            }
            // Cleared last so register() can start a new loop thread. The flag is reset with it, so a
            // register() that found this thread still set is tried again by the watchdog.
            synchronized(LOCK) {
                registering.set(false)
                connectionThread.set(null)
            }
        }
    }

    /**
     * Reads the stored login details and opens a full connection; a missing device id is replaced
     * by a random UUID and saved so later connects send the same one.
     */
    private fun connectToServer() {
        val sipHost: String =
            ZangiEngine.getInstance().configurationService.getStringPrefDefault("SIP_HOST.com.beint.zangi.core.c.b", "")
        val username: String =
            ZangiEngine.getInstance().configurationService.getStringPrefDefault("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "")
        val password: String =
            ZangiEngine.getInstance().configurationService.getStringPrefDefault("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", DefaultValues.DEFAULT_PASSWORD)
        var udid: String? =
            ZangiEngine.getInstance().configurationService.getStringPrefDefault("PHONE_UDID.com.beint.zangi.core.c.b", null)
        if (udid == null) {
            udid = UUID.randomUUID().toString()
            ZangiEngine.getInstance().configurationService.setStringPref("PHONE_UDID.com.beint.zangi.core.c.b", udid, true)
        }
        val startCount: Int = ZangiEngine.getInstance().configurationService.getLaunchCount()
        val sessionCount: Int = ZangiEngine.getInstance().configurationService.getSessionCount()
        ZangiEngine.getInstance().configurationService.getStringPrefDefault("RTMP_HOST_v330.com.beint.zangi.core.c.b", null)
        ZangiEngine.getInstance().configurationService.setStringPref("RTMP_HOST_v330.com.beint.zangi.core.c.b", ZangiWrapper.getUrlByType(ApiMethod.SERVER.ordinal), true)
        var host: String? =
            ZangiEngine.getInstance().configurationService.getStringPrefDefault("RTMP_HOST_v330.com.beint.zangi.core.c.b", ZangiWrapper.getUrlByType(0))
        // The values setFlagForJid returns for JOIN_PUSH and SHOW_ONLINE_STATUS, taken from the
        // stored preferences, are sent to connect as useCall and showOnlineStatus.
        val useCall = ZangiEngine.getInstance().settingsService.setFlagForJid(Constants.JOIN_PUSH, ZangiEngine.getInstance().configurationService.getBoolPref(Constants.JOIN_PUSH, Constants.messagePreviewEnabled))
        val showOnlineStatus = ZangiEngine.getInstance().settingsService.setFlagForJid("SHOW_ONLINE_STATUS", ZangiEngine.getInstance().configurationService.getBoolPref("SHOW_ONLINE_STATUS", true))
        // nextPort() advances the port on every full connect, and the result becomes registered,
        // which decides between connect and reconnect on later attempts.
        registered = wrapper.connect(host, nextPort(), udid, sipHost, username, password, startCount, sessionCount, showOnlineStatus, useCall, inBackground)
    }
}
