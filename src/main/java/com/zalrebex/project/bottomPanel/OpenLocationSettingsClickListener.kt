/*
 * Dialog click listener that opens the system location source settings from the current chat
 * activity.
 */
package com.zalrebex.project.bottomPanel

import android.content.DialogInterface
import android.content.Intent
import com.zalrebex.zangi.screens.ChatScreenManager as ConversationManager

internal object OpenLocationSettingsClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val settingsIntent = Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        // NO_HISTORY keeps the settings screen out of the back stack once the user leaves it.
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        // If the activity reference is missing or cleared, no settings screen opens.
        ConversationManager.fragmentActivityRef?.get()?.startActivity(settingsIntent)
    }
}
