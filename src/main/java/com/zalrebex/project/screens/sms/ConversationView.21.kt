package com.zalrebex.project.screens.sms

import android.content.pm.ActivityInfo
import android.graphics.drawable.BitmapDrawable
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.view.View
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.adapter.FilterableContactsAdapter
import com.zalrebex.project.bottomPanel.BottomSheet
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.model.sms.ChatMember
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.interfaces.ChatSensorPresenterListener
import com.zalrebex.project.interfaces.ChatStateListener
import com.zalrebex.project.interfaces.MessageClickHandler
import com.zalrebex.project.keypadUtils.ZKeyboardHeightObserver
import com.zalrebex.project.managers.DrawableManager
import com.zalrebex.project.mediabrowser.ImageBrowser
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ChatSensor
import com.zalrebex.project.screens.ConversationScreen
import com.zalrebex.project.screens.ConversationTitleView
import com.zalrebex.project.screens.ExtendedBar
import com.zalrebex.project.screens.IConversationView
import com.zalrebex.project.screens.contacts.ScreenTabContacts
import com.zalrebex.project.screens.gifs.GifPreviewFragment
import com.zalrebex.project.screens.phone.ScreenVideoCall
import com.zalrebex.project.screens.sms.gallery.ZangiGalleryServiceImpl
import com.zalrebex.project.screens.widget.ToolbarSearchView
import com.zalrebex.project.services.impl.MediaRecordAndPlay
import java.util.Timer

class ConversationView : BaseScreen(),
    ConversationTitleView.ConversationToolBarDelegate,
    ConversationScreen.ConversationScreenDelegate,
    IConversationView,
    ToolbarSearchView.ToolbarSearchViewDelegate,
    VoiceRecordFragment.VoiceRecordListener,
    ChatStateListener,
    MessageClickHandler,
    ExtendedBar.ExtendedBarDelegate,
    GifPreviewFragment.GifPreviewFragmentDelegate,
    ScreenTabContacts.ScreenTabContactsDelegate,
    FilterableContactsAdapter.FilterableContactsAdapterDelegate,
    ImageBrowser.BrowserCloseListener,
    BottomSheet.BottomSheetDelegate, LastActivityModel, ZKeyboardHeightObserver {

    private var didAppearTimer: Timer? = null

    private var conversation: Conversation? = null

    private var bottomSheet: BottomSheet? = null

    private val MSG_ID: String

    private var recordState: ChatSensor.RECORD_STATE? = null

    private var chatSensor: ChatSensor? = null

    private var isViewAppeard = false
    private var isForceDeleteReplyView = false

    private var chatSensorListener: ChatSensorPresenterListener? = null

    private var conversationScreen: ConversationScreen? = null

    private var conversationTitleView: ConversationTitleView? = null

    private var isOptimizedConversation = false

    /**
     * Refreshes the voice-preview controls in the bottom sheet. It does nothing without an
     * activity or unless a recording is in PROCESS state. This path expects bottomSheet and its
     * audioWaveView to be set.
     */
    fun updateRecordedAudio() {
        Log.i("TTTTTTTTTTTTTTTT", "updateRecordedAudio")
        if (activity == null) {
            return
        }
        if (recordState !== ChatSensor.RECORD_STATE.PROCESS) {
            return
        }
        // The record service is shared. Only when its current voice id is this screen's MSG_ID
        // does it show pause and live time; otherwise the play icon is shown.
        if (BaseScreen.getRecordService().currentVoiceId == MSG_ID) {
            if (BaseScreen.getRecordService().mediaPlayState === MediaRecordAndPlay.MediaState.IN_PLAY) {
                bottomSheet?.audioWaveView!!.setWaveFisrtColor(
                    resources.getColor(R.color.amplitude_light_blue_color)
                )
                bottomSheet?.setPlayVoiceFile(null)
                bottomSheet?.setPauseVoiceFile(
                    BitmapDrawable(
                        resources,
                        DrawableManager.pauseVoiceFileDrawable
                    )
                )
                bottomSheet?.voiceTimeText!!.text = BaseScreen.getRecordService().currentPlayTime
                Log.i("TTTTTTTTTTTTTTTT", "time         " + BaseScreen.getRecordService().currentPlayTime)
            } else {
                // A paused preview keeps its wave colour. Only a stopped one goes back to the dark
                // colour.
                if (BaseScreen.getRecordService().mediaPlayState === MediaRecordAndPlay.MediaState.STOPED_PLAY) {
                    bottomSheet?.audioWaveView!!.setWaveFisrtColor(
                        resources.getColor(R.color.amplitude_dark_blue_color)
                    )
                }
                bottomSheet?.setPlayVoiceFile(
                    BitmapDrawable(
                        resources,
                        DrawableManager.playVoiceFileDrawable
                    )
                )
                bottomSheet?.setPauseVoiceFile(null)
            }
        } else {
            if (BaseScreen.getRecordService().mediaPlayState === MediaRecordAndPlay.MediaState.STOPED_PLAY) {
                bottomSheet?.audioWaveView!!.setWaveFisrtColor(
                    resources.getColor(R.color.amplitude_dark_blue_color)
                )
            }
            bottomSheet?.setPlayVoiceFile(BitmapDrawable(resources, DrawableManager.playVoiceFileDrawable))
            bottomSheet?.setPauseVoiceFile(null)
        }
        bottomSheet?.requestLayout()
    }

    fun updateUIWithConversation(data: Conversation?, isChanged: Boolean) {
        // Runs before changeConversation, while the conversation being left is still current, so
        // its draft is saved against it.
        saveIncompleteAndDraftText()
        changeConversation(data)
        checkHasEditOrNo(data)
        getIncompleteText(data)
        checkHasReplyOrNo(data)
        checkUserBackground()
        // Both branches show the input sheet for conversations not from the server. Only a real
        // change also hides the keyboard and resets the sheet.
        if (!isChanged) {
            if (data != null && !data.isFromServer) {
                bottomSheet?.visibility = View.VISIBLE
            }
        } else {
            if (data != null && !data.isFromServer) {
                bottomSheet?.visibility = View.VISIBLE
            }
            hideKeyPad(bottomSheet?.getMessageInput())
            bottomSheet?.backToFirstState()
        }
        if (data != null) {
            if (data.isNew) {
                showContactList()
            } else {
                hideContactList()
            }
            updateTitleContactNameAndAvatar()
        }

        if (conversation?.isGroup == true) {
            // The member summary comes from the incoming data. A null summary shows as an empty
            // status.
            data?.let { member ->
                conversationTitleView?.setOnlineStatus(
                    ConversationTitleView.OnlineStatusEnum.GROUP,
                    member.getConversationMembersString(
                        getString(R.string.members_lowercase_text),
                        getString(R.string.group_delete_title)
                    )
                        ?: ""
                )
            }
        } else {
            if (conversation?.isSystemMessage == true) {
                conversationTitleView?.setOnlineStatus(
                    ConversationTitleView.OnlineStatusEnum.SYSTEM_MESSAGE,
                    -1
                )
            } else {
                conversationTitleView?.setOnlineStatus(
                    ConversationTitleView.OnlineStatusEnum.TAB_FOR_INFO,
                    -1
                )
            }
        }

        // While the chat is shown over a video call the screen is locked to portrait. Otherwise
        // only a portrait lock is released, and other orientation requests stay as they are.
        if (ScreenVideoCall.chatFragmentIsVisible) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            activity?.let {
                if (it.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    it.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                }
            }
        }
        // For one-to-one chats with no known contact, the add-contact item is posted to the main
        // thread.
        if (conversation?.isGroup != true && conversation?.isPersonal != true) {
            if (didAppearTimer != null && data?.contactNumber?.firstContact == null) {
                Handler(Looper.getMainLooper()).post(object : Runnable {
                    override fun run() {
                        // Rechecked at run time because the timer may be cleared between post and
                        // run.
                        if (didAppearTimer != null) {
                            addContactItem(true)
                        }
                    }
                })
            }
        }
        // New conversations get no raise-to-ear sensor and no async resume work. onResumeAsync
        // runs on the thread pool, off the main thread.
        if (data != null && !data.isNew) {
            createSensor()

            if (chatSensor != null) {
                chatSensor!!.startRaiseToEarSensors(chatSensorListener!!, this)
            }

            AsyncTask.THREAD_POOL_EXECUTOR.execute(object : Runnable {
                override fun run() {
                    onResumeAsync()
                }
            })
        }

        setMessagesToAdapter()
        // The kick layout is hidden when actualMembers contains a ChatMember equal to this user as
        // OWNER, and shown otherwise. Without group members it is hidden only if the layout
        // exists.
        if (conversation?.zangiGroup != null && conversation?.zangiGroup?.actualMembers != null) {
            if (conversation?.zangiGroup?.actualMembers!!
                    .contains<ChatMember>(ChatMember(username, MemberRole.OWNER))
            ) {
                conversationScreen?.isVisibleKickBottomLayout(false)
            } else {
                conversationScreen?.isVisibleKickBottomLayout(true)
            }
        } else if (conversationScreen?.mKickBottomLayout != null) {
            conversationScreen?.isVisibleKickBottomLayout(false)
        }

        clearBadges()
        activity?.invalidateOptionsMenu()

        // Reset last, so updateRecordedAudio ignores play-state updates until a new recording
        // enters PROCESS.
        recordState = ChatSensor.RECORD_STATE.NONE
        scrollDown()
    }

    fun viewDidAppear() {
        if (conversation?.isGroup != true && conversation?.isPersonal != true) {
            if (didAppearTimer != null && conversation?.contactNumber?.firstContact == null) {
                Handler(Looper.getMainLooper()).post(object : Runnable {
                    override fun run() {
                        if (didAppearTimer != null) {
                            addContactItem(true)
                        }
                    }
                })
            }
        }
        // During an active call the sensor starts only if the call did not start as video. Without
        // a call, any non-new conversation gets it.
        if (AVSession.getActiveSession() != null && conversation != null && !conversation?.isNew!!) {
            val session = AVSession.getActiveSession()
            if (!session!!.isCallStartFromVideo) {
                createSensor()
                if (chatSensor != null) {
                    chatSensor!!.startRaiseToEarSensors(chatSensorListener!!, this)
                }
            }

        } else if (conversation != null && !conversation!!.isNew) {
            createSensor()

            if (chatSensor != null) {
                chatSensor!!.startRaiseToEarSensors(chatSensorListener!!, this)
            }
        }

        Engine.getInstance().soundService.initOpenPanelSound(R.raw.open_panel)
        Engine.getInstance().soundService.initChatButtonsSound(R.raw.chat_buttons)
        Engine.getInstance().soundService.initClosePanelSound(R.raw.close_panel)
        ZangiGalleryServiceImpl.getInstance().loadItems()
        Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run() {
                // Captured when the posted block runs, so all steps below use the same
                // conversation even if the field changes later.
                val cv = conversation
                bottomSheet?.configureFantasticGroup()
                checkHasEditOrNo(cv)
                getIncompleteText(cv)
                // The force-delete flag is used once: the reply is cancelled and the flag cleared
                // instead of restoring the reply.
                if (isForceDeleteReplyView()) {
                    bottomSheet?.replyCancelButtonClick()
                    setForceDeleteReplyView(false)
                } else
                    checkHasReplyOrNo(cv)
                initAdapterScrollListener()
                // Set only after the scroll listener is attached and the edit, draft and reply
                // state is restored.
                isViewAppeard = true
                conversationTitleView?.connectionStatusChanged(
                    ZangiEngine.getInstance().signallingService.isRegistered
                )
                scrollToMsgId()
            }
        })
        // Skipped for optimized and personal conversations. With a null conversation the request
        // is sent with a null number.
        if (!isOptimizedConversation) {
            if (conversation == null || conversation?.isPersonal == null || !conversation?.isPersonal!!) {
                ZangiProfileServiceImpl.GetUserProfileFromServerAsync(
                    conversation?.e164number,
                    UserProfileCallback()
                ).executeOnExecutor(MainApplication.mainExecutor)
            }
        }
        // isKicked == false also rules out a null conversation. Group info is refreshed only for
        // groups the user is still in that already have a message.
        if (conversation?.isKicked == false && conversation?.lastMessage != null) {
            if (conversation != null && conversation?.isGroup != null && conversation?.isGroup!!) {
                ZangiEngine.getInstance().messagingService
                    .updateGroupInfo(conversation?.conversationJid)
            }
        }

        if (Constants.IS_STICKER_MARKET_ENABLED) {
            BaseScreen.getStickerService().loadFeaturedStickers()
        }
    }
}
