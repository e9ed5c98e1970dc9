/*
 * Started with the STARTFOREGROUND_ACTION action, the service reads a notification id, icon id and
 * text from the intent's extras and moves itself to the foreground with the notification
 * CallNotifier builds. It allows no binding.
 */
package com.zalrebex.zangi.services.call_service_forground

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.zalrebex.zangi.core.notification.CallNotifier

/** Keeps the app in the foreground during a call, showing the call notification. */
class ForegroundService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or any other action does nothing; absent extras give 0 and empty text.
        if (intent?.action == "STARTFOREGROUND_ACTION") {
            val id = intent.getIntExtra("STOPFOREGROUND_NOTIFICATION_ID", 0)
            val drawableId = intent.getIntExtra("STOPFOREGROUND_DRAWABLE_ID", 0)
            val text = intent.getStringExtra("STOPFOREGROUND_NOTIFICATION_TEXT") ?: ""
            startForeground(id, CallNotifier.build(this, drawableId, null, text))
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated without a new
        // start request.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
