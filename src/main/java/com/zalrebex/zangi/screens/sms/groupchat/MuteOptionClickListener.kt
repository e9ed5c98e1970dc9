/*
 * Maps the tapped row of a mute options dialog to a mute action on the conversation: NOT_MUTED
 * unmutes it, and each timed or permanent option sets that mute type.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.content.DialogInterface
import com.zalrebex.zangi.core.mute.MuteSetting.MuteType
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.items.MuteItem

internal class MuteOptionClickListener(
    private val muteList: ArrayList<MuteItem>,
    private val conversation: Conversation
) : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        // i indexes muteList directly, so the dialog's rows must be in the same order as the list.
        val mute = muteList[i]
        val type = mute.muteType
        if (type != null) {
            when (type) {
                MuteType.NOT_MUTED -> {
                    GroupInfoFragmentView.getMuteController().unmute(conversation)
                }
                MuteType.MUTED_15_MIN, MuteType.MUTED_60_MIN, MuteType.MUTED_8_HRS, MuteType.MUTED_24_HRS, MuteType.MUTED_FOREVER -> {
                    GroupInfoFragmentView.getMuteController().setMute(conversation, type)
                }
                else -> {
                }
            }
        }
    }
}
