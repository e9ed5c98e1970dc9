package com.zalrebex.zangi.screens.sms

import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.TextView
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.mediabrowser.ApplicationGalleryBrowser
import com.zalrebex.zangi.mediabrowser.MediaBrowserFragment
import com.zalrebex.zangi.mediabrowser.MediaBrowserUtils
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.services.playback.PlaybackModel
import com.upcosystems.upco.R

class MessageActionHandler internal constructor(private val screen: SmsConversationScreen) :
    ConversationAdapter.MessageActionListener {

    override fun openMediaBrowser(view: View, message: ZangiMessage, currentMsgId: String) {
        screen.hideSoftInput(screen.bottomSheet?.messageInput)
        screen.bottomSheet?.messageInput?.clearFocus()
        // Above API 18 this opens the in-app browser fragment; otherwise it starts the gallery
        // activity.
        if (Build.VERSION.SDK_INT > 18) {
            val time = System.currentTimeMillis()
            // Ignores taps less than 1000 ms after the last accepted one, so a double tap opens
            // one browser.
            if (time - screen.lastEventTime < 1000) {
                return
            }
            screen.lastEventTime = time
            val activity = screen.activity
            if (activity != null) {
                // Give the keyboard time to hide before opening the browser
                val delay = if (screen.isKeyboardVisible) {
                    screen.hideSoftInput(view)
                    100L
                } else {
                    0L
                }
                view.postDelayed({
                    screen.mediaBrowser = MediaBrowserFragment.newInstance(
                        screen, currentMsgId, message.chat
                    )
                    MediaBrowserUtils.open(
                        screen.mediaBrowser!!, activity.supportFragmentManager, R.id.drawer_layout
                    )
                }, delay)
            }
        } else {
            val chat = message.chat
            val messageId = message.msgId
            val intent = Intent(screen.activity, ApplicationGalleryBrowser::class.java)
            intent.putExtra("message_jid", chat)
            intent.putExtra("message_id", messageId)
            intent.putExtra("reverse_order", false)
            // Request code 500 identifies this result in onActivityResult.
            screen.startActivityForResult(intent, 500)
        }
        // Playback is stopped on both paths once the browser is requested.
        if (BaseScreen.getRecordService().playbackStatus == PlaybackModel.PlaybackStatus.IN_PLAY) {
            BaseScreen.getRecordService().stop()
        }
    }

    override fun scrollToBottom() {
        screen.loadRecordingState()
    }

    override fun isRecordAllowed(): Boolean = ChatScreenManager.isConversationsEnabled

    override fun startEditingMessage(message: ZangiMessage) {
        // Clears both the sheet's reply and the shared reply state so an edit never carries a
        // reply.
        if (screen.bottomSheet?.mReplyMessage != null) {
            screen.bottomSheet?.mReplyMessage = null
        }
        if (ChatScreenManager.getReplyMessage() != null) {
            ChatScreenManager.setReplyMessage(null)
        }
        screen.bottomSheet?.setEditedMessage(message)
        resetBottomSheetIfPlaying()
        screen.bottomSheet?.messageInput?.requestFocus()
        screen.bottomSheet?.messageInput?.let {
            // Puts the cursor after the last character of the existing text.
            it.setSelection(screen.bottomSheet?.messageInput?.text?.length ?: 0)
        }
        // onUnreadChanged takes the group flag as an int: 1 for a group, 0 otherwise.
        val isGroup = if (screen.conversation?.isGroup == true) 1 else 0
        screen.chatController?.onUnreadChanged(
            screen.bottomSheet?.isEditMode == true, screen.conversation?.conversationJid, isGroup
        )
    }

    override fun isKeyboardOrSmilesVisible(): Boolean =
        (screen.bottomSheet != null && screen.bottomSheet!!.keyboardIsOpen)
                || (screen.bottomSheet?.chatSmilesView != null
                && screen.bottomSheet!!.chatSmilesView?.visibility == View.VISIBLE)

    /**
     * Returns true when the conversation, group or member list is null, because null != false.
     */
    override fun isOwnerOfGroup(): Boolean =
        screen.conversation?.zangiGroup?.actualMembers
            ?.contains(ChatMember(screen.identityUsername, MemberRole.OWNER)) != false

    override fun onMessageRemoved(message: ZangiMessage) = screen.openContactInfo(message)

    override fun notifyMessageUpdated(isMessageRemoved: Boolean, zangiMessage: ZangiMessage) {
        screen.showReplyMessage(isMessageRemoved, zangiMessage)
    }

    override fun scrollToMessage(messageId: Long) {
        val isContains = screen.chatAdapter?.messages?.any { it.id == messageId } ?: false
        if (!isContains) {
            // The target is not in the loaded list, so messages are fetched off the UI thread.
            // Showing them and scrolling then happen back on the UI thread.
            Thread {
                val messages = screen.chatController?.getMessages(
                    screen.conversation?.conversationJid, 300, 0, messageId
                )
                screen.activity?.runOnUiThread {
                    screen.showMessages(messages, true)
                    screen.setConversationId(messageId)
                    screen.scrollToMessage(messageId)
                }
            }.start()
        } else {
            screen.setConversationId(messageId)
            screen.scrollToMessage(messageId)
        }
    }

    override fun hideScrollButton() {
        screen.conversationScreen?.scrollButton?.visibility = View.GONE
    }

    override fun setInputEnabled(isEnabled: Boolean) = screen.toggleSendButton(isEnabled)

    override fun getInfoNewMessageView(): TextView? = screen.conversationScreen?.mInfoNewMessage

    override fun setInfoClickListener(infoClickListener: View.OnClickListener) {
        screen.conversationScreen?.infoNewMessage?.setOnClickListener(infoClickListener)
        screen.conversationScreen?.infoNewMessage?.visibility = View.VISIBLE
    }

    override fun stopPlayback() {
        if (BaseScreen.getRecordService().playbackStatus == PlaybackModel.PlaybackStatus.IN_PLAY) {
            BaseScreen.getRecordService().stop()
        }
    }

    override fun hideNewMessageInfo() {
        screen.conversationScreen?.infoNewMessage?.visibility = View.GONE
    }

    /**
     * Resets the sheet only while a recording is playing.
     */
    override fun resetBottomSheetIfPlaying() {
        if (BaseScreen.getRecordService().playbackStatus == PlaybackModel.PlaybackStatus.IN_PLAY) {
            screen.bottomSheet?.backToFirstState()
        }
    }

    override fun setTransparentLayerVisible(visible: Boolean?) {
        // visible must not be null, or this throws.
        screen.conversationScreen?.showTransparentLayerOnBackground(visible!!)
    }

    override fun hideKeyboardAndResetSheet() {
        screen.bottomSheet?.keyboardIsOpen = false
        screen.hideSoftInput(screen.bottomSheet?.messageInput)
        screen.bottomSheet?.backToFirstState()
    }

    override fun isAtBottom(): Boolean = screen.isMessagesLoading

    override fun showMessageInfo(zangiMessage: ZangiMessage) {
        if (screen.isAdded) screen.applySmileInfo(zangiMessage)
    }
}
