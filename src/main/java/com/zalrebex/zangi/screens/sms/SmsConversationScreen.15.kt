package com.zalrebex.zangi.screens.sms

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.Spanned
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.bottomPanel.BottomBar
import com.zalrebex.zangi.bottomPanel.BottomSheet
import com.zalrebex.zangi.core.listeners.UpdateListener
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.ChatController
import com.zalrebex.zangi.core.utils.CoreUtils
import com.zalrebex.zangi.core.utils.EventBus
import com.zalrebex.zangi.loader.MessageLoader
import com.zalrebex.zangi.loader.MessageLoaderCallback
import com.zalrebex.zangi.loader.MessageLoaderListener
import com.zalrebex.zangi.mediabrowser.MediaBrowserView
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationTitleView
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.screens.ChatScreenState
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ConversationTitleProvider
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment
import com.zalrebex.zangi.screens.gifs.GifsView
import com.zalrebex.zangi.screens.phone.VideoCallScreen
import com.zalrebex.zangi.screens.widget.ChatWidget
import com.zalrebex.zangi.utils.SmileyParser
import com.upcosystems.upco.R
import java.util.Timer

/**
 * Fragment that shows one conversation and handles callbacks from its title bar, input panel,
 * message loader, contacts picker, GIF view and media browser.
 */
class SmsConversationScreen : BaseScreenFragment(), ConversationTitleView.Listener, ConversationTitleProvider,
        ConversationScreen.Listener, ChatWidget.Listener, MessageLoaderCallback, MessageLoaderListener,
        ExtendedBar.Listener, GifsView.Listener, ContactsTabFragment.ContactActionListener,
        FilterableContactsAdapter.Listener, MediaBrowserView.Listener, BottomSheet.Listener, UpdateListener {

    interface VisibilityListener {
        fun onStateChanged(visible: Boolean)
    }

    enum class MenuId {

        CALL_MENU_ID,
        ADD_CONTACT_MENU_ID,
        SEARCH_MENU_ID,
        SHARED_MEDIA_MENU_ID,
        ARROW_UP_MENU_ID,
        ARROW_DOWN_MENU_ID,
        VIDEO_CALL_MENU_ID
    }

    /**
     * Values do not follow declaration order (INFO_BUTTON is 2, FORWARD_BUTTON is 3), so match
     * actions by value, never by ordinal.
     */
    enum class MessageAction(val value: Int) {
        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4),
        REPLY_BUTTON(5);
    }

    private var messageAdapter: ConversationAdapter? = null
    private var bottomSheet: BottomSheet? = null
    private var hasRecordPermission: Boolean = false
    private var conversation: Conversation? = null
    private var conversationScreen: ConversationScreen? = null
    private var titleView: ConversationTitleView? = null
    private var lastTime: Long = 0
    private var pollTimer: Timer? = null
    private var sharedMediaMenuItem: MenuItem? = null
    private var contactsFragment: ContactsTabFragment? = null
    private var conversationPresenter: ChatScreenManager? = null
    private var messageLoader: MessageLoader? = null
    private var isLoading: Boolean = false
    private var chatService: ChatController? = null
    private var editingState: Boolean = false
    private var editMode: Boolean = false
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { }
    private var baseMargin: Int = 0
    private var dragOffset: Float = 0f
    private var recordState: ChatScreenManager.InputMode? = null

    override fun setEditingState(visible: Boolean) {
        this.editingState = visible
    }

    /**
     * Hands the current input text to chatService only while editMode is set.
     */
    override fun sendTypedText() {
        val text = bottomSheet?.getMessageInput()?.text.toString()
        if (editMode) {
            chatService?.requestConversationText(
                conversation,
                text
            ) {
                // The callback may run after the fragment is detached, so context and conversation
                // are checked again.
                if (context != null && getConversation() != null) {
                    sendMessageTo(null, getConversation()?.conversationJid)
                }
            }
        }

    }


    // Applies the new text to the message locally and sends an edit message for it
    private fun editMessage(item: ZangiMessage, text: String?) {
        text?.trim()
        bottomSheet?.setText("")
        bottomSheet?.changeSendButtonVisability(false)
        bottomSheet?.editedMessage = null
        // Unchanged text is neither stored nor sent; the list is only redrawn.
        if (text == item.msg) {
            messageAdapter?.refresh()
            return
        }
        item.msg = text ?: ""
        item.isEdited = true
        // Cached measurements and smile/link flags described the old text, so they are reset and
        // the info is stored again.
        item.zangiMessageInfo?.apply {
            this.width = -1f
            this.setlWidth(-1f)
            this.hasSmile = -1
            this.hasLink = 0

        }
        conversationService.updateMessageInfo(item.zangiMessageInfo)
        item.imageUrl = null
        item.extra = ""
        item.title = ""
        item.description = ""
        item.cannonicalUrl = null
        // Drop the cached spanned text for this msgId so the adapter does not render the old text.
        messageAdapter?.helper?.getSpannedTexts()?.let {
            (it as MutableMap<String, Spanned>).remove(item.msgId)
        }
        // The link may have changed, so preview fields were cleared above and the stored preview
        // is removed too.
        conversationService.clearLinkPreview(item.msgId)
        messageAdapter?.replaceMessage(item)
        messageAdapter?.g()
        conversationService.updateMessage(item)
        // A separate edit message is sent: rel holds the edited message's msgId, time keeps the
        // original time, and msgId is "msgId" followed by the current millisecond clock.
        val item2 = com.zalrebex.zangi.core.model.sms.ZangiMessage()
        item2.to = conversation!!.conversationJid
        item2.chat = conversation!!.conversationJid
        item2.from = identityUsername
        item2.isIncoming = false
        item2.isGroup = conversation!!.isGroup
        item2.msg = text ?: ""
        item2.messageType = MessageType.edit
        item2.msgInfo = ""
        item2.rel = item.msgId
        item2.msgId = "msgId" + System.currentTimeMillis()
        item2.time = item.time
        item2.convId = item.convId
        // A chat with one's own username is personal; personal edits are sent without notifying a
        // recipient.
        item2.isPersonal = conversation!!.conversationJid == identityUsername
        item2.imageUrl = null
        updateMessageStatus(item)
        messageService.sendMessage(item2, com.zalrebex.zangi.core.endtoend.enums.CryptType.NEED_TO_ENCRYPT)
        if (!item2.isPersonal) {
            messageService.notifyRecipient(item2, item2.to)
        }

        messageAdapter?.refresh()
        val lastMessage = conversationService.getLastMessage(conversation!!.conversationJid)
        // Only when the edited message is the conversation's last message are the conversation
        // preview and CONVERSATION_CHANGED listeners updated.
        if (lastMessage != null && lastMessage.id == item.id) {
            val zangiMessageManager = Engine.getInstance().getZangiMessageManager()
            zangiMessageManager.updateLastMessage(conversation, item, null)
            sendMessageTo(item, item.chat)
            val intent = Intent()
            intent.putExtra("com.upcosystems.upco.c_jid", conversation!!.conversationJid)
            EventBus.instance.post(EventBus.Event.CONVERSATION_CHANGED, intent)
        }
    }

    /**
     * getChildAt returns null for an index outside the attached children, and the safe call then
     * selects nothing.
     */
    private fun updateMessageSelection(selection: List<ZangiMessage>) {
        messageAdapter?.selectMessages(selection)
        if (!CallingFragmentActivity.chatScreenButtonsState) {
            isLoading = false
            if (selection.size > 0) {
                conversationScreen?.recyclerView?.getChildAt(selection.size - 3)?.isSelected = true
            } else {
                conversationScreen?.recyclerView?.getChildAt(0)?.isSelected = true
            }
            conversationScreen?.recyclerView?.isFocusableInTouchMode = false
        }
    }

    /**
     * A null message is ignored, and nothing happens while replies are disabled.
     */
    fun showReplyMessage(isReply: Boolean, message: ZangiMessage?) {
        if (message == null) return
        if (ChatScreenState.isReplyEnabled()) {
            // An active voice recording is stopped before the reply view is shown.
            if (bottomSheet?._audioWaveView?.visibility == View.VISIBLE) {
                stopAudioRecording()
            }
            hideKeyboard(false)
            bottomSheet?.deleteReplyView()
            if (isReply) {
                // hasSmile 0 means plain text, used as is; otherwise emoji spans are built unless
                // the adapter already cached them.
                if (message.zangiMessageInfo != null && message.zangiMessageInfo!!.hasSmile == 0) {
                    bottomSheet?.initReplyView(context!!, message, message.msg!!)
                } else {
                    val spannedMessages = messageAdapter?.getSpannedMessages()
                    if (spannedMessages != null && !spannedMessages.containsKey(message.msgId)) {
                        val mm = message.msg
                        val stringBuilder = StringBuilder()
                        if (SmileGetterItem.parseEmojisResult(mm, stringBuilder)) {
                            val html = stringBuilder.toString()
                            val spanned = Html.fromHtml(html, SmileGetterItem(context!!.resources, false), null)
                            SmileyParser.addSmileSpans(stringBuilder, spanned)
                            bottomSheet?.initReplyView(context!!, message, spanned ?: CoreUtils.emptyValue())
                        } else {
                            bottomSheet?.initReplyView(context!!, message, mm!!)
                        }
                    } else {
                        // Reuses the spanned text the adapter already built for this message.
                        bottomSheet?.initReplyView(context!!, message, messageAdapter!!.getSpannedMessages()!![message.msgId]!! as CharSequence)
                    }
                }
            }
            bottomSheet?.setReplyViewShow(true)
            bottomSheet?.getMessageInput()?.requestFocus()
        }
    }


    private fun updateReplyOrEditState(conversation: Conversation?, text: CharSequence?, isSendDraft: Boolean) {
        // While the GIF bar is open, the state is saved only when a draft is being sent.
        if (bottomSheet?.getChatSmilesView()?.getBottomBar()?.getBottomBarState() == BottomBar.BottomBarState.GIF && !isSendDraft) return
        if (editMode) {
            this.conversation?.setReplyMessageId(bottomSheet?.mReplyMessage?.id)
            this.conversation?.setEditMessageId(bottomSheet?.getEditedMessage()?.id)
            chatService?.requestConversationText(this.conversation, text) {
                if (context != null && getConversation() != null) {
                    sendMessageTo(null, getConversation()?.conversationJid)
                }
            }
        }
    }

    /**
     * Order matters: typed text is handled first, then the conversation's state, draft, edit and
     * reply are restored into the input panel before it is reset and shown.
     */
    fun applyConversation(conversation: Conversation?, updateMessageInput: Boolean) {
        sendTypedText()
        loadConversationState(conversation)
        restoreIncompleteText(conversation)
        showEditMessage(conversation)
        restoreReplyMessage(conversation)
        removeGifs()
        if (!updateMessageInput) {
            // Conversations coming from the server show the input panel only when isFromServer is
            // false.
            if (conversation != null && !conversation!!.isFromServer()) {
                bottomSheet?.setVisibility(View.VISIBLE)
            }
        } else {
            if (conversation != null && !conversation!!.isFromServer()) {
                bottomSheet?.setVisibility(View.VISIBLE)
            }
            focusMessageInput(bottomSheet?.getMessageInput())
            bottomSheet?.backToFirstState()
        }
        if (conversation != null) {
            // A new conversation shows the contacts picker to choose a recipient.
            if (conversation!!.isNew) {
                showContactsFragment()
            } else {
                removeContactsFragment()
            }
            updateTitle()
        }

        if (this.conversation?.isGroup == true) {
            if (conversation != null) {
                titleView?.setOnlineStatus(ConversationTitleView.OnlineStatusType.GROUP, conversation.getConversationMembersString(
                                getString(R.string.members_lowercase_text),
                                getString(R.string.group_delete_title)) ?: "")
            }
        } else if (this.conversation?.isSystemMessage == true) {
            titleView?.setOnlineStatus(ConversationTitleView.OnlineStatusType.SYSTEM_MESSAGE, -1)
        } else {
            titleView?.setOnlineStatus(ConversationTitleView.OnlineStatusType.TAB_FOR_INFO, -1)
        }
        // Portrait is forced while VideoCallScreen requires it; otherwise an existing portrait
        // lock is lifted.
        if (VideoCallScreen.forcePortraitOrientation) {
            activity?.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        } else if (activity != null && activity?.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            activity?.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
        }
        // Posted to the main looper so the keyboard is shown after the current pass; the presenter
        // is checked again when it runs.
        if (this.conversation?.isGroup != true && this.conversation?.isPersonal != true && pollTimer != null && conversation?.getContactNumber()?.firstContact == null) {
            Handler(Looper.getMainLooper()).post {
                if (conversationPresenter != null) {
                    setKeyboardVisible(true)
                }
            }
        }
        // Loading and read marking apply only to existing conversations; marking read runs on the
        // thread pool, off the main thread.
        if (conversation != null && !conversation.isNew) {
            updateSendVoiceButton()
            if (conversationPresenter != null) {
                conversationPresenter?.bind(messageLoader!!, this)
            }
            AsyncTask.THREAD_POOL_EXECUTOR.execute(Runnable { markConversationRead() })
        }
        updateUnreadMessages()
        // The kick layout is hidden when the group's actual members include the user as OWNER,
        // shown otherwise, and hidden for conversations without group members.
        if (this.conversation != null && this.conversation!!.getZangiGroup() != null && this.conversation!!.getZangiGroup()!!.getActualMembers() != null) {
            if (this.conversation!!.getZangiGroup()!!.getActualMembers()?.contains(ChatMember(identityUsername, MemberRole.OWNER))!!) {
                conversationScreen?.isVisibleKickBottomLayout(false)
            } else {
                conversationScreen?.isVisibleKickBottomLayout(true)
            }
        } else if (conversationScreen?.getMKickBottomLayout() != null) {
            conversationScreen?.isVisibleKickBottomLayout(false)
        }
        resetBottomSheet()
        activity?.invalidateOptionsMenu()
        // Recording mode is cleared before the panel refresh so the panel is drawn in its normal
        // input state.
        recordState = ChatScreenManager.InputMode.NONE
        refreshInputPanel()
    }

    companion object
}
