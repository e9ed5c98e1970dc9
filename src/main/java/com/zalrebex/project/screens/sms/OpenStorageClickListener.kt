/*
 * Handles the storage settings button on the full-memory alert. It starts the system internal
 * storage settings screen from the conversation view with request code 0.
 */
package com.zalrebex.project.screens.sms

import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings

internal class OpenStorageClickListener(private val listener: MemoryFullRunnable) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        val settingsInternalIntent = Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS)
        listener.view.startActivityForResult(settingsInternalIntent, 0)
    }
}
