/*
 * Answers the conversation list's delegate callbacks by acting on the ConversationView and its
 * bottom sheet. Starting an edit and replying cannot both be pending, because an edit first clears
 * the reply target in both the bottom sheet and ChatScreenManager. Playback checks read the
 * RecordService from BaseScreenFragment and act only when the media state is IN_PLAY. Most
 * callbacks do nothing when the screen, its bottom sheet or its conversation view is null.
 */
package com.zalrebex.zangi.screens.sms

import android.app.AlertDialog
import android.text.format.DateFormat
import com.zalrebex.project.adapter.ConversationAdapter
import com.zalrebex.project.screens.sms.ConversationView
import com.zalrebex.zangi.controllers.RecordService
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ChatScreenManager
import com.upcosystems.upco.R
import java.util.Date

/**
 * The message list's delegate on the chat screen: edit, reply, info, the selection count for the
 * extended bar, and playback.
 */
class MessageActionHandler internal constructor(private val screen: ConversationView) :
    ConversationAdapter.ConversationAdapterDelegate {

    /**
     * Both reply holders are cleared before editedMessage is set, so only the edit remains
     * pending.
     */
    override fun startEditingMessage(message: ZangiMessage) {
        val bottomSheet = screen.getBottomSheet()
        if (bottomSheet?.mReplyMessage != null) {
            bottomSheet.mReplyMessage = null
        }
        if (ChatScreenManager.replyMessage != null) {
            ChatScreenManager.replyMessage = null
        }
        bottomSheet?.editedMessage = message
        // While a recording is playing, the bottom sheet goes back to its first state before the
        // input takes focus.
        resetBottomSheetIfPlaying()
        bottomSheet?.messageInput?.requestFocus()
        bottomSheet?.messageInput?.let {
            // The cursor goes to the end of the existing text. When the text is null, the cursor
            // goes to position 0.
            it.setSelection(it.text?.length ?: 0)
        }
    }

    override fun replyToMessage(message: ZangiMessage) {
        screen.onManuReplyButtonClick(true, message)
    }

    /** Shows when the message was sent and how far it got (sent, delivered, seen). */
    override fun showMessageInfo(zangiMessage: ZangiMessage) {
        val context = screen.context ?: return
        // The time is read as epoch milliseconds and formatted with the device's date and time
        // formats. The status is shown as its string form.
        val time = DateFormat.getDateFormat(context).format(Date(zangiMessage.time)) + " " +
                DateFormat.getTimeFormat(context).format(Date(zangiMessage.time))
        AlertDialog.Builder(context)
            .setTitle(R.string.msg_status_info)
            .setMessage("$time\n${zangiMessage.status}")
            .setPositiveButton(R.string.close, null)
            .show()
    }

    override fun setSelectedCount(count: Int) {
        screen.setCount(count)
    }

    /**
     * The user counts as owner when the member list contains a ChatMember built from their
     * username with the OWNER role. Because the check is != false, a null conversation, group or
     * member list also returns true.
     */
    override fun isOwnerOfGroup(): Boolean =
        screen.getConversation()?.zangiGroup?.actualMembers
            ?.contains(ChatMember(screen.username, MemberRole.OWNER)) != false

    override fun stopPlayback() {
        // Playback is stopped only in the IN_PLAY state. Any other state is left as it is.
        if (BaseScreenFragment.getRecordService().mediaPlayState == RecordService.MediaState.IN_PLAY) {
            BaseScreenFragment.getRecordService().stopMedia()
        }
    }

    override fun hideNewMessageInfo() {
        // Hides the new-message banner. Nothing happens when there is no conversation screen.
        screen.getConversationScreen()?.infoNewMessage?.visibility = android.view.View.GONE
    }

    private fun resetBottomSheetIfPlaying() {
        if (BaseScreenFragment.getRecordService().mediaPlayState == RecordService.MediaState.IN_PLAY) {
            screen.getBottomSheet()?.backToFirstState()
        }
    }
}
