package com.zalrebex.zangi.screens.sms

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

/**
 * The quick-reply popup: hosts QuickChatFragment for the message named by the
 * "com.upcosystems.upco.QUICK_SMS_VALUE" extra. While it is open, new messages of the same chat go
 * to it instead of opening another popup (ChatScreenManager reads isQuickChatOpened).
 */
class QuickChatActivity : AppModeNotifierActivity() {

    companion object {
        @JvmStatic
        var isQuickChatOpened = false
            private set
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this)
        container.id = View.generateViewId()
        setContentView(container)
        isQuickChatOpened = true
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(container.id, QuickChatFragment()).commit()
        }
    }

    override fun onDestroy() {
        isQuickChatOpened = false
        super.onDestroy()
    }
}
