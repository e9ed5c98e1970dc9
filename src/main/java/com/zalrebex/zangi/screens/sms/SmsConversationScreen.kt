package com.zalrebex.zangi.screens.sms

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Rect
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.text.Spannable
import android.text.SpannableString
import android.util.Pair
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AlphaAnimation
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.zangi.Dimens
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.bottomPanel.BottomSheet
import com.zalrebex.zangi.core.enums.MessageFilterType
import com.zalrebex.zangi.core.listeners.ContactActionListener
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.ChatController
import com.zalrebex.zangi.core.signal.AVSession
import com.zalrebex.zangi.core.utils.Constants
import com.zalrebex.zangi.core.utils.FileUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.interfaces.BottomPanelCallback
import com.zalrebex.zangi.interfaces.ContactSelectionListener
import com.zalrebex.zangi.interfaces.ConversationListener
import com.zalrebex.zangi.interfaces.GroupEventListener
import com.zalrebex.zangi.interfaces.MediaListener
import com.zalrebex.zangi.mediabrowser.MediaBrowserFragment
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ConversationManager
import com.zalrebex.zangi.screens.ConversationPresenter
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationTitleProvider
import com.zalrebex.zangi.screens.ConversationTitleView
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.InChatContactAndGroupStatusView
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment
import com.zalrebex.zangi.screens.gifs.GifsPanel
import com.zalrebex.zangi.screens.widget.SearchWidget
import com.zalrebex.zangi.utils.AnimationUtils2
import com.zalrebex.zangi.utils.DateTimeUtils
import com.google.android.material.appbar.AppBarLayout
import com.upcosystems.upco.R
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Timer

class SmsConversationScreen : BaseScreenFragment(), ConversationTitleView.Listener, ConversationTitleProvider,
        ConversationScreen.Listener, SearchWidget.Listener, GroupEventListener, MediaListener,
        ExtendedBar.Listener, GifsPanel.Listener, ContactsTabFragment.Listener, FilterableContactsAdapter.Listener,
        MediaBrowserFragment.VisibilityListener, BottomSheet.Listener, ContactActionListener {

    interface VisibilityCallback {
        fun onVisibilityChanged(visible: Boolean)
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
     * The values do not follow declaration order: INFO is 2 and FORWARD is 3. Callers must use
     * getValue, not ordinal, and must keep the numbers unchanged when reordering entries.
     */
    enum class MessageAction(private val value: Int) {
        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4),
        REPLY_BUTTON(5);

        fun getValue(): Int {
            return value
        }
    }

    companion object

    private var backMenuItem: MenuItem? = null
    private var searchMenuItem: MenuItem? = null
    private var pollTimer: Timer? = null
    private var lastTime: Long = 0L
    private var appBarLayout: AppBarLayout? = null
    private var lastActionTime: Long = 0L
    private var conversationAdapter: ConversationAdapter? = null
    private var editingState: Boolean = false
    private var contentView: View? = null
    private var contactsFragment: ContactsTabFragment? = null
    private var lastTypingTime: Long = 0L
    private var headerView: View? = null
    private var fadeAnimation: AlphaAnimation? = null
    private var scrollPosition: Int = 0
    private var isBlocked: Boolean = false
    private var conversationPresenter: ConversationPresenter? = null
    private var isRecording: Boolean = false
    private var bottomPanelCallback: BottomPanelCallback? = null
    private var isLoading: Boolean = false
    private var titleText: String? = null
    private var rootLayout: RelativeLayout? = null
    private var titleView: ConversationTitleView? = null
    private var optionsMenu: Menu? = null
    private var selectedMessages: List<ZangiMessage>? = null
    private var moreMenuItem: MenuItem? = null
    private var isEnabled: Boolean = false
    private var touchStartY: Float = 0f
    private var isInputReady: Boolean = false
    private var touchStartX: Float = 0f
    private var mediaBrowserFragment: MediaBrowserFragment? = null
    private var statusView: InChatContactAndGroupStatusView? = null
    private var isMuted: Boolean = false
    private var isPaused: Boolean = false
    private var countDownTimer: CountDownTimer? = null
    private var lottieAnimationView: LottieAnimationView? = null
    private var wakeLockRef: WeakReference<PowerManager.WakeLock>? = null
    private var recordAnimator: ObjectAnimator? = null
    private var bottomSheet: BottomSheet? = null
    private var isCompactTitle: Boolean = false
    private var isCallActive: Boolean = false
    private var conversationListener: ConversationListener? = null
    private var extraTopMargin: Int = 0
    private var editMode: Boolean = false
    private var baseMargin: Int = 0
    private var extendedBar: ExtendedBar? = null
    private var searchController: SearchController? = null
    private var isReady: Boolean = false
    private var pendingContact: Pair<String, String>? = null
    private var isFocused: Boolean = false
    private var selectedDate: Long? = null
    private var conversationScreen: ConversationScreen? = null
    private var searchWidget: SearchWidget? = null
    private var isEditable: Boolean = false
    private var conversation: Conversation? = null
    private var chatService: ChatController? = null
    private var highlightText: Spannable? = null
    private var contactsAdapter: FilterableContactsAdapter? = null
    private var isVoiceRecording: Boolean = false
    private var isSearchMode: Boolean = false
    private var needDirectSend: Boolean = false
    private var isScrolling: Boolean = false
    private var isTyping: Boolean = false
    private var sharedMediaMenuItem: MenuItem? = null
    private var isKeyboardShown: Boolean = false
    private val logTag: String = "ConversationView"
    private var isBackground: Boolean = true
    private var animationState: Int = 50
    private var selectedPosition: Int = -1
    private var conversationId: Long = -1L
    private var recordState: ConversationPresenter.InputMode = ConversationPresenter.InputMode.NONE
    private var paddingEnd: Int = Dimens.dpToPx(30)
    private var messageType: MessageFilterType = MessageFilterType.MESSAGE
    /**
     * The draft starts with the "From: " prefix rather than being empty.
     */
    private var draftText: Spannable = SpannableString("From: ")
    private var lastMessageId: Long = -1L
    private var firstVisible: Int = -1
    private var isFirstLoad: Boolean = true
    private var currentDateText: String = ""
    private val loadThreshold: Int = 3
    private val withoutMsgIdKey: String = "withoutMsgId"

    /**
     * Calendar.getInstance starts from the current moment, and only year, month and day are
     * replaced. The picked date therefore keeps the current time of day. Picking 5 March at 14:30
     * gives 5 March 14:30, not midnight. The search receives the millis as a decimal string.
     */
    private val dateSetListener = DatePickerDialog.OnDateSetListener { datePicker, _, _, _ ->
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.YEAR, datePicker.year)
        calendar.set(Calendar.MONTH, datePicker.month)
        calendar.set(Calendar.DAY_OF_MONTH, datePicker.dayOfMonth)
        selectedDate = calendar.timeInMillis
        if (searchController != null) {
            searchController?.search(selectedDate.toString(), true, messageType)
        }
    }

    private var actionMode: ConversationPresenter.ActionMode = ConversationPresenter.ActionMode.NONE

    /**
     * Cancelling the dialog restores the bottom search view and resets the filter to plain
     * messages, so the next search is not limited to the cancelled filter.
     */
    private val dialogCancelListener = DialogInterface.OnCancelListener {
        getBottomSheet()?.showBottomSearchView()
        messageType = MessageFilterType.MESSAGE
    }

    /**
     * The search is rerun 300 ms after the dialog shows, using whatever text the widget holds
     * then. If searchWidget is null, null is passed.
     */
    private val dialogShowListener = DialogInterface.OnShowListener {
        getBottomSheet()?.hideBottomSearchView()
        MainApplication.mainHandler.postDelayed({
            onSearchTextChanged(searchWidget?.getSearchText())
        }, 300L)
    }

    private val uiHandler = MessageHandler(Looper.getMainLooper())

    private var selectedMessageId: Long? = null
    private var isForwardMode: Boolean = false

    /**
     * Kotlin runs init blocks and property initializers in declaration order. Every property
     * declared below this block (layoutListener, the handlers, the runnables, clickCallback) is
     * still unset while initState and initObservers run, so neither may touch them. Properties
     * above, such as uiHandler and selectedMessageId, are already initialized.
     */
    init {
        initState()
        selectedMessageId = ConversationManager.selectedMessageId
        isForwardMode = ConversationManager.isForwardMode
        setKeyboardVisible(ConversationManager.isKeyboardVisible)
        initObservers()
        // Only SDK 22 and up get 100. SDK 21 and lower keep the default of 50.
        if (Build.VERSION.SDK_INT > 21) {
            animationState = 100
        }
    }

    // Remembers the soft keyboard height whenever the visible frame shrinks to a new size
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        val r = Rect()
        getConversationScreen()?.getWindowVisibleDisplayFrame(r)
        if (ConversationManager.activity?.get() != null) {
            // This assumes the conversation screen is present whenever the activity reference is
            // live.
            val screenHeight = getConversationScreen()!!.rootView.height
            // The keyboard height is the root height, minus the visible frame's bottom, minus what
            // getKeyboardHeight returns. For example, 2000 - 1200 - 100 = 700.
            val keypadHeight = screenHeight - r.bottom - getKeyboardHeight(
                    ConversationManager.activity?.get()!!.windowManager)
            if (keypadHeight > 0) {
                // The stored height and config entry are rewritten only when the height changes.
                // Repeated layout passes with the same keyboard do not write the config again.
                if (keypadHeight != (getBottomSheet()?.getMKeyBoardHeight() ?: 0)) {
                    getBottomSheet()?.setMKeyBoardHeight(keypadHeight)
                    BaseScreenFragment.getConfigurationService().putInt(Constants.KEYPAD_HEIGHT, keypadHeight, true)
                    ConversationManager.activity?.get()?.window?.setSoftInputMode(16)
                }
            }
        } else {
            refreshBottomBar()
        }
    }

    private val paddingStart: Float = Dimens.dpToPx(20).toFloat()
    private val touchThreshold: Float = Dimens.dpToPx(30).toFloat()

    private val mainHandler2 = Handler(Looper.getMainLooper())

    /**
     * The layouts are hidden only if search is still closed when the 100 ms slide ends. Reopening
     * search during the slide keeps them visible.
     */
    private val hideRunnable = Runnable {
        getConversationScreen()?.searchLayout?.animate()?.setDuration(100)?.translationY(0f)?.setListener(
                object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        if (isSearchClosed()) {
                            getConversationScreen()?.searchLayout?.visibility = View.GONE
                            getConversationScreen()?.contactFilterListView?.visibility = View.GONE
                        }
                    }
                })
    }

    private val showHandler = Handler(Looper.getMainLooper())

    /**
     * The view's animator keeps its last listener across animations. Clearing it here stops the
     * hide listener from firing at the end of this slide-in and hiding the layout again.
     * Cancelling first stops a hide slide that is still running.
     */
    private val showSearchRunnable = Runnable {
        getConversationScreen()?.searchLayout?.clearAnimation()
        getConversationScreen()?.searchLayout?.animate()?.cancel()
        val isGroup = getConversationValue()?.isGroup ?: false
        // Searching by contact is offered only in group conversations.
        getConversationScreen()?.searchByContactLayout?.visibility = if (isGroup) View.VISIBLE else View.GONE
        setActionBarHeight(AnimationUtils2.getActionBarHeight(context))
        getConversationScreen()?.searchLayout?.visibility = View.VISIBLE
        getConversationScreen()?.searchLayout?.animate()?.setDuration(150)?.translationY(getSearchLayoutTranslation())?.setListener(null)
    }

    private val clickCallback = object : ContactSelectionListener {
        // The selection is dispatched before logging, so both objects are logged exactly as they
        // were passed.
        override fun onItemClick(o: Any, obj: Any?) {
            dispatchMessage(o, obj)
            Logger.d(getLogTag(), "ClickCallBacksObj = $o")
            Logger.d(getLogTag(), "ClickCallBacksObj = $obj")
        }
    }

    /**
     * Preloaded selectedMessages are shown once and then cleared, so later calls load from
     * storage. The unread count is set only on the preloaded path. A new conversation shows
     * nothing.
     */
    private fun showPendingMessages() {
        val conversation = this.conversation
        if (conversation != null && !conversation.isNew) {
            val list: List<ZangiMessage>?
            if (selectedMessages != null) {
                conversationAdapter?.setUnreadCount(this.conversation?.unreadMsgCount ?: 0)
                list = selectedMessages
            } else {
                list = loadMessages()
            }
            selectedMessages = null
            showMessages(list, true)
        }
    }

    private fun applySearchTheme() {
        activity?.setTheme(R.style.SearchChatTheme)
    }

    /**
     * The visualizer is shown only when a record path is set and that file exists on disk.
     * Otherwise the input views stay as they are.
     */
    private fun showRecordedVisualizer() {
        if (BaseScreenFragment.getRecordService().getRecordFilePath() != null) {
            if (FileUtils.fileExists(BaseScreenFragment.getRecordService().getRecordFilePath())) {
                val duration = DateTimeUtils.formatDuration(BaseScreenFragment.getRecordService()
                        .getDuration(BaseScreenFragment.getRecordService().getRecordFilePath()))
                val amplitudes = BaseScreenFragment.getRecordService().getAmplitudes()
                hideInputViews()
                bottomSheet?.showVisualizerBottomView(amplitudes, duration)
            }
        }
    }

    private fun showContactsList() {
        // Holding the fragment's lock keeps two concurrent calls from interleaving their setup of
        // contactsFragment.
        synchronized(this) {
            contactsFragment = ContactsTabFragment()
            contactsFragment?.setClickCallback(this.clickCallback)
            contactsFragment?.setListener(this)
            // Requires conversation to be set, since the non-null assertion throws otherwise.
            // Group calls get the group-call contact list, and everything else gets the
            // single-chat list.
            if (conversation?.isGroupCall!!) {
                contactsFragment?.setScreenType(ContactsTabFragment.ScreenType.GROUP_CALL, null)
            } else {
                contactsFragment?.setScreenType(ContactsTabFragment.ScreenType.SINGLE_CHAT, null)
            }
            // The fragment is attached only when the background container exists in the current
            // layout. Otherwise the new fragment is kept but never shown.
            if (conversationScreen?.findViewById<LinearLayout>(R.id.conversation_background) != null) {
                activity?.supportFragmentManager?.beginTransaction()?.replace(R.id.conversation_background, contactsFragment
                        ?: throw NullPointerException(), BaseScreenFragment.ScreenType.TAB_CONTACTS.toString())?.commit()
            }
        }
    }

    // Shows the join bar only while the group's call is running and this device is not in it
    private fun updateGroupCallState() {
        val group = conversation?.zangiGroup
        val storage = ZangiEngine.getInstance().getStorageService()
        // Requires a group conversation, since a null zangiGroup throws here.
        val groupCall = storage.getGroupCall(group!!.filedId)
        if (groupCall != null) {
            if (AVSession.getActiveSession()?.getCallId() == groupCall.getCallId()) {
                isRecording = false
                setGroupCallBarVisibility(View.GONE)
            } else if (groupCall.getEndTime() - groupCall.getStartTime() == 0L) {
                isRecording = true
                setGroupCallBarVisibility(View.VISIBLE)
            } else {
                isRecording = false
                setGroupCallBarVisibility(View.GONE)
            }
        } else {
            isRecording = false
            setGroupCallBarVisibility(View.GONE)
        }
        if (conversation != null) {
            updateGroupInfo(conversation!!)
        }
    }

    /**
     * Each call creates a new lock and acquires it with no timeout. The lint suppression covers
     * that missing timeout.
     */
    @SuppressLint("WakelockTimeout")
    private fun acquireWakeLock() {
        val pm = activity?.getSystemService(Context.POWER_SERVICE) as PowerManager?
        if (pm != null) {
            val reference = WeakReference(pm.newWakeLock(6, "by record"))
            wakeLockRef = reference
            val heldLock = reference.get()
            if (heldLock != null && heldLock.isHeld) {
                return
            }
            val lock = wakeLockRef?.get()
            lock?.acquire()
        }
    }
}
