package com.zalrebex.zangi.screens.sms

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.os.AsyncTask
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.bottomPanel.BottomSheet
import com.zalrebex.zangi.core.enums.MessageFilterType
import com.zalrebex.zangi.core.events.ContactActionListener
import com.zalrebex.zangi.core.events.ContactActionNotifier
import com.zalrebex.zangi.core.managers.RoomManager
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.ChatController
import com.zalrebex.zangi.core.signal.AVSession
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.BitmapUtils
import com.zalrebex.zangi.core.utils.EventBus
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.PermissionUtils
import com.zalrebex.zangi.listeners.ConversationEventListener
import com.zalrebex.zangi.listeners.MessageEventListener
import com.zalrebex.zangi.mediabrowser.MediaBrowser
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.screens.ConversationChatController
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationTitleProvider
import com.zalrebex.zangi.screens.ConversationTitleView
import com.zalrebex.zangi.screens.EmptyActivity
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.RecordingScreen
import com.zalrebex.zangi.screens.contacts.ContactPicker
import com.zalrebex.zangi.screens.gifs.GifPicker
import com.zalrebex.zangi.screens.widget.SearchBar
import com.zalrebex.zangi.voice.playback.PlaybackModel
import com.upcosystems.upco.R
import java.lang.ref.WeakReference
import java.util.HashMap

/**
 * Conversation screen for chats and SMS.
 */
class SmsConversationScreen : BaseScreenFragment(),
    ConversationTitleView.Listener,
    ConversationTitleProvider,
    ConversationScreen.Listener,
    SearchBar.SearchListener,
    ConversationEventListener,
    MessageEventListener,
    ExtendedBar.ActionListener,
    GifPicker.GifPickerListener,
    ContactPicker.ContactPickerListener,
    FilterableContactsAdapter.ContactFilterListener,
    MediaBrowser.BrowserListener,
    BottomSheet.Listener, ContactActionListener {
    private lateinit var conversationId: String
    private var conversationScreen: ConversationScreen? = null
    private var titleView: ConversationTitleView? = null
    private var bottomSheet: BottomSheet? = null
    private var conversation: Conversation? = null
    private var messageAdapter: ConversationAdapter? = null
    private var searchController: ChatSearchController? = null
    private var contentView: View? = null
    private var lastActivityTime: Long = 0
    private var editingState = 0
    private var recordState: RecordingScreen.InputMode? = null
    private var actionListener: RecordingScreen.RecordStartMode? = null
    private var isCompactTitle = false
    private var currentDateText: String? = null
    private var hasRecordPermission = false
    private var selectedMessages: List<ZangiMessage>? = null
    private var isFirstLoad = true
    private var menuItem: MenuItem? = null
    private var backMenuItem: MenuItem? = null
    private var isSearchPending = false
    private var isMenuVisible = false
    private var lottieView: LottieAnimationView? = null
    private var pulseAnimator: ObjectAnimator? = null
    private var scrollPosition = 0
    private var conversationDisplayMode = 0
    private var isLoading = false
    private var messageType: MessageFilterType? = null
    private var chatService: ChatController? = null
    private val handler = MessageHandler()
    private var isRecording = false
    private var ownerId: Long? = null
    private var viewCache: HashMap<*, *>? = null
    private var isOpenedFromEmptyActivity = false
    private var isOutgoingSms = false
    private var withoutAnimator = false

    interface BooleanResultListener {
        fun onResult(result: Boolean)
    }

    enum class MenuItemId {
        CALL_MENU_ID,
        ADD_CONTACT_MENU_ID,
        SEARCH_MENU_ID,
        SHARED_MEDIA_MENU_ID,
        ARROW_UP_MENU_ID,
        ARROW_DOWN_MENU_ID,
        VIDEO_CALL_MENU_ID
    }

    enum class MessageAction(val value: Int) {
        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4),
        REPLY_BUTTON(5)
    }

    companion object

    /**
     * The guards run in a fixed order: storage, number availability, sessions, active call,
     * permission. The first one that fails ends the click with no state changed.
     */
    override fun onVoiceRecordClick() {
        if (BitmapUtils.isStorageLow()) {
            showStorageFullDialog()
            return
        }
        // Requires conversation to be set, since the !! throws otherwise.
        val number = conversation!!.e164number
        hasRecordPermission = isNumberAvailable(number)
        if (!hasRecordPermission) {
            return
        }
        // Recording is refused while any call session exists or media routing reports an active
        // call.
        if (AVSession.hasActiveSessions()) {
            return
        }
        if (ZangiEngine.getInstance().zangiMediaRoutingService.isCallActive()) {
            return
        }
        // Without the permission the mic layout is made undraggable, so the user cannot drag into
        // a recording that cannot start.
        if (!PermissionUtils.checkPermission(
                Engine.getInstance().getContext(),
                1012,
                true,
                null
            )
        ) {
            if (bottomSheet != null) {
                if (bottomSheet!!.mFantasticGroup != null) {
                    bottomSheet!!.mFantasticGroup!!.setCanDrag(false)
                }
            }
            return
        }
        // The send button is switched to voice before the recording-state check, so it changes
        // even when the media manager is already recording.
        updateSendVoiceButton(true, true)
        val mediaManager = BaseScreenFragment.getMediaManager()
        if (mediaManager.getRecordState() === PlaybackModel.PlaybackStatus.RECORDING) {
            return
        }
        // While a recording is being processed, a new one is refused and the mic layout is locked
        // against dragging.
        if (recordState === RecordingScreen.InputMode.PROCESS) {
            if (bottomSheet != null) {
                if (bottomSheet!!.mFantasticGroup != null) {
                    bottomSheet!!.mFantasticGroup!!.setCanDrag(false)
                }
            }
            return
        }
        if (conversationScreen != null) {
            if (conversationScreen!!.mScrollButton != null) {
                conversationScreen!!.mScrollButton!!.visibility = View.GONE
            }
        }
        if (bottomSheet != null && bottomSheet!!.mFantasticGroup != null && bottomSheet!!.mFantasticGroup!!.canDrag()) {
            if (bottomSheet != null && bottomSheet!!.mFantasticGroup != null) {
                bottomSheet!!.mFantasticGroup!!.scaleUpMicLayout()
            }
        }
        // The record views are set up and recording is started only from NONE. Any other state
        // just gets the drag, scroll button and bring-to-front changes.
        if (recordState === RecordingScreen.InputMode.NONE) {
            showVisualizerBackground()
            if (bottomSheet != null) {
                bottomSheet!!.configureRecordCancelView()
            }
            if (bottomSheet != null) {
                bottomSheet!!.showRecordBottomView()
            }
            if (bottomSheet != null) {
                if (bottomSheet!!.sendVoiceLayout == null || bottomSheet!!.sendVoiceLayout!!.visibility != View.VISIBLE) {
                    if (bottomSheet != null && bottomSheet!!.sendVoiceLayout != null) {
                        bottomSheet!!.sendVoiceLayout!!.visibility = View.VISIBLE
                    }
                }
            }
            if (bottomSheet != null && bottomSheet!!.sendVoiceLayout != null) {
                if (bottomSheet!!.sendVoiceLayout!!.alpha == 0f) {
                    if (bottomSheet != null && bottomSheet!!.sendVoiceLayout != null) {
                        bottomSheet!!.sendVoiceLayout!!.alpha = 1f
                    }
                }
            }
            showVoiceButton()
            actionListener = RecordingScreen.RecordStartMode.CLICK
            BaseScreenFragment.getMediaManager()
            // Stopping playback and the onF1Requested call run on a pool thread, and
            // onRecordingStarted is posted back to the UI handler only after both return, so the
            // recording UI never runs ahead of them.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(object : Runnable {
                override fun run() {
                    BaseScreenFragment.getMediaManager().stop()
                    onF1Requested(this@SmsConversationScreen)
                    getUiHandler(this@SmsConversationScreen).post(object : Runnable {
                        override fun run() {
                            onRecordingStarted()
                        }
                    })
                }
            })
        }
        if (bottomSheet != null && bottomSheet!!.mFantasticGroup != null) {
            bottomSheet!!.mFantasticGroup!!.bringToFront()
        }
    }

    override fun onResumeScreen() {
        resumeScreen()
    }

    override fun arrowDownClick() {
        Logger.log("CHAT_SEARCH ", "arrowDownClick ")
        if (searchController != null) {
            // In DATE mode "down" moves to the next match. In every other mode it moves to the
            // previous one.
            if (messageType === MessageFilterType.DATE) {
                searchController!!.searchNext()
            } else {
                searchController!!.searchPrevious()
            }
        }
    }

    override fun arrowUpClick() {
        Logger.log("CHAT_SEARCH ", "arrowUpClick ")
        if (searchController != null) {
            // In DATE mode the two arrows swap search directions, the mirror of arrowDownClick.
            if (messageType === MessageFilterType.DATE) {
                searchController!!.searchPrevious()
            } else {
                searchController!!.searchNext()
            }
        }
    }

    fun isKeyboardVisible(): Boolean {
        if (conversationScreen != null) {
            val r = Rect()
            conversationScreen!!.getWindowVisibleDisplayFrame(r)
            val screenHeight = conversationScreen!!.rootView.height

            // The keyboard counts as shown when the hidden strip below the visible frame is over
            // 15% of the root height. For example, root 2000 and bottom 1400 gives 600 > 300, so
            // true. Bottom 1950 gives 50, so false.
            val keypadHeight = screenHeight - r.bottom
            return keypadHeight > screenHeight * 0.15
        }
        return false
    }

    /**
     * Ids are compared with MessageAction values, not ordinals, because the declared order (COPY
     * 1, FORWARD 3, INFO 2) does not match the values. Id 0 clears the selection.
     */
    override fun buttonsClick(id: Int) {
        if (id == 0) {
            if (messageAdapter != null) {
                messageAdapter!!.clearSelection()
            }
        } else if (id == MessageAction.COPY_BUTTON.value) {
            if (messageAdapter != null) {
                messageAdapter!!.copySelectedMessages()
            }
        } else if (id == MessageAction.INFO_BUTTON.value) {
            if (messageAdapter != null) {
                messageAdapter!!.showMessageInfo()
            }
        } else if (id == MessageAction.REPLY_BUTTON.value) {
            // An open search is closed first, so the reply works on the normal chat view.
            if (isSearchPending) {
                handleBackPress()
            }
            if (messageAdapter != null) {
                messageAdapter!!.replyToSelectedMessage()
            }
        } else if (id == MessageAction.FORWARD_BUTTON.value) {
            if (messageAdapter != null) {
                messageAdapter!!.forwardMessages(null)
            }
            // A forward drops any message being edited in the input.
            if (bottomSheet != null) {
                bottomSheet!!.setEditedMessage(null)
            }
        } else if (id == MessageAction.DELETE_BUTTON.value) {
            // An open search is closed before deleting, as for reply.
            if (isSearchPending) {
                handleBackPress()
            }
            if (messageAdapter != null) {
                messageAdapter!!.deleteSelectedMessages()
            }
        }
    }

    override fun showContactFilter() {
        if (conversationScreen != null) {
            // The previous filter list is destroyed before the new one is shown, so two lists are
            // never stacked.
            conversationScreen!!.destroyOldContactFilterListView()
        }
        setCompactTitle(false)
        messageType = MessageFilterType.CONTACTS
        if (conversationScreen != null && conversationScreen!!.contactFilterListView != null) {
            conversationScreen!!.contactFilterListView!!.visibility = View.VISIBLE
        }
        val isGroup = conversation != null && conversation!!.isGroup
        // Searching by contact is offered only in group chats. If conversation is null it counts
        // as not a group.
        if (conversationScreen != null && conversationScreen!!.searchByContactLayout != null) {
            conversationScreen!!.searchByContactLayout!!.visibility =
                if (isGroup) View.VISIBLE else View.GONE
        }
    }

    fun clearMessageInputFocus() {
        if (getBottomSheet() != null) {
            if (bottomSheet!!.messageInput != null) {
                bottomSheet!!.messageInput!!.clearFocus()
            }
        }
    }

    fun getBottomSheet(): BottomSheet? {
        return bottomSheet
    }

    fun getConversation(): Conversation? {
        return conversation
    }

    override fun onSearchButtonClick() {
        Logger.log("CHAT_SEARCH ", "onSearchButtonClik ")
        if (searchController != null) {
            searchController!!.searchNext()
        }
    }

    fun getConversationScreen(): ConversationScreen? {
        return conversationScreen
    }

    fun getTitleView(): ConversationTitleView? {
        return titleView
    }

    fun getTabPosition(): Int {
        return scrollPosition
    }

    fun getConversationId(): String {
        return conversationId
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == BaseScreenFragment.REQUEST_PICK_FILE && resultCode == -1) {
            // A single pick comes back in data and a multi-pick in clipData. data wins when both
            // are set, and an empty clipData sends nothing.
            if (data?.data != null) {
                sendPickedFile(data.data!!)
            } else if (data?.clipData != null) {
                val clipData = data.clipData!!
                for (i in 0 until clipData.itemCount) {
                    sendPickedFile(clipData.getItemAt(i).uri)
                }
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        EventBus.postEvent(EventBus.EventType.DEVICE_WAS_ROTATED, null)
        // A null rotation, such as with no activity, fails both checks and shows the tab bar.
        val rotation = activity?.windowManager?.defaultDisplay?.rotation
        // Rotations 1 and 3 are landscape
        if (rotation != 1 && rotation != 3) {
            setTabBarVisibility(View.VISIBLE)
        } else {
            setTabBarVisibility(View.GONE)
        }
        if (bottomSheet != null) {
            bottomSheet!!.changeConfiguration()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val controller = ConversationChatController()
        // The controller holds this screen only weakly, so keeping it registered with the
        // messaging service does not pin the fragment.
        controller.setScreen(WeakReference<ConversationTitleProvider>(this))
        chatService = controller
        engine.messagingService.addMessageListener(controller)
        // With no conversation, or a new one, the screen reopens the one whose id was saved in the
        // bundle. A missing id or unknown conversation leaves it unset.
        if (conversation == null || conversation != null && conversation!!.isNew) {
            val savedConversationId = savedInstanceState?.getSerializable("conversationId") as? String
            val restoredConversation = Engine.getInstance().getStorageService().getConversationById(savedConversationId)
            if (restoredConversation != null) {
                if (activity != null) {
                    ChatScreenManager.setLastActivity(WeakReference<FragmentActivity>(activity))
                }
                openConversation(restoredConversation)
            }
        }
        // Messages are loaded only for a conversation that already exists.
        if (conversation != null && !conversation!!.isNew) {
            selectedMessages = loadMessages()
        }
        if (ownerId != null) {
            isFirstLoad = false
        }
        if (activity is EmptyActivity) {
            isOpenedFromEmptyActivity = true
        }
        // Throws if the fragment is not attached to an activity.
        ChatScreenManager.setActivity(WeakReference<FragmentActivity>(activity!!))
        val args = arguments
        withoutAnimator = args?.getBoolean("com.upcosystems.upco.conv_without_animator", false) ?: false
        // The SMS is outgoing if either the argument flag or the conversation says so. Without
        // arguments only the conversation decides, and a null conversation counts as not outgoing.
        var outgoing = true
        if (args != null) {
            if (!args.getBoolean("com.upcosystems.upco.is_outgoing_sms")) {
                if (conversation?.isOutgoingSMS != true) {
                    outgoing = false
                }
            }
        } else {
            outgoing = conversation?.isOutgoingSMS ?: false
        }
        isOutgoingSms = outgoing
        AppConstants.conversationClosed = false
        conversationDisplayMode = BaseScreenFragment.getConfigurationService().getInt(AppConstants.CONVERSATION_DISPLAY_MODE, 0)
    }

    override fun onCreateAnimator(transit: Int, enter: Boolean, nextAnim: Int): Animator? {
        var animator: ValueAnimator? = null
        // A null result leaves the transition to the default handling. That happens on exit or
        // when the conversation-without-animator argument is set.
        if (enter && !withoutAnimator) {
            // The value runs from 1 to 0, so translationX goes from width to 0. With a width of
            // 1080 the screen starts fully off the right edge and ends in place.
            animator = ValueAnimator.ofFloat(1.0f, 0.0f)
            // A hardware layer is kept only for the 250 ms slide and dropped when it ends.
            conversationScreen?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            animator.interpolator = d.j.a.a.c_2()
            val width = activity?.findViewById<View>(R.id.drawer_layout)?.width ?: 0
            // Slides the screen in from the right edge
            animator.addUpdateListener { animation ->
                conversationScreen?.translationX = width * (animation.animatedValue as Float)
            }
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator) {
                    getConversationScreen()?.setLayerType(View.LAYER_TYPE_NONE, null)
                }

                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationRepeat(animation: Animator) {}

                override fun onAnimationStart(animation: Animator) {}
            })
            animator.duration = 250L
        }
        return animator
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (activity != null) {
            activity!!.window.setSoftInputMode(16)
        }
        if (context == null) {
            MainApplication.getMainContext()
        }
        ChatScreenManager.setConversationScreen(WeakReference<SmsConversationScreen>(this))
        // The bottom sheet is built for every conversation except this one jid, and a null
        // conversation still gets it.
        if (!conversation?.conversationJid.equals("15550100000", false)) {
            initBottomSheet()
        } else {
            bottomSheet?.visibility = View.GONE
        }
        initTitleView()
        initConversationScreen()
        // The view-restored flag is consumed once: data is skipped on this pass and the flag is
        // cleared, so the next creation loads again.
        if (!ChatScreenManager.isViewRestored()) {
            loadConversationData()
        } else {
            ChatScreenManager.setViewRestored(false)
        }
        setupListeners()
        conversationScreen?.checkUserBackground(conversation, false)
        if (conversation != null && conversation!!.isNew) {
            showNewConversationView()
            bottomSheet?.visibility = View.GONE
        } else {
            setupExistingConversation()
        }
        updateTitle()
        setupChatViews()
        conversationScreen?.recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // dy < 0 means scrolling toward older messages. The isLoadingMore check keeps
                // overlapping scroll events from starting a second load.
                if (!isLoadingMore(this@SmsConversationScreen) && dy < 0) {
                    val position = getConversationScreen()?.linearLayoutManager?.G() ?: 0
                    // Loads older messages when close to the top of the list
                    if (position <= 30) {
                        loadMoreMessages(this@SmsConversationScreen)
                    }
                }
            }
        })
        conversationScreen?.recyclerView?.setOnTouchListener { view, event -> onRecyclerTouch(view, event) }
        // elapsedRealtime is used so the activity time is not affected by wall-clock changes.
        lastActivityTime = SystemClock.elapsedRealtime()
        startObservers()
        ContactActionNotifier.addListener(this)
        return conversationScreen
    }

    /**
     * This resets process-wide state (pin lock, reply message, room conversation, mute) so the
     * next screen does not inherit it.
     */
    override fun onDestroy() {
        super.onDestroy()
        AppConstants.pinLockEnabled = true
        clearMessageInputFocusAndCloseKeyboard()
        unregisterReceivers()
        ChatScreenManager.setReplyMessage(null)
        RoomManager.setConversation(null)
        ChatScreenManager.setMuted(false)
    }

    /**
     * This clears the call-back progress and re-enables the tab strip and the screen's views.
     */
    protected fun resetScreenState() {
        if (conversationScreen != null && conversationScreen!!.callBackProgressLayout != null) {
            conversationScreen!!.callBackProgressLayout!!.visibility = View.GONE
        }
        val tabs: HorizontalScrollView = HomeActivity.tabLayout
        tabs.setEnabled(true)
        setViewsEnabled(conversationScreen, true)
    }
}
