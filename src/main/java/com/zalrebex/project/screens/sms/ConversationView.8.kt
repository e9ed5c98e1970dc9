package com.zalrebex.project.screens.sms

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.PowerManager
import android.os.SystemClock
import android.text.TextUtils
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.zalrebex.project.AbstractZangiActivity
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.adapter.ConversationAdapter
import com.zalrebex.project.adapter.FilterableContactsAdapter
import com.zalrebex.project.bottomPanel.BottomSheet
import com.zalrebex.project.bottomPanel.GroupMemberTagModel
import com.zalrebex.project.call.CallHelper
import com.zalrebex.project.core.FileWorker.FileTransferManager
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.gifs.GiphyResult
import com.zalrebex.project.core.model.recent.ZangiRecentGroup
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiStringUtils
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.hide
import com.zalrebex.project.interfaces.ChatStateListener
import com.zalrebex.project.interfaces.MessageClickHandler
import com.zalrebex.project.keypadUtils.ZKeyboardHeightObserver
import com.zalrebex.project.managers.ContactsManagerHelper
import com.zalrebex.project.managers.OrientationManager
import com.zalrebex.project.mediabrowser.ImageBrowser
import com.zalrebex.project.screens.BaseFragmentActivitySingle
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.CallingFragmentActivity
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.ConversationScreen
import com.zalrebex.project.screens.ConversationTitleView
import com.zalrebex.project.screens.ExtendedBar
import com.zalrebex.project.screens.GroupMembersActivity
import com.zalrebex.project.screens.IConversationView
import com.zalrebex.project.screens.contacts.ScreenTabContacts
import com.zalrebex.project.screens.gifs.GifPreviewFragment
import com.zalrebex.project.screens.phone.ScreenVideoCall
import com.zalrebex.project.screens.shared.media.SharedMediaActivity
import com.zalrebex.project.screens.widget.ToolbarSearchView
import com.google.android.material.appbar.AppBarLayout
import java.lang.ref.WeakReference

class ConversationView : BaseScreen(), ConversationScreen.ConversationScreenDelegate, ConversationTitleView.ConversationToolBarDelegate,
    VoiceRecordFragment.VoiceRecordListener, IConversationView, ToolbarSearchView.ToolbarSearchViewDelegate, ChatStateListener,
    MessageClickHandler, ExtendedBar.ExtendedBarDelegate, GifPreviewFragment.GifPreviewFragmentDelegate, ScreenTabContacts.ScreenTabContactsDelegate,
    FilterableContactsAdapter.FilterableContactsAdapterDelegate, ImageBrowser.BrowserCloseListener,
    BottomSheet.BottomSheetDelegate, LastActivityModel, ZKeyboardHeightObserver {
    private val TAG = ConversationView::class.java.simpleName

    private var appBar: AppBarLayout? = null
    private var conversation: Conversation? = null
    private var conversationTitleView: ConversationTitleView? = null
    private var conversationScreen: ConversationScreen? = null
    private var bottomSheet: BottomSheet? = null

    internal var mIsLoading: Boolean = false

    private var isRtl: Boolean = false
    private var leftHandedMode: Boolean = false
    internal var conversationAdapter: ConversationAdapter? = null

    private var wakeLock: WeakReference<PowerManager.WakeLock>? = null

    private lateinit var openSearchByHandler: Handler
    private lateinit var openSearchAnimRunnable: Runnable

    private var recordTimer: CountDownTimer? = null


    /**
     * If no voice draft is kept, the voice view is hidden and the panel returns to its first
     * state. If one is kept, the draft is saved and the flag is reset, so the next call discards
     * unless the flag is set again.
     */
    private fun keepAudioMessageDraftOrBackToFirstState() {
        if (!ConversationManager.keepVoiceDraft) {
            if(bottomSheet != null){
                bottomSheet?.hideVoicePlayView()
            }
            bottomSheet?.changeSendButtonVisability(false)
            changesendImageVoiceItemBAckgroundAndImage(true, false)
            bottomSheet?.backToFirstState()
        } else {
            bottomSheet?.changeSendButtonVisability(true)
            changesendImageVoiceItemBAckgroundAndImage(true, false)
            if (bottomSheet?.mFantasticGroup != null) {
                bottomSheet?.fantasticGroup?.visibility = View.GONE
            }
            onStopAndSaveDraftAudioMessage()
            ConversationManager.keepVoiceDraft = false
        }
    }

    /**
     * mIsLoading keeps a second loader thread from starting while one is running.
     * onRefreshComplete clears it, but only when chatScreenButtonsState is false.
     */
    private fun loadMessages() {
        if (!mIsLoading) {
            Log.i(TAG, "loadMessages")
            mIsLoading = true
            val thread1 = Thread(LoadMessagesRunnable(this))
            thread1.priority = Thread.MAX_PRIORITY
            thread1.start()
        }
    }

    /**
     * Refuses to start a call while any AV session exists or signalling is offline. Any open
     * calling screen is finished before the new call starts, so only one is ever shown.
     */
    private fun makeCall(withvideo: Boolean) {
        if (AVSession.getSize() > 0) {
            showInfoMessage(R.string.is_on_anoter_call)
            return
        }

        val zangiEngine = ZangiEngine.getInstance()
        if (!zangiEngine.signallingService.isOnline) {
            showInfoMessage(R.string.not_connected_system_error)
            return
        }

        if (CallingFragmentActivity.getInstance() != null) {
            CallingFragmentActivity.getInstance().finish()
        }

        CallHelper.callVideo(withvideo)

        // Normalises to exactly one leading plus: "37455123456" and "+37455123456" both become
        // "+37455123456". A null or empty number gives "".
        val identityNumber = if (TextUtils.isEmpty(conversation?.e164number)) {
            ""
        } else {
            "+" + conversation?.e164number!!.replace("+", "")
        }

        CallHelper._makeCall(activity as FragmentActivity?, identityNumber, conversation?.displayEmail)

        // When the conversation has an email, the stored call number is cleared rather than kept
        // from an earlier call.
        if (!TextUtils.isEmpty(conversation?.displayEmail)) {
            configurationService.putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", "")
        } else {
            configurationService.putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", identityNumber)
        }
    }

    /**
     * Items are added even when the loading flag stays set. getChildAt returns null for an index
     * outside the attached children, so then nothing is selected.
     */
    internal fun onRefreshComplete(messageList: List<ZangiMessage?>) {
        if (conversationAdapter != null) {
            conversationAdapter?.addItems(messageList)
        }

        if (!CallingFragmentActivity.chatScreenButtonsState) {
            mIsLoading = false
            if (messageList.size > 0) {
                conversationScreen?.recyclerView?.getChildAt(messageList.size - 3)?.isSelected = true

            } else {
                conversationScreen?.recyclerView?.getChildAt(0)?.isSelected = true
            }

            conversationScreen?.recyclerView?.isFocusableInTouchMode = false
        }
    }

    /**
     * While the chat is shown over a video call the screen is forced to portrait. Otherwise only a
     * portrait lock is released, and any other requested orientation is left as it is.
     */
    private fun onResumeAsync() {
        clearBadges()
        requestOnlineStatus()
        FileTransferManager.openAllTransfers()
        sendMessageSeen()
        if (ScreenVideoCall.chatFragmentIsVisible) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            if (activity?.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }

        }
    }


    private fun openContactInfo() {
        val intent = Intent(MainApplication.mainContext, BaseFragmentActivitySingle::class.java)
        intent.putExtra("com.upcosystems.upco.CURRENT_CONVERSATION", conversation!!.conversationJid)
        if(keypadIsOpen){
            hideKeyPad(view)
        }
        ContactsManagerHelper.setCurrentConversation(conversation)
        ContactsManagerHelper.setZangiCurrentContact(conversation?.contactNumber?.firstContact)
        AbstractZangiActivity.startContactInfoACtivity(activity, false)
        saveIncompleteAndDraftText(conversation, bottomSheet?.getUnsendedText().toString(), false)
    }

    /**
     * The reply target is stored in ConversationManager so the preview can still reach it after
     * this screen is replaced. The app bar is hidden before the preview is pushed onto the back
     * stack.
     */
    private fun openGifPreview(result: GiphyResult) {
        val gifPreviewFragment = GifPreviewFragment()
        gifPreviewFragment.delegate = this
        appBar?.hide()
        ConversationManager.mReplyMessage = bottomSheet?.mReplyMessage
        val bundleItem = Bundle()
        bundleItem.putSerializable("giphyResult", result)
        gifPreviewFragment.arguments = bundleItem
        gifPreviewFragment.setGiphyResult(result)
        activity?.supportFragmentManager?.beginTransaction()?.replace(R.id.main_layout, gifPreviewFragment)?.addToBackStack("")?.commit()
    }

    /**
     * Unsent text is copied into the conversation before it is passed to the group screen.
     */
    private fun openGroupInfo() {
        conversation?.incompleteText = bottomSheet?.unsendedText.toString()
        val intent = Intent(MainApplication.mainContext, GroupMembersActivity::class.java)
        intent.putExtra("com.upcosystems.upco.CURRENT_CONVERSATION", conversation!!.conversationJid)
        intent.putExtra("com.upcosystems.upco.GET_GROUP_CHAT", conversation)
        intent.putExtra("ABC", "FROM_CONVERSATION_ACTIVITY")
        startActivity(intent)
    }

    internal var mLastClickTime: Long = 0

    /**
     * mLastClickTime is updated only after the "new chat" check passes. Taps ignored there do not
     * start the one-second window.
     */
    internal fun openInfoOfNumber(message: ZangiMessage) {
        // Ignore repeated taps within one second
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return
        }
        val conversationTitle = conversationTitleView?.conversationTitle ?: ""
        val newChatString = context?.resources?.getString(R.string.new_chat) ?: ""
        if (conversationTitle == newChatString) {
            return
        }
        mLastClickTime = SystemClock.elapsedRealtime()
        openInfoPage(message.from, message.email)
    }

    internal fun openInfoOfTag(model: GroupMemberTagModel?) {
        if (model == null) return
        openInfoPage(model.fullNumber, null)
    }

    /**
     * System-message and missing conversations open nothing. The recent group is cleared before
     * lookup, so an earlier one is never reused for a known contact.
     */
    private fun openInfoPage(fromInfo: String?, email: String?) {
        if (conversation == null || conversation?.isSystemMessage() as Boolean) {
            return
        }
        closeSerchViewAndBottomSheetBackToFirstState()
        val contactByZangiNumber = ContactList.getContactByFullNumberOrEmail(fromInfo, email)
        val intent = Intent(MainApplication.mainContext, BaseFragmentActivitySingle::class.java)
        val identefayer = contactByZangiNumber?.identifire
        if (identefayer != null) {
            intent.putExtra("com.upcosystems.upco.selectedcontactextid", identefayer)
        }
        ContactsManagerHelper.setZangiCurrentContactId(contactByZangiNumber?.identifire)
        ContactsManagerHelper.setZangiCurrentContact(contactByZangiNumber)
        ContactsManagerHelper.setZangiRecentGroup(null)
        if (contactByZangiNumber == null) {
            // With no contact and no number there is nothing to show, so no screen is opened.
            if (ZangiStringUtils.isNullOrEmpty(fromInfo)) return
            // Unknown contact: reuse a matching recent group or build one for the number
            var rg: ZangiRecentGroup? = null
            // A matching recent group is reused, and its email is overwritten with the one given
            // here.
            for (recentGroup in recentService.getRecentGroupList(false)) {
                if (recentGroup.displayNumber == fromInfo) {
                    rg = recentGroup
                    recentGroup.displayEmail = email
                    break
                }
            }
            if(rg == null){
                rg = ZangiRecentGroup()
                rg.displayNumber = ZangiEngineUtils.getNumberFromJidWithPlus(fromInfo)
                rg.displayEmail = email
                rg.date = System.currentTimeMillis()
            }
            ContactsManagerHelper.setZangiRecentGroup(rg)
        }
        if(keypadIsOpen){
            hideKeyPad(view as View?)
        }
        AbstractZangiActivity.startContactInfoACtivity(activity, false)
    }

    private fun openPersonalSharedMedia() {
        val phoneNumberStringArray: Array<String?> = arrayOf(conversation!!.conversationJid!!)
        val intent = Intent(activity, SharedMediaActivity::class.java)
        intent.putExtra(Constants.USER_PHONE_NUMBER_FOR_MEDIA, phoneNumberStringArray as Array<String>)
        startActivity(intent)
    }


    /**
     * Calls within 300 ms restart the delay, so the search animation runs once, after the last
     * call.
     */
    private fun openSearchByLayout() {
        openSearchByHandler.removeCallbacks(openSearchAnimRunnable)
        openSearchByHandler.postDelayed(openSearchAnimRunnable, 300)
    }

    /**
     * Dropping the cached width forces the message to be measured again when it is redrawn. This
     * runs off the calling thread on the main executor.
     */
    private fun recalculateWidthMessage(message: ZangiMessage) {
        MainApplication.mainExecutor.submit {
            conversationAdapter?.let { ca ->
                ca.dynamicWidthMap?.remove(message.getMsgId())
            }
            updateOrAddMessageInfo(message)
        }
    }

    /**
     * The weak reference may already be cleared. The lock is released only if it still exists and
     * is held, and a failed release is only logged.
     */
    private fun release() {
        if ((wakeLock != null) && wakeLock!!.get()?.isHeld ?: false) {
            try {
                wakeLock?.get()?.release()
            } catch (e: Exception) {
                Log.e(TAG, "Can't release wakelock")
            }
        }
    }

    private fun reloadSettingsForChat() {
        isRtl = OrientationManager.isRtl
        leftHandedMode = OrientationManager.isLeftHande

    }

    private fun replaceItem(oldItemId: String?, message: ZangiMessage) {
        sendMessageSeen()
        conversationAdapter?.let {
            it.replaceMessage(oldItemId, message)
        }
        Log.i(TAG, "!!!!!Replace Message ")
    }

    /**
     * The timer is cancelled first so it cannot fire during teardown. Recording is stopped and the
     * wake lock released before the output file is deleted, so the recording is discarded.
     */
    private fun resetRecord() {
        if (recordTimer != null) {
            recordTimer?.cancel()
            recordTimer = null
        }
        recordService.stopRecording(null)
        release()
        recordService.deleteRecord(recordService.outPutFileName)
        hideRecordViews()
        bottomSheet?.mFantasticGroup?.scaleDownMicLayout()
        bottomSheet?.mFantasticGroup?.setCanDrag(true)
        bottomSheet?.getMessageInput()?.requestFocus()
    }

    private fun scrollDown() {
        // Uses 0 as the position when there is no adapter.
        conversationScreen?.recyclerView?.smoothScrollToPosition(conversationAdapter?.itemCount ?: 0)
    }

}
