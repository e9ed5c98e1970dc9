package com.zalrebex.project.screens.sms

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.adapter.ConversationAdapter
import com.zalrebex.project.adapter.FilterableContactsAdapter
import com.zalrebex.project.bottomPanel.BottomSheet
import com.zalrebex.project.call.CallHelper
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.enums.SearchBy
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.IConversationPresenter
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.interfaces.ChatStateListener
import com.zalrebex.project.interfaces.MessageClickHandler
import com.zalrebex.project.keypadUtils.ZKeyboardHeightObserver
import com.zalrebex.project.managers.DrawableManager
import com.zalrebex.project.mediabrowser.ImageBrowser
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.ConversationScreen
import com.zalrebex.project.screens.ConversationTitleView
import com.zalrebex.project.screens.ExtendedBar
import com.zalrebex.project.screens.IConversationView
import com.zalrebex.project.screens.contacts.ScreenTabContacts
import com.zalrebex.project.screens.gifs.GifPreviewFragment
import com.zalrebex.project.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.project.screens.widget.ToolbarSearchView
import com.zalrebex.project.services.impl.MediaRecordAndPlay
import java.io.File
import java.io.IOException

class ConversationView
constructor() : BaseScreen(), ConversationTitleView.ConversationToolBarDelegate, IConversationView, ConversationScreen.ConversationScreenDelegate, ToolbarSearchView.ToolbarSearchViewDelegate, VoiceRecordFragment.VoiceRecordListener, ChatStateListener, MessageClickHandler, ExtendedBar.ExtendedBarDelegate, GifPreviewFragment.GifPreviewFragmentDelegate, ScreenTabContacts.ScreenTabContactsDelegate, FilterableContactsAdapter.FilterableContactsAdapterDelegate, ImageBrowser.BrowserCloseListener, BottomSheet.BottomSheetDelegate, LastActivityModel, ZKeyboardHeightObserver {
    internal var presenter: IConversationPresenter? = null

    private val MSG_ID: String
    private var conversationTitleView: ConversationTitleView? = null
    internal var conversationAdapter: ConversationAdapter? = null
    private var conversation: Conversation? = null
    private var searchBy: SearchBy? = null
    private var isInSearchMode = false

    private var contactIsExist = false
    private var bottomSheet: BottomSheet? = null
    private var _count = 0

    private var _extandedBar: ExtendedBar? = null
    private var conversationScreen: ConversationScreen? = null
    internal var groupCallIsExist = false
    private var menu: Menu? = null
    private var chatSearchHolder: IChatSearchHolder? = null

    enum class MenuIds {
        CALL_MENU_ID, ADD_CONTACT_MENU_ID, SEARCH_MENU_ID, SHARED_MEDIA_MENU_ID, ARROW_UP_MENU_ID, ARROW_DOWN_MENU_ID, VIDEO_CALL_MENU_ID
    }

    // Tags are matched by value, not ordinal, in buttonsClick, and the values do not follow
    // declaration order (INFO is 2, FORWARD is 3). Value 0 is not a tag; it means the close
    // button.
    enum class ConversationViewExtendBarTags private constructor(val value: Int) {
        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4),
        REPLY_BUTTON(5)
    }

    private fun updateGroupChatUi(conversation: Conversation) {
        if (!this.isAdded) {
            return
        }
        // Runs on the main thread. isAdded is checked again inside because the fragment can be
        // detached between posting and running.
        Handler(Looper.getMainLooper()).post(Runnable {
            if (!this@ConversationView.isAdded) {
                return@Runnable
            }
            this@ConversationView.conversation?.zangiGroup = conversation.zangiGroup
            this@ConversationView.conversationTitleView?.setOnlineStatus(ConversationTitleView.OnlineStatusEnum.GROUP, conversation.getConversationMembersString(this@ConversationView.getString(R.string.members_lowercase_text), this@ConversationView.getString(R.string.group_delete_title)))
            conversationScreen?.isVisibleKickBottomLayout(conversation.isKicked)
            // The keypad is hidden only when a bottom sheet exists and its keyboard is not open.
            if (this@ConversationView.bottomSheet != null && !this@ConversationView.bottomSheet!!.keyboardIsOpen) {
                hideKeyPad(bottomSheet?.getMessageInput())
            }
        })
    }

    private fun updateTitleContactNameAndAvatar() {
        // A null or empty jid means the conversation has no peer yet, so only the "new chat" title
        // is set.
        if (conversation?.getConversationJid() != null && conversation?.getConversationJid()!!.length != 0) {
            conversationTitleView?.configureAvatar(conversation)
            if (conversation != null && conversation?.isPersonal() == true) {
                conversationTitleView?.setConversationTitle(MainApplication.getMainContext().getString(R.string.personal_messages))
            } else {
                conversationTitleView?.setConversationTitle(conversation?.getName())
            }
            // Groups return here after the join button is updated and skip the contact lookup and
            // add-contact menu below. Non-group chats always clear groupCallIsExist.
            if (conversation != null && conversation?.isGroup == true) {
                if (conversation != null) {
                    showHideJoinButton()
                    return
                }
            } else {
                groupCallIsExist = false
            }

            var contact = conversation?.getContactNumber()?.firstContact

            if (contact != null) {
                contactIsExist = true
                hideTvNumberOrEmailTopLine(View.GONE)
                addContactItem(false)
            } else {
                // The number/email line is shown only for ordinary chats outside search mode, but
                // the add-contact item is requested for every chat without a contact.
                if (conversation != null && conversation?.isPersonal() == false && !isInSearchMode &&
                        conversation != null && conversation?.isSystemMessage() == false) {
                    contactIsExist = false
                    hideTvNumberOrEmailTopLine(View.VISIBLE, if (_extandedBar != null) extandedBar?.getVisibility() == View.VISIBLE else false)
                }
                addContactItem(true)
            }
        } else {
            conversationTitleView?.setConversationTitle(this.context?.resources?.getString(R.string.new_chat))
        }
    }

    fun addContactItem(isAddContact: Boolean) {
        val context = getContext() ?: MainApplication.getMainContext()

        // conversation must be non-null, and a null isFromServer throws. Server, personal, system
        // and new conversations never get the add-contact item.
        if (conversation!!.isFromServer ?: throw NullPointerException()) {
            return
        }
        if (conversation != null && conversation?.isPersonal() == true) {
            return
        }
        if (conversation != null && conversation?.isSystemMessage() == true) {
            return
        }
        if (conversation != null && conversation?.isNew() == true) {
            return
        }
        if (isAddContact) {
            // Checking by id first keeps repeated calls from adding a duplicate item. With no menu
            // yet, nothing is added or removed.
            if (menu?.findItem(MenuIds.ADD_CONTACT_MENU_ID.ordinal) == null) {
                val item = menu?.add(Menu.NONE, MenuIds.ADD_CONTACT_MENU_ID.ordinal, Menu.NONE, context.getString(R.string.add_to_contacts))
                item?.setIcon(R.drawable.invite_btn)?.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
            }
        } else {
            if (menu?.findItem(MenuIds.ADD_CONTACT_MENU_ID.ordinal) != null) {
                menu?.removeItem(MenuIds.ADD_CONTACT_MENU_ID.ordinal)
            }
        }
    }

    fun addItem(msg: ZangiMessage) {
        conversationAdapter?.addItem(msg)
    }

    fun getBottomSheet(): BottomSheet? {
        return this.bottomSheet
    }

    fun getCount(): Int {
        return this._count
    }

    // In DATE search the arrows are reversed: down goes to the previous result and up to the next.
    override fun arrowDownClick() {
        Log.info("CHAT_SEARCH ", "arrowDownClick ")
        if (chatSearchHolder != null) {
            if (searchBy == SearchBy.DATE) {
                chatSearchHolder?.goToPrev()
            } else {
                chatSearchHolder?.goToNext()
            }
        }
    }

    override fun arrowUpClick() {
        Log.info("CHAT_SEARCH ", "arrowUpClick ")
        if (chatSearchHolder != null) {
            if (searchBy == SearchBy.DATE) {
                chatSearchHolder?.goToNext()
            } else {
                chatSearchHolder?.goToPrev()
            }
        }
    }

    override fun audioWaveViewClick(audioWaveView: AudioWaveView) {
        try {
            val file = File(getRecordService().getOutPutFileName())
            // The icon is picked from the state before playMedia toggles playback, so a running
            // player shows the play icon. An IOException is only logged, and the icons may already
            // have changed.
            if (!getRecordService().isPlayPaused()) {
                bottomSheet?.setPlayVoiceFile(BitmapDrawable(resources, DrawableManager.playVoiceFileDrawable))
                bottomSheet?.setPauseVoiceFile(null)
            } else {
                bottomSheet?.setPlayVoiceFile(null)
                bottomSheet?.setPauseVoiceFile(BitmapDrawable(resources, DrawableManager.pauseVoiceFileDrawable))
            }
            getRecordService().playMedia(file.absolutePath, MSG_ID, audioWaveView)
            bottomSheet?.invalidate()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    // Reply and delete leave search mode first. Copy, info and forward keep it.
    override fun buttonsClick(id: Int) {
        if (id == 0) {
            conversationAdapter?.onMenuCloseButtonClick()
        } else if (id == ConversationViewExtendBarTags.COPY_BUTTON.value) {
            conversationAdapter?.onMenuCopyButtonClick()
        } else if (id == ConversationViewExtendBarTags.INFO_BUTTON.value) {
            conversationAdapter?.onMenuInfoButtonClick()
        } else if (id == ConversationViewExtendBarTags.REPLY_BUTTON.value) {
            if (isInSearchMode) {
                closeSerchViewAndBottomSheetBackToFirstState()
            }
            conversationAdapter?.onMenuReplyButtonClick()
        } else if (id == ConversationViewExtendBarTags.FORWARD_BUTTON.value) {
            conversationAdapter?.onMenuForwardButtonClick(null)
            // Forwarding drops any message being edited in the bottom sheet.
            bottomSheet?.setEditedMessage(null)
        } else if (id == ConversationViewExtendBarTags.DELETE_BUTTON.value) {
            if (isInSearchMode) {
                closeSerchViewAndBottomSheetBackToFirstState()
            }
            conversationAdapter?.onMenuDeleteButtonClick()
        }
    }

    fun callBack(callBackOrSendMessageNumber: String) {
        val zangiNumber = Engine.getInstance().getZangiBlockContactService().getZangiBlockNumber(callBackOrSendMessageNumber)
        if (zangiNumber == null) {
            // conversationScreen must be non-null here. The progress is hidden only when
            // makeCallBack reports it did not start. Blocked numbers get an alert instead and no
            // progress.
            showCallBackProgress(conversationScreen!!.getCallBackProgressLayout(), conversationScreen, conversationScreen?.getCallBackProgressBar())
            if (!makeCallBack(callBackOrSendMessageNumber, conversationScreen!!.getCallBackProgressLayout(), conversationScreen)) {
                hideCallBackProgress()
            }
        } else {
            CallHelper.blockedContactCallOrSendMessageAlert(activity, callBackOrSendMessageNumber, null)
        }
    }

    override fun cancelRecording() {
        conversationAdapter?.updatePlayItems()
    }

    fun changesendImageVoiceItemBAckgroundAndImage(isEmptyMessageInput: Boolean, isEdit: Boolean) {
        if (isEmptyMessageInput) {
            if (isEdit) {
                bottomSheet?.sendImageVoice?.setImageBitmap(DrawableManager.bottomSheetMicIconWhite)
            } else {
                bottomSheet?.sendImageVoice?.setImageBitmap(DrawableManager.bottomSheetMicIconGray)
            }
        } else {
            bottomSheet?.sendImageVoice?.setImageBitmap(DrawableManager.bottomSheetSendButtonBlue)
        }

        if (isEdit) {
            // bottomSheet and its send-voice layout must both be non-null, or this throws.
            bottomSheet?.getSendVoiceLayout()!!.setBackgroundResource(R.drawable.send_and_mic_icon_background_blue)
        } else {
            bottomSheet?.getSendVoiceLayout()!!.setBackgroundResource(R.drawable.send_and_mic_icon_background_white)
        }
    }

    fun checkUserBackground() {
        conversationScreen?.checkUserBackground(conversation, true)
    }

    fun cleareFocuse() {
        bottomSheet?.getMessageInput()?.clearFocus()
    }

    override fun closeImageBrowser() {
        this.clearBadges()
    }

    // Returns true only when search mode was actually left. Only then is the audio draft restored
    // and the keep-voice-draft flag cleared.
    fun closeSerchViewAndBottomSheetBackToFirstState(): Boolean {
        if (backFromSearchMode()) {
            keepAudioMessageDraftOrBackToFirstState()
            ConversationManager.setKeepVoiceDraft(false)
            return true
        }
        return false
    }

    override fun contactListViewCreated() {
        // The filterable member list is set up only for group chats.
        if (conversation != null && conversation?.isGroup == true) {
            initFilterableListView()
        }
    }

    fun deleteMessage(msg: ZangiMessage) {
        conversationAdapter?.deleteMessage(msg)
    }

    override fun deleteRecord() {
        // Playback of the recording is stopped before the recording process is cancelled.
        if (getRecordService().getMediaPlayState() === MediaRecordAndPlay.MediaState.IN_PLAY) {
            getRecordService().stopMedia()
        }
        cancelVoiceRecordeProcess()
    }

    override fun deleteSelectedMessage(msg: ZangiMessage?, b: Boolean) {
        msg ?: return
        // When messages is null, -1 is passed as the count.
        conversationAdapter?.deleteUnreadInfoMessageIfLastMessageIsDeleted(msg!!.getId(), messages?.size ?: -1)
        conversationAdapter?.deleteSelectedMessage(msg, b)
    }

    override fun didTyping(isTyping: Boolean) {
        // the presenter takes the group flag as 1 or 0
        var isGroup = if (conversation != null && conversation?.isGroup == true) 1 else 0
        presenter?.sendTyping(isTyping, conversation?.getConversationJid(), isGroup)
    }

    fun getConversation(): Conversation? {
        return this.conversation
    }

    override fun getConversationContext(): Context? {
        return this.context
    }

    fun getConversationScreen(): ConversationScreen? {
        return this.conversationScreen
    }

    fun getConversationTitleView(): ConversationTitleView? {
        return this.conversationTitleView
    }
}
