/*
 * Handles incoming FCM data messages: each one adds SignalingEventManager as a signaling listener
 * and posts onReceive to the main thread. onReceive drops the message unless a push token is
 * stored and a sender is set. It then dispatches on status_zangi: call, message, missed and, in
 * testing mode, Postman pushes take a wake lock, and NewUser pushes also flag the joined contact's
 * number and show a notification. Finally it sends a signaling ping and, in testing mode,
 * schedules PushTestTask.
 */
package com.zalrebex.zangi.push

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.managers.DeviceManager
import com.zalrebex.zangi.core.managers.SystemServiceManager
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.services.impl.ContactSyncManager
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.DefaultValues
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.managers.SignalingEventManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.upcosystems.upco.R

class FireBaseListener : FirebaseMessagingService() {
    var ctx: Context? = null
    /**
     * Main-looper handler, so onReceive and PushTestTask run on the main thread instead of the
     * thread that delivers the message.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    override fun onMessageReceived(message: RemoteMessage) {
        Logger.i(FireBaseListenerTag.getTag(), "BT - > onMessageReceived start")

        super.onMessageReceived(message)
        val gcmI = message.from
        val dat = message.data

        // Added on every message before the handling is queued; whether repeated adds are ignored
        // depends on the signaling service.
        Engine.getInstance().getSignalingService().addListener(SignalingEventManager)
        // Posting returns immediately, so the Finish log below is written before onReceive has
        // run.
        mainHandler.post {
            onReceive(applicationContext, dat, gcmI)
        }
        Logger.i(FireBaseListenerTag.getTag(), "BT - > onMessageReceived Finish")
    }

    fun acquireLockForDevice() {
        // Xiaomi, Huawei and Asus devices get a full wake lock, all others a partial one, both
        // requested with 5000L.
        if ((DeviceManager.isXiaomi() || DeviceManager.isHuawei()) || DeviceManager.isAsus()) {
            SystemServiceManager.acquireFullWakeLock(5000L)
            Logger.i(FireBaseListenerTag.getTag(), "BT -> FULL WAKE LOCK REQUESTED")
        } else {
            SystemServiceManager.acquirePowerLock(5000L)
            Logger.i(FireBaseListenerTag.getTag(), "BT -> PARTIAL WAKE LOCK REQUESTED")
        }

        Logger.i(FireBaseListenerTag.getTag(), String.format("BT -> Engine started = %b,  Signaling registered =%b", Engine.getInstance().isStarted(), Engine.getInstance().getSignalingService().isRegistered()))
    }

    fun onReceive(context: Context, intent: Map<*, *>, temp: String?) {
        Logger.i(FireBaseListenerTag.getTag(), "BT - > FCM/firebase DATA onReceive  intent = $intent")
        ctx = context

        // PushManager stores this token only after the server accepts it, so a null value is read
        // as logged out and the message is dropped without a ping.
        val regId = Engine.getInstance().getConfigurationService().getString(DefaultValues.PUSH_TOKEN, null)
        if (regId == null) {
            Logger.e(FireBaseListenerTag.getTag(), "BT -> !!!!!Device ID is NULL logged out")
            return
        }

        if (null == temp) {
            Logger.e(FireBaseListenerTag.getTag(), "BT -> !!!!!Invalid Device Token old")
            return
        }

        run {
            Logger.i(FireBaseListenerTag.getTag(), "BT -> !!!!!GCM message status= " + intent["status_zangi"])
            // Matching ignores case; a missing status_zangi key yields null, matches no branch and
            // ends in the warning log.
            if ("Call".equals(intent["status_zangi"] as String?, ignoreCase = true)) {
                acquireLockForDevice()
            } else if (AppConstants.isTestingMode && "Postman".equals(intent["status_zangi"] as String?, ignoreCase = true)) {
                acquireLockForDevice()
                Engine.getInstance().showNotification(intent["contact_name"] as String?, intent["message_zangi"] as String?)
            } else if ("Message".equals(intent["status_zangi"] as String?, ignoreCase = true)) {
                acquireLockForDevice()
            } else if ("NewUser".equals(intent["status_zangi"] as String?, ignoreCase = true)) {
                acquireLockForDevice()
                var number = intent["from_zangi"] as String?
                Logger.i(FireBaseListenerTag.getTag(), "!!!!!Joined number=$number")
                var contact: Contact? = ContactSyncManager.findContactByNumber(number)
                if (contact == null) {
                    // Retry with the country code replaced by a leading zero
                    number?.let {
                        val countryCode = PhoneUtils.getDefaultZipCode()
                        // Example: with code 44, 447700900123 becomes 07700900123; a number
                        // without that prefix just gets a 0 in front, and number keeps the new
                        // form even if this second lookup also fails.
                        val recomposePhone = "0" + it.removePrefix(countryCode)
                        number = recomposePhone
                    }
                    contact = ContactSyncManager.findContactByNumber(number)
                }
                // Only entries whose e164 or raw number equals number, possibly the zero-prefixed
                // form, are flagged and saved.
                number?.let { number ->
                    contact?.contactNumbers?.forEach {
                        if (number == it.e164Number || number == it.number) {
                            it.setZangi(1)
                            ZangiEngine.getInstance().getMessageStorage().updateContactNumber(it, contact)
                        }
                    }
                }
                contact?.let {
                    val justJoined = "${it.name} ${context.getString(R.string.just_joined_to)}"
                    Engine.getInstance().showContactNotification(R.drawable.join_icon_notification, justJoined, contact, number)
                }
            } else if ("Missed".equals(intent["status_zangi"] as String?, ignoreCase = true)) {
                acquireLockForDevice()
            } else {
                Logger.i(FireBaseListenerTag.getTag(), "BT -> Unnormal push WAAAARRRRRRRRRNNNNIIIIIIINNNNNNGGGGGGGGGGGGGGGGGG")
            }
        }

        Logger.i(FireBaseListenerTag.getTag(), "BT -> PING-PONG onReceive END  intent = $intent")
        // Every message that passed the token and sender checks triggers a ping, whatever its
        // status.
        ZangiEngine.getInstance().getSignalingService().sendPing()
        if (AppConstants.isTestingMode) {
            // The delay is 4000 ms; the task captures the message data for its log.
            mainHandler.postDelayed(PushTestTask(intent), 4000)
        }
    }

    // Shows a test notification when signaling is still not registered after the push
    private class PushTestTask constructor(private val map: Map<*, *>) : Runnable {
        override fun run() {
            // Registration is checked when the task runs, not when it was scheduled.
            if (!Engine.getInstance().getSignalingService().isRegistered()) {
                Logger.i(FireBaseListenerTag.getTag(), "BT -> PUSH TEST $map")
                Engine.getInstance().showNotification("Test", "PushTest")
            }
        }
    }
}
