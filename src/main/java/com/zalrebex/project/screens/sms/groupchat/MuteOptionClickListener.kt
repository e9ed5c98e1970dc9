/*
 * Dialog click handler that maps the chosen row of a mute options list to the mute service for one
 * conversation.
 */
package com.zalrebex.project.screens.sms.groupchat

import android.content.DialogInterface
import com.zalrebex.zangi.core.mute.MuteSetting as Mute
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.items.MuteItem as MuteListItem
import java.util.ArrayList

internal class MuteOptionClickListener(
    private val muteList: ArrayList<*>,
    private val conv: Conversation
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // which is the row index, so the list order must match the dialog's items.
        val listItem = muteList[which]
        val muteType = (listItem as MuteListItem).muteType
        if (muteType != null) {
            // Every timed duration and MUTED_FOREVER go through setMuteType; any other type, or a
            // null one, changes nothing.
            when (muteType) {
                Mute.MuteType.NOT_MUTED -> GroupInfoFragmentView.zangiMuteService.unmute(conv)
                Mute.MuteType.MUTED_15_MIN, Mute.MuteType.MUTED_60_MIN, Mute.MuteType.MUTED_8_HRS, Mute.MuteType.MUTED_24_HRS, Mute.MuteType.MUTED_FOREVER -> GroupInfoFragmentView.zangiMuteService.setMuteType(
                    conv,
                    muteType
                )

                else -> {
                    return
                }
            }
        }
    }
}
