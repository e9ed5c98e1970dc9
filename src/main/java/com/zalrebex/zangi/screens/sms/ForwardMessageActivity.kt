package com.zalrebex.zangi.screens.sms

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

/**
 * Hosts MessageForwardFragment, which reads what to forward from this activity's intent
 * (AppConstants.forwardMessage* extras) and lets the user pick the chats to send it to (FORWARD mode).
 */
class ForwardMessageActivity : AppModeNotifierActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this)
        container.id = View.generateViewId()
        setContentView(container)
        if (savedInstanceState == null) {
            val fragment = MessageForwardFragment()
            fragment.setMode(MessageForwardFragment.ForwardMode.FORWARD)
            supportFragmentManager.beginTransaction().replace(container.id, fragment).commit()
        }
    }
}
