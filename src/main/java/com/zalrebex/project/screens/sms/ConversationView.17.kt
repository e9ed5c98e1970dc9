package com.zalrebex.project.screens.sms

import android.os.AsyncTask
import android.os.Bundle
import android.os.SystemClock
import android.util.Pair
import android.view.View
import com.zalrebex.project.Engine
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.adapter.FilterableContactsAdapter
import com.zalrebex.project.bottomPanel.BottomSheet
import com.zalrebex.project.bottomPanel.GroupMemberTagChooseViewController
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.enums.SearchBy
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.services.impl.IConversationPresenter
import com.zalrebex.project.core.services.impl.RegistrationService
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.interfaces.ChatStateListener
import com.zalrebex.project.interfaces.MessageClickHandler
import com.zalrebex.project.keypadUtils.ZKeyboardHeightObserver
import com.zalrebex.project.keypadUtils.ZKeyboardHeightProvider
import com.zalrebex.project.mediabrowser.ImageBrowser
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ChatSensor
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.ConversationScreen
import com.zalrebex.project.screens.ConversationTitleView
import com.zalrebex.project.screens.ExtendedBar
import com.zalrebex.project.screens.IConversationView
import com.zalrebex.project.screens.contacts.ScreenTabContacts
import com.zalrebex.project.screens.gifs.GifPreviewFragment
import com.zalrebex.project.screens.phone.ScreenVideoCall
import com.zalrebex.project.screens.widget.ToolbarSearchView
import com.zalrebex.project.utils.ProjectUtils
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask

class ConversationView : BaseScreen(), ConversationTitleView.ConversationToolBarDelegate,
    IConversationView, ConversationScreen.ConversationScreenDelegate, ToolbarSearchView.ToolbarSearchViewDelegate,
    VoiceRecordFragment.VoiceRecordListener, ChatStateListener, MessageClickHandler,
    ExtendedBar.ExtendedBarDelegate, GifPreviewFragment.GifPreviewFragmentDelegate,
    ScreenTabContacts.ScreenTabContactsDelegate, FilterableContactsAdapter.FilterableContactsAdapterDelegate,
    ImageBrowser.BrowserCloseListener, BottomSheet.BottomSheetDelegate, LastActivityModel, ZKeyboardHeightObserver {

    companion object

    private var bottomSheet: BottomSheet? = null
    private var conversation: Conversation? = null
    private var conversationTitleView: ConversationTitleView? = null
    private var conversationScreen: ConversationScreen? = null

    private var gifSearchText: String? = null

    private var isViewAppeard = false

    var groupCallIsExist: Boolean = false

    override fun onRecordTouchUp() {
        // The recording is finished only when the record state is NONE, no audio or video session
        // is active and no GSM call is in progress, besides the isBlocked check.
        if (isBlocked &&
            recordState == ChatSensor.RECORD_STATE.NONE &&
            !AVSession.hasActiveSession() &&
            !ZangiEngine.getInstance().zangiMediaRoutingService.isInGSMCall) {
            // If the permission check fails, dragging is re-enabled and the method returns, so no
            // recording is stopped or sent.
            if (!ZangiPermissionUtils.hasPermission(Engine.getInstance().currentActivity, 1012, false, null)) {
                bottomSheet?.mFantasticGroup?.setCanDrag(true)
                return
            }
            if (bottomSheet?.mFantasticGroup?.canDrag() == true) {
                changesendImageVoiceItemBAckgroundAndImage(true, false)
            }
            bottomSheet!!.mFantasticGroup?.scaleDownMicLayout()
            initializeAnimSounds()
            // Stopping the recorder, releasing it and sending run off the main thread, in that
            // order, so the file is closed before its duration is read. The UI below is reset
            // right away without waiting for that work. Nothing is sent if no output file name is
            // set.
            AsyncTask.THREAD_POOL_EXECUTOR.execute {
                recordService.stopRecording(null)
                release()
                if (recordService.outPutFileName != null) {
                    val roundDuration = ProjectUtils.roundDuration(recordService.getRecordDuration(recordService.outPutFileName))
                    sendAudioMessage(recordService.outPutFileName, roundDuration, null)
                }
            }
            getLottieAnimationView()?.visibility = View.GONE
            hideRecorderVisualizerView()
            bottomSheet?.showMenuBottomView()
            if (showScrollButton) {
                conversationScreen?.scrollButton?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Cancelling resets the recorder and restores the mic controls without sending anything.
     */
    override fun onRecordViewCanceled() {
        resetRecord()
        changesendImageVoiceItemBAckgroundAndImage(true, false)
        bottomSheet?.mFantasticGroup?.setCanDrag(true)
        bottomSheet?.mFantasticGroup?.scaleDownMicLayout()
        bottomSheet?.mFantasticGroup?.removeTransparentLayout()
    }

    override fun onResume() {
        super.onResume()

        RegistrationService.setOnBackground(false)
        keyboardHeightProvider?.setKeyboardHeightObserver(this)
        // The flag is cleared after scrolling, so only the first resume after opening from a
        // notification scrolls down.
        if (ConversationManager.openWithNotification) {
            scrollDown()
            ConversationManager.openWithNotification = false
        }

        Constants.SHOW_MENU = false
        ConversationManager.mReplyMessage = null
        conversationScreen?.recyclerView?.clipChildren = false

        // This is reset on every resume, before the delayed viewDidAppear call is scheduled.
        isViewAppeard = false
        isInFront = true

        conversationTitleView?.setChangeWithAnimation(true)

        setVoiceButtonTransparentInActiveSesion(false)
        // The title and avatar are refreshed only when more than 3000 ms have passed since
        // mLastUpdate. For example, 10000 minus 8000 gives 2000, so that refresh is skipped.
        if (SystemClock.elapsedRealtime() - mLastUpdate > 3000) {
            updateTitleContactNameAndAvatar()
        }

        engine.messagingService.presenter = presenter
        // Weak references let the manager reach this screen and its activity without keeping them
        // alive.
        ConversationManager.conversationScreenRef = WeakReference<ConversationView>(this)
        ConversationManager.activity = WeakReference(activity!!)

        // The flag is reset before reloading, so each request causes one reload.
        if (ConversationManager.isNeedUpdate) {
            ConversationManager.isNeedUpdate = false
            setMessagesToAdapter()
        }

        if (mSearchedMsgId != null) {
            conversationScreen?.searchMsgProgressLayout?.visibility = View.VISIBLE
        }

        // viewDidAppear runs 600 ms after resume on the Timer's own thread, not the main thread.
        didAppearTimer = Timer()
        didAppearTimer?.schedule(object : TimerTask() {
            override fun run() {
                viewDidAppear()
            }
        }, 600)

        // The background resume work runs only for a conversation that exists and is not new.
        if (conversation != null && conversation?.isNew == false) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute {
                onResumeAsync()
            }
        }

        conversationScreen?.isVisibleKickBottomLayout((conversation?.isKicked == true))

        if (conversation?.isGroup == true) {
            conversationTitleView?.setOnlineStatus(ConversationTitleView.OnlineStatusEnum.GROUP, conversation?.getConversationMembersString(getString(R.string.members_lowercase_text), getString(R.string.group_delete_title)) ?: "")
        }

        // Conversations marked isFromServer get no input panel.
        if (conversation?.isFromServer!!) {
            bottomSheet?.visibility = View.GONE
        }

        if (bottomSheet?.conversation != conversation) {
            bottomSheet?.conversation = this@ConversationView.conversation
        }

        // Every existing tag controller is reset and the map is cleared, so afterwards it holds
        // only the entry for the current conversation.
        val iterator = GroupMemberTagChooseViewController.map.keys.iterator()
        while (iterator.hasNext()) {
            val objectType = iterator.next()
            (GroupMemberTagChooseViewController.map[objectType] as? GroupMemberTagChooseViewController)?.ressetController()
        }
        GroupMemberTagChooseViewController.map.clear()
        GroupMemberTagChooseViewController.map[conversation] =
            GroupMemberTagChooseViewController(R.color.color_white, R.color.color_white, R.color.color_black)
        (GroupMemberTagChooseViewController.map[conversation] as? GroupMemberTagChooseViewController)?.ressetController()
        // Member tagging is configured only for groups that have a message input.
        if (conversation?.isGroup == true && bottomSheet?.messageInput != null) {
            (GroupMemberTagChooseViewController.map[conversation] as? GroupMemberTagChooseViewController)?.configureGroupMemberTagChooseViewController(conversationScreen?.conversationBackgroundLayout!!, conversation!!, bottomSheet!!.messageInput!!, conversationScreen!!)
        }

        if (contactIsExist) {
            hideTvNumberOrEmailTopLine(View.GONE)
        } else {
            if (conversation!!.displayNumber.isNullOrEmpty() && conversation!!.displayEmail.isNullOrEmpty()) {
                hideTvNumberOrEmailTopLine(View.GONE)
            } else if (conversation?.isSystemMessage == true) {
                hideTvNumberOrEmailTopLine(View.GONE)
            } else if (!isInSearchMode) {
                if (_extandedBar == null) {
                    hideTvNumberOrEmailTopLine(View.VISIBLE)
                } else if (conversation?.isPersonal == true) {
                    hideTvNumberOrEmailTopLine(View.GONE)
                } else if ((!contactIsExist && groupCallIsExist) ||
                    (contactIsExist && !groupCallIsExist)) {
                    hideTvNumberOrEmailTopLine(View.VISIBLE, true)
                }
            } else {
                hideTvNumberOrEmailTopLine(View.GONE)
            }

            // For an unknown contact, a missing jid or a group ends onResume here. The GIF layout,
            // keyboard restore and voice toggle below are then skipped.
            if (conversation!!.conversationJid == null || conversation!!.isGroup) {
                return
            }
        }

        if (!isInSearchMode) {
            bottomSheet?.openGifLayout()
            if (gifSearchText != null) {
                bottomSheet?.messageInput?.setText(gifSearchText)
            }
        }
        if (bottomSheet?.keyboardIsOpen == true) {
            bottomSheet?.messageInput?.isFocusable = true
            showKeyPad(bottomSheet?.messageInput)
        }
        // Voice input is disabled while the video call's chat fragment is visible.
        bottomSheet?.isVoiceEnable = !ScreenVideoCall.chatFragmentIsVisible
        conversationScreen?.dateFooterView?.visibility = View.GONE
        bottomSheet?.sendVoiceLayout?.setBackgroundResource(R.drawable.send_and_mic_icon_background_white)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (conversation != null) {
            // The jid is saved under "conversationId" only when a conversation is set.
            outState.putSerializable("conversationId", conversation?.conversationJid)
        }
    }

    override fun onSearchButtonClik() {
        Log.info("CHAT_SEARCH ", "onSearchButtonClik ")
        chatSearchHolder?.goToPrev()
    }

    override fun onSearchContactClick(jid: String?) {
        if (chatSearchHolder != null) {
            conversationScreen?.contactFilterListView?.visibility = View.GONE
            chatSearchHolder?.setCurrentSearchKey(jid, true, searchBy)
        }
    }

    override fun onSetSearchedContact(contact: Any) {
        if (chatSearchHolder != null) {
            // A contact that is not a Pair becomes null and clears the searched contact. Nothing
            // changes when no search holder exists.
            searchedContact = contact as? Pair<String, String>
        }
    }
    private var _extandedBar: ExtendedBar? = null
    private var mLastUpdate = 0L
    private var isInFront = false
    private var chatSearchHolder: IChatSearchHolder? = null
    private var contactIsExist = false
    private var isInSearchMode = false
    private var didAppearTimer: Timer? = null
    var presenter: IConversationPresenter? = null
    private var isBlocked = false
    private var showScrollButton = false
    private var searchedContact: Pair<String, String>? = null
    private var keyboardHeightProvider: ZKeyboardHeightProvider? = null
    private var recordState: ChatSensor.RECORD_STATE? = null
    private var searchBy: SearchBy? = null
    private var mSearchedMsgId: Long? = null
}
