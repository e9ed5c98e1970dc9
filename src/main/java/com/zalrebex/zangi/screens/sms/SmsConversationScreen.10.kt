package com.zalrebex.zangi.screens.sms

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.LinearLayout
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.bottomPanel.BottomSheet
import com.zalrebex.zangi.call.CallHelper
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.ChatController
import com.zalrebex.zangi.core.signal.CallState
import com.zalrebex.zangi.core.utils.EventBus
import com.zalrebex.zangi.listeners.ChatListener
import com.zalrebex.zangi.listeners.MessageActionsListener
import com.zalrebex.zangi.managers.ConversationDrawableCache
import com.zalrebex.zangi.record.RecordPlayer
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationTitleProvider
import com.zalrebex.zangi.screens.ConversationTitleView
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.VoiceRecordPanel.InputMode
import com.zalrebex.zangi.screens.contacts.ContactsSearch
import com.zalrebex.zangi.screens.gifs.GifLinearLayout
import com.zalrebex.zangi.utils.AnimationUtils2
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.ScreenUtils
import com.google.android.material.appbar.AppBarLayout
import com.upcosystems.upco.R
import java.util.Locale

class SmsConversationScreen : BaseScreenFragment(), ConversationTitleView.Delegate,
    ConversationTitleProvider, ConversationScreen.Delegate, com.zalrebex.zangi.screens.widget.VoiceRecordView.Listener, MessageActionsListener,
    ChatListener, ExtendedBar.Listener, com.zalrebex.zangi.screens.gifs.GifsPanel.Listener, ContactsSearch.Listener, FilterableContactsAdapter.Listener,
    com.zalrebex.zangi.mediabrowser.MediaBrowser.Listener, BottomSheet.Listener, com.zalrebex.zangi.core.events.EventListener {

    private var conversation: Conversation? = null
    private var editMode = false
    private var isLoading = true
    private var touchStartY = 0f

    private var conversationScreen: ConversationScreen? = null
    private var chatController: ChatController? = null
    private var bottomSheet: BottomSheet? = null
    private var ownerId: Long? = null
    private var conversationTitleView: ConversationTitleView? = null

    private var isEditable = false
    private var groupVisible = false
    private var messageAdapter: ConversationAdapter? = null
    private var appBarLayout: AppBarLayout? = null
    private var isEnabled = false
    enum class MenuId {

        CALL_MENU_ID,

        ADD_CONTACT_MENU_ID,

        SEARCH_MENU_ID,

        SHARED_MEDIA_MENU_ID,

        ARROW_UP_MENU_ID,

        ARROW_DOWN_MENU_ID,

        VIDEO_CALL_MENU_ID
    }

    enum class MessageAction private constructor(private val value: Int) {
        /**
         * The numeric values do not follow the declaration order (INFO_BUTTON is 2, FORWARD_BUTTON
         * is 3), so callers must use getValue() rather than ordinal.
         */
        COPY_BUTTON(1), FORWARD_BUTTON(3), INFO_BUTTON(2), DELETE_BUTTON(4), REPLY_BUTTON(5);

        fun getValue(): Int {
            return value
        }
    }


    interface VisibilityListener {
        open fun onStateChanged(p0: Boolean)
    }

    private var animationState = false

    private var recordState: InputMode? = null

    /**
     * The mic button is dimmed to 0.4 whenever a call is active or audio is busy, whatever b is.
     * When audio is free and b is false, nothing changes.
     */
    private fun updateVoiceButton(b: Boolean) {
        if (!CallState.hasActiveCall() && !ZangiEngine.getInstance().zangiMediaRoutingService.isAudioBusy()) {
            if (b) {
                // The adapter is refreshed only when the send layout was not fully opaque, which
                // includes the case where the bottom sheet is null.
                if (bottomSheet?.sendVoiceLayout?.alpha != 1F) {
                    messageAdapter?.notifyDataSetChanged()
                }
                bottomSheet?.sendImageVoice?.alpha = 1f
                bottomSheet?.sendVoiceLayout?.alpha = 0f
            }
        }else{
            bottomSheet?.sendImageVoice?.alpha = 0.4f
            bottomSheet?.sendVoiceLayout?.alpha = 0f
        }
    }

    private var isBackPressed: Boolean = false

    private var callMenuItem: MenuItem? = null
    private var sharedMediaMenuItem: MenuItem? = null
    private var optionsMenu: Menu? = null

    private var hasRecordPermission = false

    private var isPaused = true

    private var lastTime = 0L

    private var selectedPosition = 0

    fun setReplyButtonVisible(visible: Boolean) {
        if (appBarLayout == null) return
        // Nothing happens until the app bar layout has been set.
        extendedBar.isShowInfoOrCopyOrReplyButton(visible, MessageAction.REPLY_BUTTON.getValue())
    }

    private var isCompactTitle = false


    private var isRecording = false
    private var isMuted = false
    private var hasContact = false

    private val mainHandler2 = Handler(Looper.getMainLooper())
    private val hideRunnable = Runnable {
    }

    private var actionSheetShown = false

    fun callZangiNumber(zangiNumber: String) {
        val contact = Engine.getInstance().getContactService().getContactByNumber(zangiNumber)
        // An unknown number goes through the call-back flow with a progress view, and a failed
        // start is reported. A known contact is called directly.
        if (contact == null) {
            val callBackProgressLayout = conversationScreen!!.callBackProgressLayout
            showCallBackProgress(callBackProgressLayout, conversationScreen, conversationScreen?.callBackProgressBar)
            val success: Boolean =
                startCallBack(zangiNumber, conversationScreen!!.callBackProgressLayout, conversationScreen)
            if (!success) {
                onCallBackFailed()
            }
        } else {
            CallHelper.callZangi(getActivity(), zangiNumber, null as VisibilityListener?)
        }
    }
    private fun resetSearchViews(hasRecordPermission: Boolean) {
        // A pending hideRunnable is removed first. The search views are hidden only when
        // hasRecordPermission is true.
        mainHandler2.removeCallbacks(hideRunnable)
        isRecording = hasRecordPermission
        if (hasRecordPermission) {
            conversationScreen?.searchLayout?.visibility = View.GONE
            conversationScreen?.contactFilterListView?.visibility = View.GONE
        }
    }
    private fun hideBottomSheetKeyboard(isCallOutgoingOpen: Boolean): Boolean {
        // This returns true whether or not the keyboard flag was cleared.
        if (bottomSheet != null && bottomSheet?.keyboardIsOpen!!) {
            bottomSheet?.keyboardIsOpen = false
            return true
        }
        return true
    }

    private fun startCall(isVideoCall: Boolean) {
        // A new call is refused while any call is active.
        if (CallState.getActiveCallCount() > 0) {
            showToastRes(R.string.is_on_anoter_call)
        } else {
            val signalingServiceState = ZangiEngine.getInstance().getSignalingService()
            if (signalingServiceState.isConnected()) {
                // Any open calling activity is finished before the new call is placed.
                if (CallingFragmentActivity.getInstance() != null) {
                    CallingFragmentActivity.getInstance().finish()
                }
                CallHelper.setVideoCall(isVideoCall)

                // Every '+' is removed and then exactly one is put in front, so "+37499" and
                // "37499" both become "+37499". A null or empty number gives "".
                val phoneNumber = if (TextUtils.isEmpty(conversation?.e164number)) "" else "+" + conversation!!.e164number!!.replace("+", "")

                CallHelper.makeCall(activity, phoneNumber, conversation?.displayEmail)

                // When the conversation has a display email, the stored call number is cleared
                // instead of being set to the phone number.
                if (!TextUtils.isEmpty(conversation?.displayEmail)) {
                    BaseScreenFragment.getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", "")
                } else {
                    BaseScreenFragment.getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", phoneNumber)
                }
            } else {
                showToastRes(R.string.not_connected_system_error)
            }
        }
    }
    override fun removeGifs() {
        conversationScreen?.removeGifLayout()
    }
    override fun showDeletedFromGroupDialog() {
        val builder = DialogUtils.createAlertDialogBuilder(context)
        builder.setMessage(getString(R.string.deleted_from_group_text))
        builder.setCancelable(true)
        val cancel = getString(R.string.cancel).uppercase(Locale.getDefault())
        builder.setNegativeButton(cancel) { dialog, _ -> dialog.dismiss() }
        val ok = getString(R.string.deleted_from_group_button_action_text).uppercase(Locale.getDefault())
        // The deletion event is posted with the conversation's jid before the screen is closed.
        // The conversation is then looked up again for deletion.
        builder.setPositiveButton(ok) { dialog, id ->
            val currentConversation = getCurrentConversation()
            EventBus.post(
                EventBus.EventType.CONVERSATION_DELETED,
                currentConversation?.conversationJid
            )
            closeScreen("Converstionview")
            chatController?.deleteConversation(getCurrentConversation())
            onConversationDeleted()
        }
        val d = builder.create()
        d.show()
        val window = d.window
        // The size is set after show(), so the window exists by this point.
        window!!.setLayout(DialogUtils.getDialogWidth(), LinearLayout.LayoutParams.WRAP_CONTENT)
        DialogUtils.styleAlertDialog(d)
    }

    override fun enableDragging() {
        resetVoiceRecordLayout()
        setComposeLayoutVisible(true, false)
        bottomSheet?.mFantasticGroup?.setCanDrag(true)
        bottomSheet?.mFantasticGroup?.scaleDownMicLayout()
    }

    override fun resetSubtitle() {
        conversationTitleView?.setShowOrHideContactAvatar(false)
    }

    override fun getRecordState(): InputMode? {
        return recordState
    }

    override fun refreshMessages() {
        loadMessages()
    }
    override fun getGifsLayout(): GifLinearLayout {
        // This throws if the conversation screen has not been set.
        return conversationScreen!!.gifsLinearLayout
    }
    override fun showGifs() {
        conversationScreen?.showGifLayout()
    }

    override fun updateEditedMessage() {
        // This needs a bottom sheet with an edited message; otherwise the non-null assertion
        // throws.
        val editedMessage = bottomSheet?.editedMessage!!
        saveEditedMessage(editedMessage, bottomSheet?.messageInput?.text.toString())
    }

    fun setPendingFlag(b: Boolean) {
        isMuted = b
    }

    override fun onVoiceRecordCancel() {
        // Any voice message that is playing is paused before the recording is cancelled.
        if (BaseScreenFragment.getRecordService().getPlaybackState() == RecordPlayer.PlaybackModel.PlaybackStatus.IN_PLAY) {
            BaseScreenFragment.getRecordService().pause()
        }
        cancelVoiceRecord()
    }

    override fun onVoiceRecordStop() {
        if (BaseScreenFragment.getRecordService().getPlaybackState() == RecordPlayer.PlaybackModel.PlaybackStatus.IN_PLAY) {
            BaseScreenFragment.getRecordService().pause()
        }
        // Only a locked or processing recording is finished and sent. Otherwise the method returns
        // with playback already paused.
        if (recordState !== InputMode.LOCK && recordState !== InputMode.PROCESS) {
            return
        }
        changeRecordState(InputMode.NONE)
        stopRecordTimer()
        getLottieAnimationView()?.visibility = View.GONE
        bottomSheet?.hideVoicePlayView()
        bottomSheet?.sendImageVoice?.setImageBitmap(ConversationDrawableCache.getMicBitmap())
        bottomSheet?.sendVoiceLayout?.alpha = 0f
        // A missing or empty output file name returns after the record UI has already been reset,
        // so nothing is sent.
        if (BaseScreenFragment.getRecordService().outPutFileName == null) {
            return
        }
        if (BaseScreenFragment.getRecordService().outPutFileName.length == 0) {
            return
        }
        BaseScreenFragment.getRecordService().setRecordEndCallback(null)
        resetRecordViews()
        val duration: Long = BaseScreenFragment.getRecordService().getDuration(BaseScreenFragment.getRecordService().outPutFileName)
        // Recordings shorter than a second are not sent
        if (ScreenUtils.getSeconds(duration) < 1) {
            return
        }
        val seconds = ScreenUtils.getSeconds(duration)
        sendVoiceMessage(BaseScreenFragment.getRecordService().outPutFileName, seconds, null)
    }

    fun showVoiceButton() {
        bottomSheet?.setClipChildren(false)
        getLottieAnimationView()?.visibility = View.VISIBLE
        val anim =
            AnimationUtils2.createSlideAnimator(getLottieAnimationView(), 100.0f, 0.0f, 100L)
        anim.start()
    }
    fun showVisualizerBackground() {
        ChatScreenManager.setVisualizerHidden(false)
        conversationScreen?.visualizerBackground?.animate()?.setDuration(100.toLong())
            ?.translationY(0f)
            ?.setInterpolator(AccelerateDecelerateInterpolator())
            ?.setListener(object : AnimatorListenerAdapter() {
                // The background becomes visible only when the slide starts.
                override fun onAnimationStart(animation: Animator) {
                    getConversationScreen()?.visualizerBackground?.visibility = View.VISIBLE
                }
            })?.start()
    }


    fun applyPendingConversation() {
        // The pending owner id is used once and then cleared, so later calls do nothing until it
        // is set again.
        if (ownerId != null) {
            setConversationId(ownerId!!)
            scrollToMessage(ownerId!!)
            ownerId = null
        }
    }
    fun requestConversationUpdate() {
        // Nothing is cleared without a conversation, a jid and a controller.
        if (conversation == null || conversation!!.conversationJid == null || chatController == null) {
            return
        }
        chatController!!.clearConversation(conversation!!.conversationJid!!)
    }

    private fun sendTextMessage(text: String) {
        // With no conversation the text is dropped and the reply state is left alone.
        val currentConversation = conversation ?: return
        chatController?.sendMessage(text, currentConversation.isGroup, ChatScreenManager.getReplyMessage())
        // The reply is cleared after sending, so it applies only to this message.
        ChatScreenManager.setReplyMessage(null as ZangiMessage?)
        bottomSheet?.deleteReplyView()
    }

    private fun restoreReplyMessage(conversation: Conversation?) {
        // Nothing is restored while the fragment is not added.
        if (!isAdded) {
            return
        }
        if (conversation?.replyMessageId != null) {
            val message = BaseScreenFragment.getMessageStorage().getMessageById(conversation.replyMessageId!!)
            if (message != null) {
                showReplyMessage(true, message)
            }
        }
    }

    private fun updateGroupInfo(updatedConversation: Conversation) {
        if (!isAdded) {
            return
        }
        // The update is posted to the main looper because it touches views.
        Handler(Looper.getMainLooper()).post {
            val zangiGroup = updatedConversation.zangiGroup
            getCurrentConversation()?.zangiGroup = zangiGroup
            getConversationTitleView()?.setOnlineStatus(
                ConversationTitleView.StatusType.GROUP,
                updatedConversation.getConversationMembersString(
                    getString(R.string.members_lowercase_text),
                    getString(R.string.group_delete_title)
                )
            )
            getConversationScreen()?.isVisibleKickBottomLayout(updatedConversation.isKicked)
            val sheet = getBottomSheet()
            // The keyboard is shown only when the bottom sheet reports it closed.
            if (sheet != null && !sheet.keyboardIsOpen) {
                showKeyboard(getBottomSheet()?.messageInput)
            }
        }
    }

    companion object

}
