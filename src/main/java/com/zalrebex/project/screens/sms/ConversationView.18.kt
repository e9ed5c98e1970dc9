package com.zalrebex.project.screens.sms

import android.animation.Animator
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.TextView
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.adapter.ConversationAdapter
import com.zalrebex.project.adapter.FilterableContactsAdapter
import com.zalrebex.project.bottomPanel.BottomBar
import com.zalrebex.project.bottomPanel.BottomSheet
import com.zalrebex.project.bottomPanel.GroupMemberTagChooseViewController
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.events.RegistrationEventArgs
import com.zalrebex.project.core.events.RegistrationEventTypes
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.services.ZangiMediaRoutingService
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.interfaces.ChatStateListener
import com.zalrebex.project.interfaces.MessageClickHandler
import com.zalrebex.project.keypadUtils.ZKeyboardHeightObserver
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
import com.zalrebex.project.services.IMediaRecordAndPlayService
import com.zalrebex.project.services.impl.MediaRecordAndPlay
import com.zalrebex.project.utils.ProjectUtils

class ConversationView : BaseScreen(),
    IConversationView,
    ConversationTitleView.ConversationToolBarDelegate,
    ConversationScreen.ConversationScreenDelegate,
    ToolbarSearchView.ToolbarSearchViewDelegate,
    VoiceRecordFragment.VoiceRecordListener, ChatStateListener, MessageClickHandler, ExtendedBar.ExtendedBarDelegate,
    GifPreviewFragment.GifPreviewFragmentDelegate,
    ScreenTabContacts.ScreenTabContactsDelegate,
    FilterableContactsAdapter.FilterableContactsAdapterDelegate,
    ImageBrowser.BrowserCloseListener,
    BottomSheet.BottomSheetDelegate,
    LastActivityModel,
    ZKeyboardHeightObserver {

    private lateinit var alphaAnimationHideDateFooter: AlphaAnimation

    private var bottomSheet: BottomSheet? = null

    private var conversation: Conversation? = null

    internal var conversationAdapter: ConversationAdapter? = null

    private var conversationScreen: ConversationScreen? = null

    private var conversationTitleView: ConversationTitleView? = null

    private var gifSearchText: String? = null

    private var isInSearchMode = false

    private var date: String = ""

    private var notScrollBack = false

    internal var mLastClickTime: Long = 0

    internal var recordFrom : ChatSensor.RECORD_FROM? = null

    private val TAG: String

    private val DELTA_FOR_SCROLL_START: Float

    private val MAX_DELTA_FOR_SCROLL_Y: Float

    private var xStart = 0f

    private var yStart = 0f

    private var scrollStart: Boolean = false
    private var showScrollButton = false
    private var isMoveClosetConversation = false

    override fun onStop() {
        super.onStop()

        // The draft is saved from the current input before lastText is cleared further down.
        saveIncompleteAndDraftText(conversation, bottomSheet?.messageInput?.text.toString(), false)

        // Typing and GIF state are left alone while the voice view is shown or search mode is on.
        if (bottomSheet != null && !bottomSheet!!.isVoiceViewVisible) {
            if (!isInSearchMode) {
                isScreenAwake()
                // GIF search text is kept only when the GIF tab is open and its text was edited.
                // Otherwise it is dropped and the typing flag is turned off.
                if (bottomSheet?.chatSmilesView?.bottomBar?.bottomBarState == BottomBar.BottomBarState.GIF
                    && bottomSheet != null
                    && bottomSheet!!.isGifLayoutEdited) {
                    gifSearchText = bottomSheet?.messageInput?.text.toString()
                } else {
                    gifSearchText = null
                    bottomSheet?.sendTyping = false
                }
            }
        }

        bottomSheet?.lastText = ""
        (GroupMemberTagChooseViewController.map.get(conversation) as GroupMemberTagChooseViewController?)?.ressetController()
        // The tag chooser for this conversation is reset and then removed, so a later visit starts
        // fresh.
        GroupMemberTagChooseViewController.map.remove(conversation)
        bottomSheet?.mFantasticGroup?.removeTransparentLayout()

    }

    fun onStopAndSaveDraftAudioMessage() {
        hideLockView(false)
        setRecordState(ChatSensor.RECORD_STATE.PROCESS)
        bottomSheet?.showMenuBottomView()
        // Recording is stopped before its duration is read below.
        BaseScreen.getRecordService().stopRecording(null)
        release()
        val recordService: IMediaRecordAndPlayService = BaseScreen.getRecordService()
        // keep the recording as a draft only if it lasts at least one second
        if (ProjectUtils.roundDuration(recordService.getRecordDuration(BaseScreen.getRecordService().outPutFileName)) >= 1) {
            showAudioWaveView()
            hideRecorderVisualizerView()
        } else {
            resetRecord()
            bottomSheet?.mFantasticGroup?.canDrag = true
        }
        bottomSheet?.mFantasticGroup?.scaleDownMicLayout()
        ConversationManager.hasVoiceDraft = true
    }

    override fun onToolBarLayoutClick() {
        if (conversation!!.isFromServer) return
        // Ignores taps within 1000 ms of the last accepted one.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return
        }
        if (conversationTitleView?.conversationTitle?.equals(getString(R.string.new_chat))!!) return
        // The timestamp is set only after the earlier early returns, so those rejected taps do not
        // restart the 1000 ms window.
        mLastClickTime = SystemClock.elapsedRealtime()

        if (conversation?.isSystemMessage == true) {
            return
        }

        // Order matters: group info wins over personal shared media, and everything else opens
        // contact info.
        if (conversation!!.isGroup) {
            openGroupInfo()
        } else if (conversation!!.isPersonal) {
            openPersonalSharedMedia()
        } else {
            openContactInfo()
        }
    }

    fun onTouchSwipeRefreshConversationListFragment(view: View?, event: MotionEvent?): Boolean {
        var dateFooterLabel: TextView
        if (event?.action == MotionEvent.ACTION_DOWN) {
            hideOpened(false)
            hideKeyBoardInVideoScreen()
        }
        // Swipe-to-close is disabled while the chat is shown inside the video call screen or while
        // notScrollBack is set.
        if (!ScreenVideoCall.chatFragmentIsVisible && !notScrollBack) {
            when (event?.action) {

                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                    xStart = event!!.rawX
                    yStart = event.rawY
                    if (!isDataFooterOnDateBubble()) {
                        changeDateFooterVisibility(true)
                    } else {
                        changeDateFooterVisibility(false)
                    }
                }
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_HOVER_MOVE -> {
                    val deltaX: Float = event!!.rawX - xStart
                    val deltaY: Float = event.rawY - yStart
                    if (!isDataFooterOnDateBubble()) {
                        changeDateFooterVisibility(true)
                    } else {
                        changeDateFooterVisibility(false)
                    }
                    if (scrollStart) {
                        // Aborts the swipe when vertical travel beats horizontal or leaves
                        // ±MAX_DELTA_FOR_SCROLL_Y in either direction. The screen animates back to
                        // x = 0 and the event is not consumed.
                        if (deltaY > deltaX || deltaY > MAX_DELTA_FOR_SCROLL_Y || deltaY < -MAX_DELTA_FOR_SCROLL_Y) {
                            scrollStart = false
                            xStart = conversationScreen!!.width.toFloat()
                            if (conversationScreen != null) {
                                conversationScreen?.animate()
                                    ?.translationXBy(-conversationScreen!!.x)?.setDuration(200)?.start()
                            }
                            return false
                        } else {
                            // The left edge follows the finger's distance from the point where the
                            // swipe began.
                            conversationScreen!!.x = event.rawX - xStart
                        }
                    } else if (deltaX > DELTA_FOR_SCROLL_START) {
                        xStart = event.rawX
                        yStart = event.rawY
                        scrollStart = true
                    }
                    val currentX = conversationScreen!!.x
                    // Keeps the screen from being dragged left of its resting position.
                    if (currentX < 0) {
                        conversationScreen!!.x = 0f
                    }
                }

                MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // With no date, or with the footer over a date bubble, the footer hides at
                    // once. Otherwise it fades out.
                    if (date.isNotEmpty()) {
                        if (isDataFooterOnDateBubble()) {
                            changeDateFooterVisibility(false)
                        } else {
                            dateFooterLabel = conversationScreen?.dateFooterView!!
                            dateFooterLabel.startAnimation(alphaAnimationHideDateFooter)
                        }
                    } else {
                        changeDateFooterVisibility(false)
                    }

                    // With no horizontal swipe in progress, taps and vertical scrolls are left to
                    // the list.
                    if (!scrollStart) {
                        xStart = 0f
                        yStart = 0f
                        return false
                    }
                    scrollStart = false
                    // Decides whether the swipe closes the screen. Below a quarter of (width -
                    // xStart) it slides back to 0; otherwise it slides off and goes back. With
                    // width 1080 and xStart 120, the cut-off is 240.
                    if (conversationScreen!!.x < (conversationScreen!!.width - xStart) / 4) {
                        if (conversationScreen != null) {
                            conversationScreen?.animate()
                                ?.translationXBy(-conversationScreen!!.x)?.setDuration(200)?.start()
                        }
                    } else {
                        if (conversationScreen != null) {
                            // The listener implements both listener types, but
                            // ViewPropertyAnimator reports through the Animator callbacks. Both
                            // end handlers mark the close and call onBack.
                            conversationScreen?.animate()
                                ?.setListener(object : Animation.AnimationListener,
                                    Animator.AnimatorListener {
                                    override fun onAnimationStart(animation: Animation) {}
                                    override fun onAnimationEnd(animation: Animation) {
                                        isMoveClosetConversation = true
                                        onBack()
                                    }

                                    override fun onAnimationRepeat(animation: Animation) {}
                                    override fun onAnimationStart(animation: Animator) {}
                                    override fun onAnimationEnd(animation: Animator) {
                                        isMoveClosetConversation = true
                                        onBack()
                                    }

                                    override fun onAnimationCancel(animation: Animator) {}
                                    override fun onAnimationRepeat(animation: Animator) {}
                                })?.translationXBy(conversationScreen!!.width.toFloat())
                                ?.setDuration(200)?.start()
                        }
                    }
                    xStart = 0f
                    yStart = 0f
                }
            }
        }
        return false
    }


    override fun openNativeFiles() {
        // ACTION_OPEN_DOCUMENT is used from API 19 on and ACTION_GET_CONTENT before it. Multiple
        // selection is only requested from API 18.
        val intent: Intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent(Intent.ACTION_OPEN_DOCUMENT)
        } else {
            Intent(Intent.ACTION_GET_CONTENT)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        // Any MIME type, limited to openable items, with non-local providers allowed.
        intent.type = "*/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, false)
        startActivityForResult(intent, BaseScreen.REQUEST_CODE_BROWS_FILE)
    }

    override fun openPhotoCamera() {
        takePhotoclickListener()
    }

    override fun openVideoCamera() {
        takeVideoClickListener()
    }


    override fun profileChanged(phoneNumber: String?) {
        // Title and adapter updates are posted to the main looper because they touch views.
        Handler(Looper.getMainLooper()).post {
            updateTitleContactNameAndAvatar()
            conversationAdapter?.notifyDataSetChanged()
        }
    }

    override fun registrationEvent(args: RegistrationEventArgs?) {
        // Null args are logged and ignored.
        if (args == null) {
            Log.e(TAG, "Invalid event args")
            return
        }
        Log.i(TAG, "ScreenChat Signal Receive " + args.eventType + "!!!!!!!!!!")
        when (args.eventType) {
            // Each of these event types is shown as disconnected in the title.
            RegistrationEventTypes.REGISTRATION_NOK, RegistrationEventTypes.REGISTRATION_FAILED, RegistrationEventTypes.EMAIL_CODE_OK, RegistrationEventTypes.EMAIL_CODE_NOK, RegistrationEventTypes.USERNAME_ALREADY_EXISTS, RegistrationEventTypes.USERNAME_OK -> MainApplication.mainHandler.post {
                Log.i("ConversationTitleView",
                    "connectionStatusChanged -> REGISTRATION_NOK")
                getConversationTitleView()?.connectionStatusChanged(false)
            }

            // On success the title shows connected, then seen status and online status are
            // requested.
            RegistrationEventTypes.REGISTRATION_OK -> MainApplication.mainHandler.post {
                Log.i("ConversationView",
                    "connectionStatusChanged -> REGISTRATION_OK")
                getConversationTitleView()?.connectionStatusChanged(true)
                sendMessageSeen()
                requestOnlineStatus()
                MainApplication.mainHandler.post { }
            }
            else -> {}
        }
    }

    override fun removeGifLayout() {
        conversationScreen?.removeGifLayout()
    }

    fun recordStateChanged(type: MediaRecordAndPlay.MediaState) {
        when (type) {
            MediaRecordAndPlay.MediaState.RECORDING -> {
                // The record timer runs only for recordings started by click.
                if (recordFrom == ChatSensor.RECORD_FROM.CLICK) {
                    startRecordTimer()
                }
            }
            MediaRecordAndPlay.MediaState.STOP_RECORDING, MediaRecordAndPlay.MediaState.PLAYING, MediaRecordAndPlay.MediaState.PAUSED, MediaRecordAndPlay.MediaState.STOPED_PLAY-> {
                // The scroll button, hidden during recording or playback, is restored if it should
                // be visible.
                if (showScrollButton) {
                    conversationScreen?.scrollButton?.visibility = View.VISIBLE
                }
                if (recordFrom == ChatSensor.RECORD_FROM.CLICK) {
                    stopRecordTimer()
                    when (type) {
                        MediaRecordAndPlay.MediaState.STOPED_PLAY -> {
                        }
                        MediaRecordAndPlay.MediaState.STOP_RECORDING -> {
                            var engine = ZangiEngine.getInstance()
                            var mediaServic : ZangiMediaRoutingService = engine.getZangiMediaRoutingService()
                            // During a call, stopping a recording also runs the stop-button
                            // handling.
                            if (mediaServic.isInCall) {
                                bottomSheet?.fantasticGroup?.onStopButtonClick()
                            }
                        }
                        else -> {
                            hideRecordViews()
                            cancelVoiceRecordeProcess()
                        }
                    }


                }

            }
            else -> {
            }
        }
    }

}
