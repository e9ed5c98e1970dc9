/*
 * Takes typing data sent as an Intent and reads its serialized typing object. If the object
 * belongs to the open conversation, it posts TypingStateRunnable to the main looper to show it.
 */
package com.zalrebex.project.screens.sms

import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.zalrebex.zangi.core.model.sms.TypingObject
import com.zalrebex.project.core.utils.Log

internal class TypingIntentHandler(val view: ConversationView) : Function1<Any?, Unit> {
    override fun invoke(data: Any?) {
        // Data that is not an Intent is ignored.
        val intent = data as? Intent ?: return
        val typingObject = intent.getSerializableExtra(" TYPING_INFO")
        if (typingObject != null) {
            if (view.activity == null) {
                return
            }
            // Personal conversations are skipped. The typing object is used only when its jid
            // equals the conversation's jid.
            if (view.conversation == null || !view.conversation!!.isPersonal) {
                if ((typingObject as TypingObject?)!!.jid == view.conversation?.conversationJid) {
                    Log.i("TIMER_TYPING", "TYPING STATUS ======" + typingObject)
                    Handler(Looper.getMainLooper()).post(TypingStateRunnable(this, typingObject))
                }
            }
        }
    }
}
