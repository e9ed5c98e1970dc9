/*
 * Shows an alert saying storage is full. It has a close button and a storage settings button,
 * which OpenStorageClickListener handles.
 */
package com.zalrebex.project.screens.sms

import com.zalrebex.project.R
import com.zalrebex.zangi.utils.DialogUtils

internal class MemoryFullRunnable(val view: ConversationView) : Runnable {
    override fun run() {
        DialogUtils.showAlertDialog(view.context, R.string.titel_zangi, R.string.full_memory_text,
                R.string.close, R.string.storage_settings_text, null, OpenStorageClickListener(this), true)
    }
}
