package com.zalrebex.zangi.screens.sms

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.os.Build
import android.os.CountDownTimer
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.bottomPanel.BottomSheet
import com.zalrebex.zangi.core.enums.MessageFilterType
import com.zalrebex.zangi.core.listeners.CoreListener
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.listeners.ChatEventListener
import com.zalrebex.zangi.listeners.KeyboardListener
import com.zalrebex.zangi.managers.ConversationDrawableCache
import com.zalrebex.zangi.mediabrowser.MediaBrowserAdapter
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationTitleProvider
import com.zalrebex.zangi.screens.ConversationTitleView
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.HomeScreen
import com.zalrebex.zangi.screens.RecordPanel.InputMode
import com.zalrebex.zangi.screens.contacts.KeyboardEmojisAdapter
import com.zalrebex.zangi.screens.gifs.GifsPanel
import com.zalrebex.zangi.screens.widget.SearchWidget
import com.zalrebex.zangi.utils.AnimationUtils2
import com.zalrebex.zangi.utils.DateTimeUtils
import com.google.android.material.appbar.AppBarLayout
import com.upcosystems.upco.R
import java.lang.ref.WeakReference

class SmsConversationScreen :
    BaseScreenFragment(),
    ConversationTitleView.Listener,
    ConversationTitleProvider,
    ConversationScreen.Listener,
    SearchWidget.Listener,
    ChatEventListener,
    KeyboardListener,
    ExtendedBar.Listener,
    GifsPanel.GifSelectListener,
    KeyboardEmojisAdapter.ClickListener,
    FilterableContactsAdapter.Listener,
    MediaBrowserAdapter.Listener,
    BottomSheet.Delegate,
    CoreListener {
    private var messageAdapter: ConversationAdapter? = null

    private var searchWidget: SearchWidget? = null
    private var extendedBar: ExtendedBar? = null
    private var isCompactTitle = false
    private var appBarLayout: AppBarLayout? = null
    private var rootLayout: RelativeLayout? = null
    private var titleView: ConversationTitleView? = null
    private var contentView: View? = null
    private var conversationScreen: ConversationScreen? = null
    private var baseMargin = 0
    private var hasContact = false
    private var groupVisible = false
    private var isBackPressed = false
    private var pendingText: String? = null
    private var bottomSheet: BottomSheet? = null
    private var isReady = false
    private var isEditable = false
    private var isSearchPending = false
    private var isInitialized = false
    private val uiHandler = MessageHandler()
    private var animationState = 0
    private var pulseAnimator: ObjectAnimator? = null
    private var recordState: InputMode? = null
    private var conversation: Conversation? = null

    private val layoutListener =
        ViewTreeObserver.OnGlobalLayoutListener {
        }

    private var conversationDisplayMode = 0
    private var isMenuVisible = false

    private var countDownTimer: CountDownTimer? = null
    private var messageType: MessageFilterType? = null
    private var lastTime: Long = 0

    interface ToggleListener {
        fun onToggle(enabled: Boolean)
    }

    enum class MenuItemId {
        CALL_MENU_ID,
        ADD_CONTACT_MENU_ID,
        SEARCH_MENU_ID,
        SHARED_MEDIA_MENU_ID,
        ARROW_UP_MENU_ID,
        ARROW_DOWN_MENU_ID,
        VIDEO_CALL_MENU_ID,
    }

    /**
     * The ids do not follow declaration order (INFO is 2, FORWARD is 3), so match on id, never on
     * ordinal.
     */
    enum class ContextMenuButton(val id: Int) {
        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4),
        REPLY_BUTTON(5),
    }

    companion object

    private fun showSearchView() {
        if (!hasContact || groupVisible) {
            updateStatusView(View.GONE)
        }

        // Precondition: a conversation must be set before search opens; otherwise this throws.
        val isFromServer = conversation?.isFromServer() ?: throw NullPointerException()
        if (!isFromServer) {
            bottomSheet?.visibility = View.VISIBLE
        }
        conversationScreen?.isVisibleKickBottomLayout(false)
        bottomSheet?.showBottomSearchView()
        bottomSheet?.bottomSearchView?.bringToFront()
    }

    private fun attachLayoutListener() {
        conversationScreen
            ?.viewTreeObserver
            ?.addOnGlobalLayoutListener(layoutListener)
    }

    private fun startMicPulse() {
        val micIcon = bottomSheet?.get_recordBottomView()?.recordMicIcon ?: return

        // Any running pulse is cancelled first, so only one animator ever drives the icon.
        if (pulseAnimator != null) {
            stopMicAnimation()
        }

        pulseAnimator =
            AnimationUtils2.createAnimator(
                bottomSheet?.get_recordBottomView()?.recordMicIcon,
                1.0f,
                0.0f,
                520,
            )
        // REVERSE with INFINITE sweeps 1.0 to 0.0 and back, 520 ms each way, so one full pulse
        // takes 1040 ms. It runs until stopMicAnimation cancels it.
        pulseAnimator?.repeatMode = ValueAnimator.REVERSE
        pulseAnimator?.repeatCount = ValueAnimator.INFINITE
        pulseAnimator?.start()
    }

    private fun closeSearchView(): Boolean {
        // Returns false when search is neither visible nor pending, so handleBackPress lets the
        // back press go on.
        if (searchWidget?.searchLayout?.visibility != View.VISIBLE &&
            !isSearchPending
        ) {
            return false
        }

        isSearchPending = false
        refreshToolbar()

        hideSoftInput(searchWidget?.searchLayout)
        setEditable(true)
        setLastNavigationTime(-1)

        // The filter goes back to MESSAGE with an empty query, then the whole list is redrawn.
        messageType = MessageFilterType.MESSAGE
        messageAdapter?.setFilter("", MessageFilterType.MESSAGE)
        messageAdapter?.notifyDataSetChanged()
        val activity: Activity? = activity
        activity?.setTheme(R.style.AppTheme)
        return true
    }

    @Synchronized
    private fun startRecordTimer() {
        // Stopping first cancels any earlier timer, so two timers never tick into the same views.
        // Both methods are synchronized on the fragment.
        stopRecordTimer()
        if (bottomSheet == null || conversationScreen == null) {
            return
        }
        // Recording limit of two hours, ticking every 100 ms
        countDownTimer =
            object : CountDownTimer(7200000, 100) {
                override fun onTick(millisUntilFinished: Long) {
                    // The sheet is looked up again on every tick because it can be replaced or
                    // cleared after the timer started.
                    if (currentBottomSheet() == null) {
                        return
                    }

                    // Elapsed time is the total minus what is left, e.g. 7200000 - 7195000 = 5000
                    // ms shown as five seconds.
                    val timerText = DateTimeUtils.formatDuration(7200000 - millisUntilFinished)
                    val rtv =
                        currentBottomSheet()
                            ?.getRecordBottomView()
                            ?.recordTimerText
                            ?: return

                    try {
                        // The text is written only when it differs from what is shown, so most 100
                        // ms ticks leave the view alone. If reading the current text throws, the
                        // new text is written without the comparison.
                        if (timerText != currentBottomSheet()?.getRecordBottomView()?.recordTimerText!!.text.toString()) {
                            currentBottomSheet()
                                ?.getRecordBottomView()
                                ?.recordTimerText!!
                                .text = timerText
                        }
                    } catch (ignored: Exception) {
                        currentBottomSheet()
                            ?.getRecordBottomView()
                            ?.recordTimerText!!
                            .text = timerText
                    }

                    // Keep the screen on while recording and feed the visualizer
                    var amplitude = 0
                    try {
                        if (BaseScreenFragment.getRecordService().mediaRecorder != null) {
                            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                            if (BaseScreenFragment.getRecordService().mediaRecorder != null) {
                                amplitude = BaseScreenFragment.getRecordService().mediaRecorder.maxAmplitude
                            }
                        }
                    } catch (ignored: NullPointerException) {
                    }
                    getConversationView()?.visualizerView?.update(amplitude)
                }

                // Reaching the two-hour limit only stops the ticks; it does not end the recording
                // or reset the UI.
                override fun onFinish() {
                }
            }.start()

        // Posted rather than called directly, so the pulse starts after this synchronized method
        // has returned.
        uiHandler.post {
            startMicPulse()
        }
    }

    private fun stopMicAnimation() {
        val animator = pulseAnimator ?: return
        animator.cancel()
        pulseAnimator = null
    }

    private fun restoreInputMode() {
        // The recording UI is undone only when a record mode is active. The voice icon is reset in
        // every case.
        if (recordState != InputMode.NONE) {
            applyRecordState(InputMode.NONE)
            refreshMessages()
            setRecordingFlag(true)

            if (BaseScreenFragment.getRecordService().recordPlayer != null &&
                bottomSheet != null &&
                bottomSheet?.isVoiceViewVisible() == true
            ) {
                BaseScreenFragment.getRecordService().setRecordPlayer(BaseScreenFragment.getRecordService().recordPlayer)
            }

            bottomSheet?.correctMessageInput()
            bottomSheet?.hideVoicePlayView()
            bottomSheet?.getMFantasticGroup()?.canDrag = true
            bottomSheet?.getMFantasticGroup()?.scaleDownMicLayout()
            bottomSheet?.getMessageInput()?.requestFocus()
        }
        bottomSheet?.getSendImageVoice()?.setImageBitmap(ConversationDrawableCache.instance.getVoiceBitmap())
    }

    private fun markConversationAsRead() {
        // Does nothing for a null conversation or zero unread messages. The local count is zeroed
        // before updateConversation, so the update carries 0.
        if ((conversation?.getUnreadMsgCount() ?: 0) > 0) {
            val messageStorage = ZangiEngine.getInstance().getMessageStorage()
            messageStorage.markAsRead(conversation?.getConversationJid())
            getNotificationController().cancelNotifications(conversation?.getConversationJid())
            conversation?.setUnreadMsgCount(0)
            ZangiEngine.getInstance().getConversationService().updateConversation(conversation)
        }
    }

    @Synchronized
    private fun stopRecordTimer() {
        val activity = activity
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        countDownTimer?.cancel()
        countDownTimer = null
        if (bottomSheet?.getRecordBottomView()?.recordTimerText != null) {
            // The reset is posted to the timer text view, so it runs after this cancel returns and
            // re-reads the current sheet, which may be gone by then. When there is no timer text
            // view, resetRecording is never called.
            bottomSheet?.getRecordBottomView()?.recordTimerText!!.post {
                val defaultTimerText = DateTimeUtils.formatDuration(0)
                if (currentBottomSheet() != null && currentBottomSheet()?.getRecordBottomView()?.recordTimerText != null) {
                    currentBottomSheet()?.getRecordBottomView()?.recordTimerText!!.text = defaultTimerText
                }
                resetRecording()
            }
        }
    }

    private fun handleBackPress(): Boolean {
        if (closeSearchView()) {
            updateSendButtonState()
            if (HomeScreen.instance != null) {
                HomeScreen.instance?.setSearchMode(false)
            }
            return true
        }
        return false
    }

    private fun updateTitle() {
        // A null or empty jid means a new chat: only the placeholder title is set, and no avatar
        // or status.
        if (conversation?.getConversationJid().isNullOrEmpty()) {
            val newChatText = context?.resources?.getString(R.string.new_chat)
            titleView?.setConversationTitle(newChatText)
            return
        }

        titleView?.configureAvatar(conversation)
        if (conversation?.isPersonal() == true) {
            titleView?.setConversationTitle(
                MainApplication.getMainContext().getString(R.string.personal_messages),
            )
        } else {
            titleView?.setConversationTitle(conversation?.getName())
        }

        // Groups finish in updateGroupStatus and return early. Any other conversation clears
        // groupVisible.
        if (conversation?.isGroup() == true) {
            if (conversation != null) {
                updateGroupStatus()
                return
            }
        } else {
            groupVisible = false
        }

        if (conversation?.getContactNumber()?.firstContact != null) {
            hasContact = true
            updateStatusView(View.GONE)
            updateGroupMembership(false)
        } else if (conversation != null &&
            conversation?.isPersonal() == false &&
            !isSearchPending
        ) {
            // System messages never show the status view but still update group membership.
            if (conversation?.isSystemMessage() == false) {
                hasContact = false
                updateStatusView(
                    View.VISIBLE,
                    extendedBar != null && getExtendedBarView().visibility == View.VISIBLE,
                )
            }
            updateGroupMembership(true)
        } else {
            updateGroupMembership(true)
        }
    }

    private fun addAppBarLayout() {
        appBarLayout = AppBarLayout(context)
        // The id must be set before the content layout's BELOW rule refers to it.
        appBarLayout!!.id = R.id.conversation_appbar_id
        appBarLayout!!.context.setTheme(R.style.AppTheme_AppBarOverlay)
        appBarLayout!!.setBackgroundColor(
            ContextCompat.getColor(MainApplication.getMainContext(), R.color.app_main_color),
        )
        // Removing the outline provider drops the app bar's elevation shadow. The property exists
        // only from Lollipop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            appBarLayout!!.outlineProvider = null
        }
        val appBarLayoutLayoutParams =
            RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        appBarLayout!!.layoutParams = appBarLayoutLayoutParams
        addSubLayout(appBarLayout!!)

        // Needs conversationScreen and its contentLayout to be non-null; otherwise the !! throws.
        conversationScreen!!.addView(appBarLayout!!)
        val rlp =
            conversationScreen!!
                .contentLayout!!
                .layoutParams as RelativeLayout.LayoutParams
        rlp.addRule(RelativeLayout.BELOW, R.id.conversation_appbar_id)
    }

    private fun createBottomSheet() {
        // Without a context the previous bottomSheet value is kept.
        val ctx = context ?: return
        bottomSheet =
            BottomSheet(
                ctx,
                isReady,
                isEditable,
                conversationDisplayMode,
                conversation,
            )
        // The sheet holds the fragment only through a WeakReference.
        bottomSheet?.setDelegate(WeakReference(this))
    }

    private fun createAdapter() {
        messageAdapter =
            ConversationAdapter(
                activity,
                activity,
                conversationScreen,
                false,
            )
        messageAdapter?.actionHandler = MessageActionHandler(this)
        // The adapter starts unfiltered. Closing search switches it to MESSAGE.
        messageAdapter?.setFilterType(MessageFilterType.NONE)
        messageAdapter?.setListener(this)
        conversationScreen?.recyclerView?.adapter = messageAdapter
    }
}
