/*
 * Runs a single chat as a fragment. It builds the app bar, title, status strip, message list and
 * bottom input sheet, fills the list from the conversation service, and routes user actions to the
 * chat controller and engine services: sending, editing, replying, forwarding, searching, calling,
 * voice recording and file picking. onCreate resolves the conversation and registers a
 * ConversationChatController. onCreateView assembles the views in a fixed order, onResume rewires
 * controllers and schedules delayed work, and onPause, onStop and onDestroyView save drafts and
 * release listeners. The fields conversation, bottomSheet, conversationScreen, messageAdapter,
 * recordState, messageType and searchController are shared by nearly every method, and many
 * methods use ?. or return early while one of them is still null. Many engine and event-bus
 * callbacks post their UI work to a main-looper Handler instead of touching views directly.
 */
package com.zalrebex.zangi.screens.sms

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.database.Cursor
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.OpenableColumns
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.util.Pair
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.MimeTypeMap
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.appbar.AppBarLayout
import com.upcosystems.upco.R
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.Dimens
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.actions.CallActions
import com.zalrebex.zangi.adapter.AledtDialogAdapter
import com.zalrebex.zangi.adapter.BottomSheetAdapter
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.bottomPanel.BottomBar
import com.zalrebex.zangi.bottomPanel.BottomSheet
import com.zalrebex.zangi.call.CallHelper
import com.zalrebex.zangi.callbacks.ConversationCallback
import com.zalrebex.zangi.callbacks.MessageCallback
import com.zalrebex.zangi.core.FileWorker.FileTransferManager
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.zangi.core.FileWorker.MessageStatus
import com.zalrebex.zangi.core.FileWorker.VoiceTransferModel
import com.zalrebex.zangi.core.FileWorker.VoiceTransferModelParametrs
import com.zalrebex.zangi.core.cache.SessionCache
import com.zalrebex.zangi.core.enums.MessageFilterType
import com.zalrebex.zangi.core.events.ContactActionManager
import com.zalrebex.zangi.core.events.ContactActionNotifier
import com.zalrebex.zangi.core.events.LoginEventStateEnum
import com.zalrebex.zangi.core.events.RegistrationEventArgs
import com.zalrebex.zangi.core.giphy.ZangiMessageContainer
import com.zalrebex.zangi.core.listeners.ContactActionListener
import com.zalrebex.zangi.core.listeners.CoreListener
import com.zalrebex.zangi.core.listeners.EngineListener
import com.zalrebex.zangi.core.listeners.UpdateListener
import com.zalrebex.zangi.core.managers.ConferenceManager
import com.zalrebex.zangi.core.managers.PremiumManager
import com.zalrebex.zangi.core.managers.RoomManager
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.model.recent.RecentItem
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.TypingObject
import com.zalrebex.zangi.core.model.sms.ZangiGroup
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.model.sms.info.ZangiMessageInfo
import com.zalrebex.zangi.core.presence.ContactEvent
import com.zalrebex.zangi.core.presence.UserActivityState
import com.zalrebex.zangi.core.services.impl.ChatController
import com.zalrebex.zangi.core.services.impl.ContactSyncManager
import com.zalrebex.zangi.core.services.impl.MessagingService
import com.zalrebex.zangi.core.services.impl.ProfileService
import com.zalrebex.zangi.core.services.impl.RecordService
import com.zalrebex.zangi.core.services.impl.ZangiHTTPServices
import com.zalrebex.zangi.core.signal.AVSession
import com.zalrebex.zangi.core.signal.CallState
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.BitmapUtils
import com.zalrebex.zangi.core.utils.Constants
import com.zalrebex.zangi.core.utils.ContactFactory
import com.zalrebex.zangi.core.utils.CoreUtils
import com.zalrebex.zangi.core.utils.EventBus
import com.zalrebex.zangi.core.utils.FileUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.PermissionUtils
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.StringUtils
import com.zalrebex.zangi.core.utils.UserInfoHelper
import com.zalrebex.zangi.core.utils.ZangiEngineUtils
import com.zalrebex.zangi.interfaces.BottomPanelCallback
import com.zalrebex.zangi.interfaces.ChatActionsListener
import com.zalrebex.zangi.interfaces.ChatEventsListener
import com.zalrebex.zangi.interfaces.ContactSelectionListener
import com.zalrebex.zangi.interfaces.ConversationListener
import com.zalrebex.zangi.interfaces.GroupEventListener
import com.zalrebex.zangi.interfaces.MediaListener
import com.zalrebex.zangi.interfaces.MessageActionListener
import com.zalrebex.zangi.items.conversationAdapterItems.ConversationItemView
import com.zalrebex.zangi.listeners.AudioEventListener
import com.zalrebex.zangi.listeners.BottomSheetItemListener
import com.zalrebex.zangi.listeners.CallEventListener
import com.zalrebex.zangi.listeners.CallScreenListener
import com.zalrebex.zangi.listeners.ChatEventListener
import com.zalrebex.zangi.listeners.ChatListener
import com.zalrebex.zangi.listeners.ConversationEventListener
import com.zalrebex.zangi.listeners.ItemSelection
import com.zalrebex.zangi.listeners.KeyboardListener
import com.zalrebex.zangi.listeners.MediaEventListener
import com.zalrebex.zangi.listeners.MessageActionsListener
import com.zalrebex.zangi.listeners.MessageEventListener
import com.zalrebex.zangi.listeners.MessageListener
import com.zalrebex.zangi.listeners.SearchDelegate
import com.zalrebex.zangi.listeners.SelectionListener
import com.zalrebex.zangi.loader.MessageLoader
import com.zalrebex.zangi.loader.MessageLoaderCallback
import com.zalrebex.zangi.loader.MessageLoaderListener
import com.zalrebex.zangi.managers.CacheManager
import com.zalrebex.zangi.managers.ContactsManagerHelper
import com.zalrebex.zangi.managers.ConversationDrawableCache
import com.zalrebex.zangi.managers.InviteManager
import com.zalrebex.zangi.managers.ManagerRegistry
import com.zalrebex.zangi.mediabrowser.ImageAnimationView
import com.zalrebex.zangi.mediabrowser.MediaBrowser
import com.zalrebex.zangi.mediabrowser.MediaBrowserAdapter
import com.zalrebex.zangi.mediabrowser.MediaBrowserFragment
import com.zalrebex.zangi.mediabrowser.MediaBrowserRange
import com.zalrebex.zangi.mediabrowser.MediaBrowserUtils
import com.zalrebex.zangi.mediabrowser.MediaBrowserView
import com.zalrebex.zangi.record.RecordPlayer
import com.zalrebex.zangi.screens.BaseFragmentActivitySingle
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.screens.ChatScreenState
import com.zalrebex.zangi.screens.ConversationActions
import com.zalrebex.zangi.screens.ConversationChatController
import com.zalrebex.zangi.screens.ConversationInput
import com.zalrebex.zangi.screens.ConversationManager
import com.zalrebex.zangi.screens.ConversationPresenter
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationTitleProvider
import com.zalrebex.zangi.screens.ConversationTitleView
import com.zalrebex.zangi.screens.EmptyActivity
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.GroupMembersActivity
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.HomeScreen
import com.zalrebex.zangi.screens.InChatContactAndGroupStatusView
import com.zalrebex.zangi.screens.InputPanel
import com.zalrebex.zangi.screens.RecordPanel.InputMode
import com.zalrebex.zangi.screens.RecordingPanel
import com.zalrebex.zangi.screens.RecordingScreen
import com.zalrebex.zangi.screens.VoiceRecordPanel
import com.zalrebex.zangi.screens.contacts.ContactPicker
import com.zalrebex.zangi.screens.contacts.ContactTypeBottomSheet
import com.zalrebex.zangi.screens.contacts.ContactsFragment
import com.zalrebex.zangi.screens.contacts.ContactsSearch
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment.TitleController
import com.zalrebex.zangi.screens.contacts.ContactsView
import com.zalrebex.zangi.screens.contacts.KeyboardEmojisAdapter
import com.zalrebex.zangi.screens.gifs.GifLinearLayout
import com.zalrebex.zangi.screens.gifs.GifPanel
import com.zalrebex.zangi.screens.gifs.GifPicker
import com.zalrebex.zangi.screens.gifs.GifPicker.GifPickerListener
import com.zalrebex.zangi.screens.gifs.GifPickerFragment
import com.zalrebex.zangi.screens.gifs.GifsFragment
import com.zalrebex.zangi.screens.gifs.GifsPanel
import com.zalrebex.zangi.screens.gifs.GifsView
import com.zalrebex.zangi.screens.groupcall.ChooseParticipantForGroupCall
import com.zalrebex.zangi.screens.phone.VideoCallScreen
import com.zalrebex.zangi.screens.shared.media.SharedMediaActivity
import com.zalrebex.zangi.screens.sms.gallery.GalleryHelper
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.zangi.screens.widget.ChatWidget
import com.zalrebex.zangi.screens.widget.ConversationSearchView
import com.zalrebex.zangi.screens.widget.ConversationWidget
import com.zalrebex.zangi.screens.widget.MessagePopup
import com.zalrebex.zangi.screens.widget.MessageWidget
import com.zalrebex.zangi.screens.widget.ScrollDownHelper
import com.zalrebex.zangi.screens.widget.SearchBar
import com.zalrebex.zangi.screens.widget.SearchWidget
import com.zalrebex.zangi.screens.widget.SearchWidget.SearchWidgetListener
import com.zalrebex.zangi.screens.widget.VoicePlaybackView
import com.zalrebex.zangi.screens.widget.WidgetView
import com.zalrebex.zangi.t.ChatMediaListener
import com.zalrebex.zangi.t.ChatViewListener
import com.zalrebex.zangi.t.GalleryUpdater
import com.zalrebex.zangi.t.InputModeListener
import com.zalrebex.zangi.t.ServiceListener
import com.zalrebex.zangi.ui.custom.CustomViewHelper
import com.zalrebex.zangi.utils.AnimationUtils2
import com.zalrebex.zangi.utils.BackgroundTasks
import com.zalrebex.zangi.utils.DateTimeUtils
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.MediaSender
import com.zalrebex.zangi.utils.ScreenUtils
import com.zalrebex.zangi.utils.ShareHelper
import com.zalrebex.zangi.utils.SmileyParser
import com.zalrebex.zangi.utils.ToolbarUtils
import com.zalrebex.zangi.utils.UiHelper
import com.zalrebex.zangi.utils.ViewCache
import com.zalrebex.zangi.voice.playback.PlaybackModel
import com.zalrebex.zangi.voice.recording.VoiceRecordingHelper
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Arrays
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.HashMap
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

/**
 * Deprecation is suppressed for the pre-API-20 PowerManager.isScreenOn call and the
 * single-argument Intent.getSerializableExtra used below.
 *
 * Conversation screen for chats and SMS.
 *
 * This class is responsible for viewing chat screen.
 *
 * Fragment that shows one conversation and handles callbacks from its title bar, input panel,
 * message loader, contacts picker, GIF view and media browser.
 */
@Suppress("DEPRECATION")
class SmsConversationScreen : BaseScreenFragment(),
    ConversationTitleView.Listener,
    ConversationTitleProvider,
    ConversationScreen.Listener,
    SearchWidget.Listener,
    GroupEventListener,
    MediaListener,
    ExtendedBar.Listener,
    GifsPanel.Listener,
    ContactsTabFragment.Listener,
    FilterableContactsAdapter.Listener,
    MediaBrowserFragment.VisibilityListener,
    BottomSheet.Listener,
    ContactActionListener,
    ChatEventListener,
    KeyboardListener,
    GifsPanel.GifSelectListener,
    KeyboardEmojisAdapter.ClickListener,
    MediaBrowserAdapter.Listener,
    BottomSheet.Delegate,
    CoreListener,
    ConversationTitleView.Delegate,
    ConversationScreen.Delegate,
    ContactsTabFragment.TitleController,
    SearchDelegate,
    GifsPanel.GifsListener,
    ContactsFragment.TitleListener,
    MediaBrowserFragment.Listener,
    SearchBar.Delegate,
    ChatViewListener,
    GifPicker.Listener,
    ServiceListener,
    ExtendedBar.Delegate,
    ConversationTitleView.TitleListener,
    SearchWidgetListener,
    ChatMediaListener,
    FilterableContactsAdapter.ContactSelectionListener,
    MediaBrowserFragment.MediaBrowserListener,
    ConversationScreen.ScreenListener,
    SelectionListener,
    MessageListener,
    ContactsTabFragment.ContactListener,
    SearchBar.SearchListener,
    ConversationEventListener,
    MessageEventListener,
    ExtendedBar.ActionListener,
    GifPicker.GifPickerListener,
    ContactPicker.ContactPickerListener,
    FilterableContactsAdapter.ContactFilterListener,
    MediaBrowser.BrowserListener,
    ConversationTitleView.TitleViewListener,
    ConversationSearchView.SearchListener,
    ChatEventsListener,
    ChatActionsListener,
    ExtendedBar.BarListener,
    GifPanel.GifListener,
    ContactsView.ContactListener,
    FilterableContactsAdapter.ContactSelectListener,
    MediaBrowserView.MediaListener,
    BottomSheet.BottomSheetListener,
    ConversationTitleView.TitleClickListener,
    MessagePopup.Listener,
    MessageActionListener,
    ContactSelectionListener,
    GifsView.Listener,
    ContactsSearch.Listener,
    FilterableContactsAdapter.OnContactClickListener,
    MediaBrowserView.Listener,
    EngineListener,
    com.zalrebex.zangi.screens.widget.VoiceRecordView.Listener,
    MessageActionsListener,
    ChatListener,
    com.zalrebex.zangi.mediabrowser.MediaBrowser.Listener,
    com.zalrebex.zangi.core.events.EventListener,
    WidgetView.WidgetListener,
    AudioEventListener,
    CallEventListener,
    ExtendedBar.ExtendedBarListener,
    GifsView.GifListener,
    FilterableContactsAdapter.FilterListener,
    VoicePlaybackView.PlaybackListener,
    ConversationListener,
    FilterableContactsAdapter.ContactClickListener,
    MediaBrowserFragment.MediaListener,
    MessageWidget.Listener,
    GifsFragment.Listener,
    ScrollDownHelper.Callback,
    FilterableContactsAdapter.ItemClickListener,
    ChatWidget.Listener,
    MessageLoaderCallback,
    MessageLoaderListener,
    ContactsTabFragment.ContactActionListener,
    UpdateListener,
    CallScreenListener,
    MediaEventListener,
    GifPickerFragment.Listener,
    ConversationTitleView.StatusListener,
    ConversationScreen.Callback,
    ConversationWidget.Listener,
    MessageCallback,
    ConversationCallback,
    MediaBrowserFragment.Callback {
    // Single-method contract that reports a shown or hidden state as one boolean.
    interface VisibilityCallback {
        fun onVisibilityChanged(visible: Boolean)
    }

    // Options-menu item ids are the ordinals of these entries. onPrepareOptionsMenu adds items
    // with MenuId.X.ordinal and onOptionsItemSelected compares against the same ordinals, so
    // reordering the entries changes every item id; for example SEARCH_MENU_ID currently has id 2.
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
     *
     * The numbers do not follow declaration order (INFO_BUTTON is 2, FORWARD_BUTTON is 3), so code
     * that needs the number must use getValue() rather than ordinal.
     *
     * Buttons are keyed by value, not ordinal, and values do not follow declaration order:
     * INFO_BUTTON is 2 while FORWARD_BUTTON is 3.
     *
     * Each action carries an explicit value that differs from its ordinal; INFO_BUTTON is 2 while
     * FORWARD_BUTTON, declared before it, is 3.
     */
    enum class MessageAction private constructor(private val value: Int) {
        /**
         * getExtendedBar keys its buttons by these values, and buttonsClick compares the id it
         * receives against them. Id 0 lies outside this set, and buttonsClick treats it as a
         * request to clear the selection.
         */
        COPY_BUTTON(1), FORWARD_BUTTON(3), INFO_BUTTON(2), DELETE_BUTTON(4), REPLY_BUTTON(5);

        fun getValue(): Int {
            return value
        }
    }

    // Static accessors that reach private members of a given screen. The anonymous callbacks in
    // this class call getSearchController, getChatAdapter and getUiHandler through them, passing
    // this@SmsConversationScreen.
    companion object {
        fun acquireWakeLockFor(s2: SmsConversationScreen) = s2.acquireWakeLock()
        fun attachLayoutListenerFor(s2: SmsConversationScreen) = s2.attachLayoutListener()
        fun handleBackPressFor(s2: SmsConversationScreen): Boolean = s2.handleBackPress()
        fun getSearchController(s2: SmsConversationScreen): ChatSearch? = s2.searchController
        fun getChatAdapter(s2: SmsConversationScreen): ConversationAdapter? = s2.messageAdapter
        fun getUiHandler(s2: SmsConversationScreen): MessageHandler = s2.uiHandler
    }

    private var backMenuItem: MenuItem? = null
    private var searchMenuItem: MenuItem? = null
    // Timer created in onResume to run onResumeDelayed once after 600 ms. cancelTypingTimer
    // cancels it and drops the reference, and applyConversation also tests it for null before
    // posting keyboard work.
    private var pollTimer: Timer? = null
    private var lastTime: Long = 0L
    private var appBarLayout: AppBarLayout? = null
    private var lastActionTime: Long = 0L
    // Used only by showPendingMessages to pass on the unread count. The messages themselves are
    // added through messageAdapter, not through this adapter.
    private var conversationAdapter: ConversationAdapter? = null
    // onPrepareOptionsMenu rebuilds the menu only while this is true. onResume resets it to false
    // on every resume, and setEditingState sets it from outside.
    private var editingState: Boolean = false
    private var contentView: View? = null
    private var contactsFragment: ContactsTabFragment? = null
    private var lastTypingTime: Long = 0L
    private var headerView: View? = null
    private var fadeAnimation: AlphaAnimation? = null
    // Returned by getTabPosition. showMessageActions treats the value 1 as the case in which
    // ownership decides whether edit and reply rows are offered.
    private var scrollPosition: Int = 0
    private var isBlocked: Boolean = false
    private var conversationPresenter: ConversationPresenter? = null
    // updateGroupCallState sets this to true while a group call that this device has not joined is
    // running, and to false otherwise. resetSearchViews also assigns it from its argument.
    private var isRecording: Boolean = false
    private var bottomPanelCallback: BottomPanelCallback? = null
    // Guard for loadMessages2. It is set before the background page load starts and cleared on the
    // main thread once a non-empty page has been applied, so a second call made during a load does
    // nothing.
    private var isLoading: Boolean = false
    private var titleText: String? = null
    private var rootLayout: RelativeLayout? = null
    private var titleView: ConversationTitleView? = null
    private var optionsMenu: Menu? = null
    // Messages preloaded in onCreate for an existing conversation. showPendingMessages uses them
    // once and then sets this back to null, so a later call reads a fresh page.
    private var selectedMessages: List<ZangiMessage>? = null
    private var moreMenuItem: MenuItem? = null
    // While this is false, removeContactsFragment and setupConversationScreen start a
    // ProfileFetchTask for the conversation's e164 number.
    private var isEnabled: Boolean = false
    private var touchStartY: Float = 0f
    private var isInputReady: Boolean = false
    private var touchStartX: Float = 0f
    private var mediaBrowserFragment: MediaBrowserFragment? = null
    private var statusView: InChatContactAndGroupStatusView? = null
    // Returned by isSendEnabled and written by setPendingFlag. setupConversationScreen uses it to
    // choose between cancelling the reply view (true) and restoring the saved reply (false).
    private var isMuted: Boolean = false
    // When true, the scroll-down button is made visible again after a recording stops, both in
    // onRecordStopped and in onRecordingEvent.
    private var isPaused: Boolean = false
    // Two-hour recording timer started by startRecordTimer. stopRecordTimer, hideVisualizer and
    // resetRecordingState cancel it and set it to null.
    private var countDownTimer: CountDownTimer? = null
    private var lottieAnimationView: LottieAnimationView? = null
    /**
     * The lock is read through this weak reference; heldWakeLock keeps it from being collected.
     */
    private var wakeLockRef: WeakReference<PowerManager.WakeLock>? = null
    private var heldWakeLock: PowerManager.WakeLock? = null
    private var recordAnimator: ObjectAnimator? = null
    private var bottomSheet: BottomSheet? = null
    // Read from the cache manager. getExtendedBar puts FORWARD first and REPLY last when it is
    // true, and the reverse when it is false.
    private var isCompactTitle: Boolean = false
    private var isCallActive: Boolean = false
    private var conversationListener: ConversationListener? = null
    // Height of the status strip. updateStatusView adds it to baseMargin for the divider whenever
    // the strip is visible, and setupStatusView uses it as the strip's own height.
    private var extraTopMargin: Int = 0
    private var editMode: Boolean = false
    // Toolbar height in pixels, set in setupTitleView. It is the divider's top margin when no
    // status strip is shown.
    private var baseMargin: Int = 0
    private var extendedBar: ExtendedBar? = null
    // Created by setupSearchListener when search opens. Search handlers check it for null, so a
    // null value means that no search is active and the arrow, filter and search actions do
    // nothing.
    private var searchController: SearchController? = null
    private var isReady: Boolean = false
    // Contact pair stored by onContactSelected while a search controller exists. A value that is
    // not a Pair is stored as null because of the safe cast.
    private var pendingContact: Pair<String, String>? = null
    private var isFocused: Boolean = false
    // Millisecond time of the day picked in the date search. dateSetListener passes it to the
    // search as its decimal string.
    private var selectedDate: Long? = null
    private var conversationScreen: ConversationScreen? = null
    private var searchWidget: SearchWidget? = null
    // Computed in setupTitleView: true when the number has a contact, for groups, or for personal
    // chats. It hides the call and shared-media menu items, and onContactSelected opens the
    // message action sheet only while it is false.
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
    // Page size for loadMessages2. It starts at 50 and init raises it to 100 on SDK versions above
    // 21.
    private var animationState: Int = 50
    private var selectedPosition: Int = -1
    // Message id used as the search and scroll anchor. getConversationId returns it as text, so it
    // reads "-1" until setConversationId is called from search or applyPendingConversation.
    private var conversationId: Long = -1L
    // Current voice-input mode: NONE when idle, PROCESS while a recording is in progress and LOCK
    // after onRecordLocked. onVoiceRecordClick, onVoiceRecordStop, onRecordStopped,
    // updateRecordedAudio and showMessageActions all check it before acting.
    private var recordState: ConversationPresenter.InputMode = ConversationPresenter.InputMode.NONE
    // 30 dp tolerance in onTouch. A drag that moves vertically by more than this, in either
    // direction, cancels swipe-to-close.
    private var paddingEnd: Int = Dimens.dpToPx(30)
    // Current search filter: MESSAGE for text, CONTACTS for sender and DATE for a day. It falls
    // back to MESSAGE when search closes, the query is emptied, the date dialog is cancelled or
    // nothing is found.
    private var messageType: MessageFilterType = MessageFilterType.MESSAGE
    // Prefix written into the search field before the chosen contact or date. onMessagesLoaded
    // colours it white and appends the search text after it.
    private var draftText: Spannable = SpannableString("From: ")
    private var lastMessageId: Long = -1L
    private var firstVisible: Int = -1
    private var isFirstLoad: Boolean = true
    // Date shown in the floating date footer. It is empty when the list is at its first item,
    // which tells onTouch and updateDateFooter that there is no date to show.
    private var currentDateText: String = ""
    private val loadThreshold: Int = 3
    private val withoutMsgIdKey: String = "withoutMsgId"

    // Calendar.getInstance starts at the current moment and only year, month and day are replaced,
    // so the stored time keeps the hour, minute and second at which the date was picked. The
    // search runs only when a controller exists and uses messageType, which showDatePicker has
    // already set to DATE.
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

    // Cancelling the date picker brings back the bottom search bar and returns the search to plain
    // text matching.
    private val dialogCancelListener = DialogInterface.OnCancelListener {
        getBottomSheet()?.showBottomSearchView()
        messageType = MessageFilterType.MESSAGE
    }

    // While the date picker is showing, the bottom search bar is hidden. After 300 ms the current
    // text of the search widget is searched again.
    private val dialogShowListener = DialogInterface.OnShowListener {
        getBottomSheet()?.hideBottomSearchView()
        MainApplication.mainHandler.postDelayed({
            onSearchTextChanged(searchWidget?.getSearchText())
        }, 300L)
    }

    // Main-looper handler used to post the mic pulse and adapter refreshes from other callbacks
    // onto the UI thread.
    private val uiHandler = MessageHandler(Looper.getMainLooper())

    private var selectedMessageId: Long? = null
    private var isForwardMode: Boolean = false

    // Remembers the soft keyboard height whenever the visible frame shrinks to a new size
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        val r = Rect()
        getConversationScreen()?.getWindowVisibleDisplayFrame(r)
        if (ConversationManager.activity?.get() != null) {
            // keypadHeight is the root height minus the bottom of the visible frame minus the
            // navigation difference from getKeyboardHeight. For example, root 2000, visible bottom
            // 1200 and difference 0 give 800.
            val screenHeight = getConversationScreen()!!.rootView.height
            val keypadHeight = screenHeight - r.bottom - getKeyboardHeight(
                    ConversationManager.activity?.get()!!.windowManager)
            // Only a positive height that differs from the stored one is written, so repeated
            // layout passes with the same keyboard do no work.
            if (keypadHeight > 0) {
                if (keypadHeight != (getBottomSheet()?.getMKeyBoardHeight() ?: 0)) {
                    getBottomSheet()?.setMKeyBoardHeight(keypadHeight)
                    // The height is saved under Constants.KEYPAD_HEIGHT in configuration as well
                    // as on the bottom sheet, and the window's soft input mode is set again.
                    BaseScreenFragment.getConfigurationService().putInt(Constants.KEYPAD_HEIGHT, keypadHeight, true)
                    ConversationManager.activity?.get()?.window?.setSoftInputMode(16)
                }
            }
        } else {
            // Without an activity reference no height is calculated, and only the bottom bar is
            // refreshed.
            refreshBottomBar()
        }
    }

    // A horizontal move must exceed 20 dp before onTouch starts dragging the conversation
    // sideways.
    private val paddingStart: Float = Dimens.dpToPx(20).toFloat()
    private val touchThreshold: Float = Dimens.dpToPx(30).toFloat()

    private val mainHandler2 = Handler(Looper.getMainLooper())

    // Slides the search layout back to translationY 0 in 100 ms. It and the contact filter are
    // hidden only if search is closed when the animation ends, so reopening search during the
    // slide keeps them on screen.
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

    private val showSearchRunnable = Runnable {
        // Any running animation is cleared and cancelled first, so the new slide does not compete
        // with hideRunnable.
        getConversationScreen()?.searchLayout?.clearAnimation()
        getConversationScreen()?.searchLayout?.animate()?.cancel()
        val isGroup = getConversationValue()?.isGroup ?: false
        // The search-by-contact row is offered only in group chats.
        getConversationScreen()?.searchByContactLayout?.visibility = if (isGroup) View.VISIBLE else View.GONE
        setActionBarHeight(AnimationUtils2.getActionBarHeight(context))
        getConversationScreen()?.searchLayout?.visibility = View.VISIBLE
        getConversationScreen()?.searchLayout?.animate()?.setDuration(150)?.translationY(getSearchLayoutTranslation())?.setListener(null)
    }

    // Handed to the contacts fragment in showContactsList. Each click is forwarded to
    // dispatchMessage and both objects are logged.
    private val clickCallback = object : ContactSelectionListener {
        override fun onItemClick(o: Any, obj: Any?) {
            dispatchMessage(o, obj)
            Logger.d(getLogTag(), "ClickCallBacksObj = $o")
            Logger.d(getLogTag(), "ClickCallBacksObj = $obj")
        }
    }
    // Adapter bound to the recycler view in createAdapter. It holds the displayed messages, the
    // selection, search highlighting and the row caches that other methods clear.
    private var messageAdapter: ConversationAdapter? = null
    // True when the conversation's number resolves to a contact. When it is false, updateTitle,
    // onResume and updateSelectedCount may show the not-in-contacts strip.
    private var hasContact = false
    private var groupVisible = false
    private var isBackPressed = false
    private var pendingText: String? = null
    // Set when the search menu item is chosen and cleared by closeSearchView. While it is set, the
    // status strip stays hidden, onResume leaves the GIF layout and draft alone, and onStop skips
    // saving state.
    private var isSearchPending = false
    private var isInitialized = false
    // Endless pulse on the record mic icon. startMicPulse replaces it, and stopMicAnimation
    // cancels it and clears the field.
    private var pulseAnimator: ObjectAnimator? = null

    // Read from configuration in onCreate, with default 0, and passed to the BottomSheet
    // constructor.
    private var conversationDisplayMode = 0
    // True while onTouch is dragging the conversation sideways for swipe-to-close.
    private var isMenuVisible = false
    private var menuItem: MenuItem? = null
    private var hasRecordPermission: Boolean = false
    // Set in setupTitleView for groups whose recent entry has no unread items (total minus read is
    // 0) and whose call id differs from the current session's. The divider then keeps the extra
    // status margin.
    private var hasGroup: Boolean = false

    private var isFullScreen: Boolean = false

    private var lottieView: LottieAnimationView? = null

    // Input-mode listener built in setupSelectionListener. applyConversation binds it to the
    // presenter and forces it with !!, so it must exist before an existing conversation is
    // applied.
    private var messageLoader: InputModeListener? = null

    // -1 until the chat sound preference has been read, then 1 (on) or 0 (off)
    private var chatSoundState: Int = -1

    private val logTag6: String? = ""
    // Input text kept in memory by onStop when the GIF bar is active and has been edited. onResume
    // writes it back into the input when not searching.
    private var draftMessage: String? = null
    private var galleryUpdater: GalleryUpdater? = null
    // The open media browser, if any. handleBackPress(activity) closes it before popping the back
    // stack.
    private var mediaBrowser: MediaBrowserFragment? = null
    // Time of the last accepted title or contact tap. onTitleClick and openContactInfo ignore taps
    // that come within 1000 ms of it.
    private var lastNavigationTime: Long = 0

    // Decides what a tap on the status strip does: join the group call when true, add the contact
    // when false. UPDATE_RECENT_LIST events also call showGroupMembers only when it is true.
    private var isRecentListChanged = false

    // Set when the view is created. onResume reloads messages if more than 3000 ms have passed
    // since then.
    private var lastActivityTime: Long = 0
    // Public conversation used by the info, group-members, shared-media and send helpers. It is
    // kept apart from the private conversation field that the rest of the screen reads.
    var currentConversation: Conversation? = null
    private var typingTimer: Timer? = null
    private var selectedItem: ItemSelection? = null

    // Key under which the record service tracks the audio recorded on this screen
    private val audioKey: String = UUID.randomUUID().toString()
    // How the current recording was started. onVoiceRecordClick sets CLICK, and onRecordingEvent
    // starts and stops the timer only in that mode.
    private var actionListener: RecordingScreen.RecordStartMode? = null
    private val handler = MessageHandler()
    // Message id to jump to once. applyPendingConversation scrolls there and clears it; while it
    // is set, onCreate marks the first load as done and onResume shows the search progress layout.
    private var ownerId: Long? = null
    private var viewCache: HashMap<*, *>? = null
    private var isOpenedFromEmptyActivity = false
    private var isOutgoingSms = false
    // Read from the fragment arguments in onCreate. When it is true, onCreateAnimator returns no
    // enter animation.
    private var withoutAnimator = false
    private var extraMenuItem: MenuItem? = null
    private var selectedIndex = 0

    private var emptyView: View? = null

    // Fade-out built lazily by hideDateFooter and started from onTouch when a touch ends.
    private var dateFooterHideAnimation: AlphaAnimation? = null
    // Horizontal start point of the current swipe in onTouch. It is reset to 0 after release and
    // set to the screen width when a drag is cancelled.
    private var fromSpannable: Float = 0.toFloat()
    private var isViewCreated: Boolean = false
    private var chatController: ChatController? = null
    private var conversationTitleView: ConversationTitleView? = null

    private var callMenuItem: MenuItem? = null

    // Set when the message action sheet is shown and cleared by its dismiss listener, so
    // showMessageActions cannot open a second sheet on top of the first.
    private var actionSheetShown = false
    private var searchView: View? = null
    private var topLineView: View? = null
    private var isPhoneNumberConversation: Boolean = false
    private var selectedCount: Int = 0
    private var useLeftSendIcon: Boolean = false
    private var isVoiceEnabled: Boolean = false
    private var isStatusBarColorEnabled: Boolean = false
    private lateinit var cancelListener: DialogInterface.OnCancelListener
    private lateinit var onShowListener: DialogInterface.OnShowListener

    private var conversationId2: Long? = null
    private var arrowUpMenuItem: MenuItem? = null
    private var arrowDownMenuItem: MenuItem? = null

    private var isRecording2: Boolean = false

    private lateinit var alphaAnimationHideDateFooter: AlphaAnimation
    private var dragOffset: Float = 0f
    // scrollToMessage scrolls only while this is 0 or above, and then resets it to -1.
    private var replyMessageId: Long = -1
    private var foundInvisibleMessage: Boolean = false

    private var lastContextMenuId: Int = 0

    // Copies selection, forward and keyboard state held in ConversationManager before the
    // observers are set up.
    init {
        initState()
        selectedMessageId = ConversationManager.selectedMessageId
        isForwardMode = ConversationManager.isForwardMode
        setKeyboardVisible(ConversationManager.isKeyboardVisible)
        initObservers()
        // On SDK versions above 21, history pages of 100 messages are loaded instead of 50.
        if (Build.VERSION.SDK_INT > 21) {
            animationState = 100
        }
    }

    // Fills the list for existing conversations only. The list preloaded in onCreate is used once
    // if present, with its unread count; otherwise a fresh page is read. The preload is then
    // cleared so that a second call reads storage again, and showMessages adds the list with the
    // unread divider.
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

    // The search theme stays on until closeSearchView switches the activity back to AppTheme.
    private fun applySearchTheme() {
        activity?.setTheme(R.style.SearchChatTheme)
    }

    // Shows the recorded waveform and its formatted duration, but only when a record path is set
    // and that file exists on disk. The text input views are hidden first so the visualizer takes
    // their place.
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

    // Synchronized so that two calls cannot build two contacts fragments at once. conversation
    // must be non-null because isGroupCall is forced with !!. The fragment replaces
    // conversation_background only when that container exists in the screen; otherwise it is
    // created but not shown.
    private fun showContactsList() {
        synchronized(this) {
            contactsFragment = ContactsTabFragment()
            contactsFragment?.setClickCallback(this.clickCallback)
            contactsFragment?.setListener(this)
            if (conversation?.isGroupCall!!) {
                contactsFragment?.setScreenType(ContactsTabFragment.ScreenType.GROUP_CALL, null)
            } else {
                contactsFragment?.setScreenType(ContactsTabFragment.ScreenType.SINGLE_CHAT, null)
            }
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
        // The conversation's group must be set; the !! throws otherwise.
        val groupCall = storage.getGroupCall(group!!.filedId)
        if (groupCall != null) {
            // The join bar stays hidden when the active session is this group's call, that is,
            // when this device is already in it.
            if (AVSession.getActiveSession()?.getCallId() == groupCall.getCallId()) {
                isRecording = false
                setGroupCallBarVisibility(View.GONE)
            } else if (groupCall.getEndTime() - groupCall.getStartTime() == 0L) {
                // A call whose end time still equals its start time is treated as running, so the
                // join bar is shown.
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
        // The group title and kick layout are refreshed whichever branch ran.
        if (conversation != null) {
            updateGroupInfo(conversation!!)
        }
    }

    /**
     * A new lock is created only when none is held, and it is acquired with no timeout. The lint
     * suppression covers that missing timeout.
     */
    @SuppressLint("WakelockTimeout")
    private fun acquireWakeLock() {
        val pm = activity?.getSystemService(Context.POWER_SERVICE) as PowerManager?
        if (pm != null) {
            // Returns early if the previous lock is still reachable and held, so repeated calls
            // hold a single lock.
            val heldLock = wakeLockRef?.get()
            if (heldLock != null && heldLock.isHeld) {
                return
            }
            val lock = pm.newWakeLock(6, "by record")
            // The strong field keeps the lock alive, and the weak reference is what
            // acquireWakeLock and releaseWakeLock read.
            heldWakeLock = lock
            wakeLockRef = WeakReference(lock)
            lock.acquire()
        }
    }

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

    enum class ContextMenuButton(val id: Int) {
        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4),
        REPLY_BUTTON(5),
    }

    private fun showSearchView() {
        // The not-in-contacts strip is hidden when there is no contact or the group strip is
        // visible, so it does not sit above the search bar.
        if (!hasContact || groupVisible) {
            updateStatusView(View.GONE)
        }

        // conversation must be set; a null value throws here.
        val isFromServer = conversation?.isFromServer() ?: throw NullPointerException()
        // Conversations from the server have no input sheet, so the sheet is made visible only for
        // the others. The kick layout is then hidden and the bottom search view is brought to the
        // front.
        if (!isFromServer) {
            bottomSheet?.visibility = View.VISIBLE
        }
        conversationScreen?.isVisibleKickBottomLayout(false)
        bottomSheet?.showBottomSearchView()
        bottomSheet?.bottomSearchView?.bringToFront()
    }

    // Registers the keyboard-height listener. removeLayoutListener detaches the same instance.
    private fun attachLayoutListener() {
        conversationScreen
            ?.viewTreeObserver
            ?.addOnGlobalLayoutListener(layoutListener)
    }

    private fun startMicPulse() {
        // Without a mic icon there is nothing to pulse, and the method returns silently.
        val micIcon = bottomSheet?.get_recordBottomView()?.recordMicIcon ?: return

        // An existing pulse is cancelled first, so only one animator drives the icon.
        if (pulseAnimator != null) {
            stopMicAnimation()
        }

        // Created with the arguments 1.0, 0.0 and 520, then set to reverse and repeat without end,
        // so it keeps running until stopMicAnimation cancels it.
        pulseAnimator =
            AnimationUtils2.createAnimator(
                bottomSheet?.get_recordBottomView()?.recordMicIcon,
                1.0f,
                0.0f,
                520,
            )
        pulseAnimator?.repeatMode = ValueAnimator.REVERSE
        pulseAnimator?.repeatCount = ValueAnimator.INFINITE
        pulseAnimator?.start()
    }

    private fun closeSearchView(): Boolean {
        // There is nothing to close when the search layout is hidden and no search is pending.
        // Returning false lets handleBackPress leave back handling to its callers.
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

        // The filter and key are reset to plain messages with an empty key, so highlighting
        // disappears from the list before it is redrawn.
        messageType = MessageFilterType.MESSAGE
        messageAdapter?.setFilter("", MessageFilterType.MESSAGE)
        messageAdapter?.notifyDataSetChanged()
        val activity: Activity? = activity
        activity?.setTheme(R.style.AppTheme)
        return true
    }

    // Synchronized with stopRecordTimer, so a start and a stop cannot interleave on the same timer
    // field.
    @Synchronized
    private fun startRecordTimer() {
        // A previous timer is cancelled first. Without both the sheet and the screen no timer is
        // started, and the mic pulse is not posted either.
        stopRecordTimer()
        if (bottomSheet == null || conversationScreen == null) {
            return
        }
        // Recording limit of two hours, ticking every 100 ms
        countDownTimer =
            object : CountDownTimer(7200000, 100) {
                override fun onTick(millisUntilFinished: Long) {
                    if (currentBottomSheet() == null) {
                        return
                    }

                    // Elapsed time is the limit minus what remains. For example, 7,195,000 ms
                    // remaining shows 5,000 ms.
                    val timerText = DateTimeUtils.formatDuration(7200000 - millisUntilFinished)
                    val rtv =
                        currentBottomSheet()
                            ?.getRecordBottomView()
                            ?.recordTimerText
                            ?: return

                    try {
                        // The text is written only when it changes, so ticks within the same
                        // displayed second leave the view alone.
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
                    // The visualizer receives 0 when there is no recorder.
                    getConversationView()?.visualizerView?.update(amplitude)
                }

                override fun onFinish() {
                }
            }.start()

        // The mic pulse is posted to the UI handler rather than started inside the synchronized
        // method.
        uiHandler.post {
            startMicPulse()
        }
    }

    private fun stopMicAnimation() {
        // No-op when no pulse is running.
        val animator = pulseAnimator ?: return
        animator.cancel()
        pulseAnimator = null
    }

    private fun restoreInputMode() {
        // Only an active recording mode is reset, which refreshes messages, re-enables dragging
        // and returns focus to the input. The voice icon below is reset in every case.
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
        // Nothing happens when there are no unread messages. Otherwise storage is marked read,
        // notifications for the jid are cancelled, the count is set to zero and the conversation
        // is saved.
        if ((conversation?.getUnreadMsgCount() ?: 0) > 0) {
            val messageStorage = ZangiEngine.getInstance().getMessageStorage()
            messageStorage.markAsRead(conversation?.getConversationJid())
            getNotificationController().cancelNotifications(conversation?.getConversationJid())
            conversation?.setUnreadMsgCount(0)
            ZangiEngine.getInstance().getConversationService().updateConversation(conversation)
        }
    }

    // Stops the recording timer and resets the displayed time.
    @Synchronized
    private fun stopRecordTimer() {
        val activity = activity
        // Clears the keep-screen-on flag that onTick adds while recording.
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        countDownTimer?.cancel()
        countDownTimer = null
        if (bottomSheet?.getRecordBottomView()?.recordTimerText != null) {
            // The reset to the zero duration and resetRecording run through the timer view's post,
            // after UI work already queued.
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
        // Back is consumed only when a search was open and has been closed. The send button state
        // is then restored and the home screen leaves search mode.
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
        // A conversation without a jid is a new chat and only gets the new-chat title.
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

        // Groups hand off to updateGroupStatus and skip the contact-strip logic below.
        if (conversation?.isGroup() == true) {
            if (conversation != null) {
                updateGroupStatus()
                return
            }
        } else {
            groupVisible = false
        }

        // A known contact hides the strip. An unknown, non-personal conversation shows it unless
        // search is pending, with a top line when the extended bar is visible, and system
        // conversations do not show it.
        if (conversation?.getContactNumber()?.firstContact != null) {
            hasContact = true
            updateStatusView(View.GONE)
            updateGroupMembership(false)
        } else if (conversation != null &&
            conversation?.isPersonal() == false &&
            !isSearchPending
        ) {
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

    // Order matters here. addSubLayout builds rootLayout and the title before the app bar is added
    // to the screen, and the content layout is then placed below the app bar id.
    // conversationScreen must already exist.
    private fun addAppBarLayout() {
        appBarLayout = AppBarLayout(context)
        appBarLayout!!.id = R.id.conversation_appbar_id
        appBarLayout!!.context.setTheme(R.style.AppTheme_AppBarOverlay)
        appBarLayout!!.setBackgroundColor(
            ContextCompat.getColor(MainApplication.getMainContext(), R.color.app_main_color),
        )
        // A null outline provider removes the app bar's elevation shadow on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            appBarLayout!!.outlineProvider = null
        }
        val appBarLayoutLayoutParams =
            RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        appBarLayout!!.layoutParams = appBarLayoutLayoutParams
        addSubLayout(appBarLayout!!)

        conversationScreen!!.addView(appBarLayout!!)
        val rlp =
            conversationScreen!!
                .contentLayout!!
                .layoutParams as RelativeLayout.LayoutParams
        rlp.addRule(RelativeLayout.BELOW, R.id.conversation_appbar_id)
    }

    private fun createBottomSheet() {
        // Without a context no sheet is built, and bottomSheet stays null for every later ?. call.
        val ctx = context ?: return
        bottomSheet =
            BottomSheet(
                ctx,
                isReady,
                isEditable,
                conversationDisplayMode,
                conversation,
            )
        // The delegate is held weakly.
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
        // MessageActionHandler receives this screen. The filter starts at NONE so that all
        // messages are shown.
        messageAdapter?.actionHandler = MessageActionHandler(this)
        messageAdapter?.setFilterType(MessageFilterType.NONE)
        messageAdapter?.setListener(this)
        conversationScreen?.recyclerView?.adapter = messageAdapter
    }

    interface VisibilityListener {
        fun onStateChanged(isShow: Boolean)
    }

    private fun addConversationScreen() {
        // The bottom sheet is added to the content layout only if it was created earlier, so
        // createBottomSheet has to run before this for the input to appear.
        synchronized(this) {
            conversationScreen = ConversationScreen(context!!, isReady, false)
            conversationScreen!!.setBottomSheet(bottomSheet)
            conversationScreen?.isClickable = true
            conversationScreen?.setDelegate(this)
            if (bottomSheet != null) {
                conversationScreen!!.contentLayout?.addView(bottomSheet)
            }
            val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            conversationScreen!!.setLayoutParams(params)
            bottomSheet?.setConversationScreen(conversationScreen)
        }
    }

    private fun setupTitleView() {
        // The title height is the toolbar height, stored in baseMargin for the divider and status
        // strip margins.
        titleView = ConversationTitleView(context, false)
        baseMargin = ToolbarUtils.getToolbarHeight(context)
        val titleViewParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, baseMargin)
        titleView!!.layoutParams = titleViewParams
        titleView!!.setPopupTheme(R.style.AppTheme_PopupOverlay)
        titleView!!.setSubtitleTextAppearance(context, R.style.ToolbarSubtitleAppearance)
        titleView!!.setTitleTextAppearance(context, R.style.ToolbarTitleAppearance)
        titleView?.setDelegate(WeakReference(this@SmsConversationScreen))
        val activity = activity as AppCompatActivity
        // The title view becomes the support action bar, and setHasOptionsMenu makes
        // onPrepareOptionsMenu run for this fragment.
        activity.setSupportActionBar(titleView)
        activity.supportActionBar?.e(true)
        activity.supportActionBar?.d(true)
        setHasOptionsMenu(true)

        // Groups show their member string, system conversations a system label, and all others the
        // tap-for-info label.
        if (conversation?.isGroup == true && titleView != null) titleView!!.setOnlineStatus(
            ConversationTitleView.OnlineStatus.GROUP,
            conversation?.getConversationMembersString(
                getString(R.string.members_lowercase_text),
                getString(R.string.group_delete_title)
            ) ?: ""
        )
        else if (conversation?.isSystemMessage == true) titleView?.setOnlineStatus(
            ConversationTitleView.OnlineStatus.SYSTEM_MESSAGE,
            -1
        )
        else titleView?.setOnlineStatus(
            ConversationTitleView.OnlineStatus.TAB_FOR_INFO,
            -1
        )

        contentView = View(context)
        contentView!!.id = R.id.conversation_appbar_divider
        val dp = Dimens.dpToPx(3)
        val dividerViewParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp)

        // A contact lookup by jid or e-mail decides isEditable below.
        val inContact = ContactFactory.Holder.INSTANCE.findContactByJidOrMail(conversation?.conversationJid, conversation?.displayEmail) != null
        // When there is no contact and no group, conversation must be non-null for the personal
        // flag to be read.
        isEditable = if (inContact) true else if (conversation?.isGroup == true) true else conversation!!.isPersonal
        if (conversation?.isGroup == true) {
            val w = ZangiEngine.getInstance().messageStorage
            val c = w.getRecentById(conversation!!.groupId!!)
            hasGroup = c != null && c.total - c.read == 0L && AVSession.getCurrentSession()?.callId != c.callId
        }
        // With an editable conversation and no hasGroup, the divider sits right under the toolbar.
        // Otherwise it leaves room for the status strip; for example, toolbar 168 px plus strip
        // 120 px gives 288.
        if (isEditable && !hasGroup) dividerViewParams.topMargin = baseMargin
        else dividerViewParams.topMargin = baseMargin + extraTopMargin

        contentView!!.setBackgroundResource(R.drawable.conversation_app_bar_shadow)
        contentView!!.layoutParams = dividerViewParams
        rootLayout!!.addView(titleView!!)

        if (conversationScreen != null) conversationScreen!!.addView(contentView!!)

        // conversationScreen and its content layout must exist here. The content is anchored below
        // the divider's id.
        val contextView = conversationScreen!!.contentLayout!!.layoutParams as RelativeLayout.LayoutParams
        contextView.addRule(RelativeLayout.BELOW, R.id.conversation_appbar_divider)
    }

    private fun setupStatusView() {
        // Group conversations get the group strip, and others get the single-contact strip.
        val viewType = if (conversation?.isGroup == true) InChatContactAndGroupStatusView.ViewType.GROUP
        else InChatContactAndGroupStatusView.ViewType.SINGLE
        statusView = if (context != null) InChatContactAndGroupStatusView(context!!, viewType)
        else InChatContactAndGroupStatusView(MainApplication.getMainContext(), viewType)

        if (viewType == InChatContactAndGroupStatusView.ViewType.SINGLE) {
            // Single chats with a non-empty e-mail get the e-mail wording; the rest get the
            // phone-number wording.
            if (conversation?.contactNumber?.email != null && conversation?.contactNumber?.email!!.isNotEmpty()) {
                statusView?.setPhoneOrEmailText(MainApplication.getMainContext().getString(R.string.this_email_is_not_in_your_contacts))
            } else statusView?.setPhoneOrEmailText(MainApplication.getMainContext().getString(R.string.this_number_is_not_in_your_contacts))
        }

        // The strip is extraTopMargin high and sits directly under the toolbar.
        val lp = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, extraTopMargin)
        lp.topMargin = baseMargin

        statusView?.layoutParams = lp
        if (rootLayout != null) rootLayout!!.addView(statusView!!)

        statusView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Ignore repeated taps within one second
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) return
                lastClickTime = SystemClock.elapsedRealtime()
                // With isRecentListChanged set, a tap joins the group's ongoing call. joinCall
                // runs at once when checkPermission returns true, or from onConfirm if the user
                // grants the permission later.
                if (isRecentListChanged) {
                    if (conversation != null) {
                        val w = ZangiEngine.getInstance().messageStorage
                        // conversation.groupId must be non-null here.
                        val c = w.getRecentById(conversation!!.groupId!!)
                        if (c != null && PermissionUtils.checkPermission(context, 1001, true, object : PermissionUtils.ConfirmListener {
                                override fun onConfirm(`object`: ArrayList<Pair<String, Boolean>>, flag: Boolean) {
                                    if (flag) ConferenceManager.INSTANCE.joinCall(conversation!!.zangiGroup!!.filedUid, c.callId)
                                }
                            })
                        ) ConferenceManager.INSTANCE.joinCall(conversation!!.zangiGroup!!.filedUid, c.callId)
                    }
                } else {
                    // Otherwise the tap opens add-contact. When mediaAutoSave is on, the
                    // permission check comes first, and its callback opens the screen on grant.
                    val isAllowed = if (AppConstants.mediaAutoSave) {
                        PermissionUtils.checkPermission(activity, 1010, true, object : PermissionUtils.ConfirmListener {
                            override fun onConfirm(`object`: ArrayList<Pair<String, Boolean>>, flag: Boolean) {
                                if (flag) AbstractZangiActivity.startAddContactActivity(activity, conversation?.displayNumber,
                                    conversation?.displayEmail, "")
                            }
                        })
                    } else true
                    if (isAllowed) AbstractZangiActivity.startAddContactActivity(activity, conversation?.e164number,
                        conversation?.displayEmail, "")
                }
            }
        })
    }

    private fun setupSearchListener() {
        val actionCallback = object : ChatSearchCallback {
            override fun onMessagesLoaded(messageArrayList: List<ZangiMessage>) {
                // Results are shown first, then the search field is rebuilt for contact and date
                // filters.
                applyMessages(messageArrayList, true)
                when (getFilterType(this@SmsConversationScreen)) {
                    MessageFilterType.CONTACTS -> {
                        // The contact pair's first value is shown when it is non-empty, otherwise
                        // its second.
                        if (!TextUtils.isEmpty(getSearchPair(this@SmsConversationScreen)?.first as String?)) {
                            setIncompleteSpannable(this@SmsConversationScreen, SpannableString(getSearchPair(this@SmsConversationScreen)?.first as String?))
                        } else {
                            setIncompleteSpannable(this@SmsConversationScreen, SpannableString(getSearchPair(this@SmsConversationScreen)?.second as String?))
                        }
                    }
                    MessageFilterType.DATE -> {
                        val cal = Calendar.getInstance()
                        cal.timeInMillis = getSearchDate(this@SmsConversationScreen)!!
                        val year = cal.get(Calendar.YEAR)
                        // Calendar months are zero-based, so 1 is added; month 0 appears as 1 in
                        // the year.month.day text.
                        val month = cal.get(Calendar.MONTH) + 1
                        val day = cal.get(Calendar.DAY_OF_MONTH)
                        setIncompleteSpannable(this@SmsConversationScreen, SpannableString(
                            year.toString() + "." + month.toString() + "." + day.toString()))
                    }
                    else -> {
                    }
                }
                // For contact and date searches the field shows the white prefix followed by the
                // chosen value in search colour. The cursor is hidden and input is locked so the
                // user cannot type over it.
                if ((getFilterType(this@SmsConversationScreen) == MessageFilterType.CONTACTS)
                    || (getFilterType(this@SmsConversationScreen) == MessageFilterType.DATE)) {
                    getDraftText(this@SmsConversationScreen).setSpan(ForegroundColorSpan(Color.WHITE), 0, getDraftText(this@SmsConversationScreen).length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    getSearchView(this@SmsConversationScreen)?.getEditText()?.setText(getDraftText(this@SmsConversationScreen))
                    getSearchText(this@SmsConversationScreen)?.setSpan(ForegroundColorSpan(resources.getColor(R.color.search_view_text_color)), 0, getSearchText(this@SmsConversationScreen)!!.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    getSearchView(this@SmsConversationScreen)?.getEditText()?.append(getSearchText(this@SmsConversationScreen))
                    getSearchView(this@SmsConversationScreen)?.getEditText()?.setCursorVisible(false)
                    getSearchView(this@SmsConversationScreen)?.getEditText()?.enableInput(false)
                }
            }

            override fun onGoToMessage(searchPosition: Long, position: Int, size: Int) {
                // The counter counts from the other end: with size 5, position 0 shows "5 of 5"
                // and position 4 shows "1 of 5".
                val viewPosition = size - position
                setSearchPosition(this@SmsConversationScreen, searchPosition)
                setConversationId(searchPosition)
                // Arrow buttons change only at the edges. Down is disabled at position 0 and
                // re-enabled at 1; up is disabled at the last position and re-enabled at the one
                // before it.
                if (position == 0) {
                    currentBottomSheet()?.bottomSearchView?.disableSearchDownButton(getFilterType(this@SmsConversationScreen))
                } else if (position == 1) {
                    currentBottomSheet()?.bottomSearchView?.enableSaerchDownButton(getFilterType(this@SmsConversationScreen))
                }
                if (position == size - 1) {
                    currentBottomSheet()?.bottomSearchView?.disableSearchUpButton(getFilterType(this@SmsConversationScreen))
                } else if (position == size - 2) {
                    currentBottomSheet()?.bottomSearchView?.enableSearchUpButton(getFilterType(this@SmsConversationScreen))
                }
                currentBottomSheet()?.bottomSearchView?.showSearchResultInfoText(viewPosition.toString() + " of " + size)
                Logger.log("CHAT_SEARCH ", "goToMessage", viewPosition.toString() + " of " + size)
                // The keyboard is hidden and the adapter refreshed before the list scrolls to the
                // hit.
                hideKeyboardFor(this@SmsConversationScreen, true)
                getChatAdapter(this@SmsConversationScreen)?.g()
                scrollToMessage(searchPosition)
            }

            override fun onSearchKeyChanged(searchKey: String) {
                // A new key clears the counter and re-highlights the adapter with the current
                // filter.
                currentBottomSheet()?.bottomSearchView?.showSearchResultInfoText("")
                getChatAdapter(this@SmsConversationScreen)?.setSearchKey(searchKey, getFilterType(this@SmsConversationScreen))
            }

            override fun onNotFound() {
                Logger.log("CHAT_SEARCH ", "notFounded")
                // With no hits the search falls back to an empty plain-text search, clears the
                // position and highlighting, and shows the no-results text.
                currentBottomSheet()?.bottomSearchView?.disableSearchArrowButtons()
                setFilterType(this@SmsConversationScreen, MessageFilterType.MESSAGE)
                getSearchController(this@SmsConversationScreen)?.search("", true, getFilterType(this@SmsConversationScreen))
                setSearchPosition(this@SmsConversationScreen, -1)
                getChatAdapter(this@SmsConversationScreen)?.setSearchKey("", getFilterType(this@SmsConversationScreen))
                currentBottomSheet()?.bottomSearchView?.disableSearchArrowButtons()
                getChatAdapter(this@SmsConversationScreen)?.g()
                context?.let { currentBottomSheet()?.bottomSearchView?.showSearchResultInfoText(it.getString(R.string.no_results)) }
            }

            override fun onFound(itemsCount: Int) {
                Logger.log("CHAT_SEARCH ", "onFound", itemsCount.toString())
                currentBottomSheet()?.bottomSearchView?.showSearchResultInfoText(itemsCount.toString())
                // Arrows are enabled only when there is more than one hit. Date results start from
                // the down arrow; text and contact results start from the up arrow.
                if (itemsCount > 1) {
                    when (getFilterType(this@SmsConversationScreen)) {
                        MessageFilterType.DATE -> currentBottomSheet()?.bottomSearchView?.enableSearchArrowDownButton()
                        MessageFilterType.MESSAGE, MessageFilterType.CONTACTS -> currentBottomSheet()?.bottomSearchView?.enableSearchArrowUpButton()
                        else -> {
                        }
                    }
                }
            }
        }

        // The controller is created before startSearch and showSearchView run.
        searchController = ConversationChatSearch(context, conversation?.conversationJid, actionCallback)
        startSearch()
        showSearchView()
    }

    private fun setupSelectionListener() {
        // Each call creates a new presenter. The listener below forwards presenter events to this
        // screen.
        conversationPresenter = ConversationPresenter()
        messageLoader = object : InputModeListener {
            override fun onModeChanged(mode: ConversationPresenter.Mode) {
                applyMode(mode)
            }

            override fun onProcessStarted() {
                applyInputMode(ConversationPresenter.InputMode.PROCESS)
                resetSearchView()
            }

            override fun onReset() {
            }

            override fun onKeyboardCloseRequested() {
                // Closes the keyboard only if the sheet records it as open, and then records it as
                // closed.
                if (currentBottomSheet()?.keyboardIsOpen == true) {
                    currentBottomSheet()?.keyboardIsOpen = false
                    hideSoftInput(currentBottomSheet()?.messageInput)
                }
            }

            override fun onAdapterRefreshRequested() {
                // Adapter refreshes are posted to the UI handler.
                getUiHandler(this@SmsConversationScreen).post { getChatAdapter(this@SmsConversationScreen)?.refresh() }
            }
        }
    }

    private fun registerBus() {
        EventBus.EventDispatcher.register(this)
    }

    // Built once on first use and added to rootLayout, which must exist. LinkedHashMap keeps
    // insertion order, so the buttons appear as forward, delete, copy, info, reply with a compact
    // title, and as reply, delete, copy, info, forward without one.
    private fun getExtendedBar(): ExtendedBar {
        if (extendedBar == null) {
            val buttons = LinkedHashMap<Int, Int>()
            if (isCompactTitle) {
                buttons[MessageAction.FORWARD_BUTTON.getValue()] = R.drawable.ic_action_forward
            } else {
                buttons[MessageAction.REPLY_BUTTON.getValue()] = R.drawable.ic_action_reply
            }
            buttons[MessageAction.DELETE_BUTTON.getValue()] = R.drawable.ic_action_delete
            buttons[MessageAction.COPY_BUTTON.getValue()] = R.drawable.ic_action_copy
            buttons[MessageAction.INFO_BUTTON.getValue()] = R.drawable.ic_action_info
            if (isCompactTitle) {
                buttons[MessageAction.REPLY_BUTTON.getValue()] = R.drawable.ic_action_reply
            } else {
                buttons[MessageAction.FORWARD_BUTTON.getValue()] = R.drawable.ic_action_forward
            }
            // The activity is used as context when it is available, otherwise the application
            // context.
            extendedBar = activity?.let { act ->
                ExtendedBar(act, buttons)
            } ?: ExtendedBar(MainApplication.getAppContext(), buttons)

            extendedBar?.setDelegate(this)
            rootLayout!!.addView(extendedBar)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val params = extendedBar!!.layoutParams as RelativeLayout.LayoutParams
                extendedBar!!.layoutParams = params
            }
        }
        return extendedBar!!
    }

    private fun isChatSoundEnabled(): Boolean {
        // The preference is read once, with default true, and cached as 1 or 0; later calls use
        // the cached value.
        if (chatSoundState == -1) {
            val newState = if (BaseScreenFragment.getConversationService().getBoolean("com.upcosystems.upco.CHAT_SOUND", true)) 1 else 0
            chatSoundState = newState
            return newState == 1
        }
        return chatSoundState == 1
    }

    private fun getLottieAnimationView(): LottieAnimationView? {
        // Fetched from the screen on first use and given to the mic group as its lock view. If the
        // screen has none yet, the next call tries again.
        if (lottieView == null) {
            lottieView = conversationScreen?.lottieAnimationView
            bottomSheet?.mFantasticGroup?.setLockView(lottieView)
        }
        return lottieView
    }

    // Loads at least 50 messages; with more than 50 unread, all unread plus three more
    private fun loadMessages(): List<ZangiMessage> {
        val currUnreadCount = chatService?.getUnreadCountFor(conversation?.conversationJid) ?: 0
        messageAdapter?.setUnreadCount(currUnreadCount)
        // For example, 120 unread messages load 123; 10 unread load 50.
        val size = if (currUnreadCount > 50) currUnreadCount + 3 else 50
        if (!isFirstLoad) {
            isFirstLoad = true
        }
        return BaseScreenFragment.getConversationService().getMessagesPage(conversation?.conversationJid, size, 0)
    }

    private fun getStatusView(): InChatContactAndGroupStatusView {
        // Created and added to rootLayout on first use.
        if (statusView == null) {
            setupStatusView()
        }
        return statusView!!
    }

    private fun removeContactsFragment() {
        // No-op when no contacts fragment is showing.
        if (contactsFragment == null) return

        // The fragment is found again by its TAB_CONTACTS tag before it is removed.
        contactsFragment = fragmentManager?.findFragmentByTag(BaseScreenFragment.ScreenType.TAB_CONTACTS.toString()) as ContactsTabFragment?
        contactsFragment?.let {
            val transaction = activity?.supportFragmentManager?.beginTransaction()
            transaction?.c(it)
            transaction?.b()
        }
        // The title controller is cleared before the reference is dropped.
        contactsFragment?.setTitleController(null)
        contactsFragment = null

        // When isEnabled is false, the profile of the conversation's number is fetched on the
        // executor with a no-op completion callback.
        if (!isEnabled) {
            val task = ProfileService.ProfileFetchTask(conversation?.e164number, NoOpCompletionCallback())
            task.executeOnExecutor(MainApplication.getExecutor())
        }
    }

    private fun resetToMenuState() {
        // Hides the visualizer, leaves record mode, shows the menu bottom view and lets the mic
        // group be dragged again.
        hideVisualizer()
        applyRecordState(ConversationPresenter.InputMode.NONE)
        bottomSheet?.showMenuBottomView()
        updateFantasticGroup(true)
    }

    private fun resetMessageInput() {
        hideSoftInput(bottomSheet?.messageInput)
    }

    private fun hideNotStoredBanner() {
        conversationScreen?.hideNotStoredInfo()
    }

    private fun updateGroupMembership() {
        // setMessageListPosition(0) is called when there is no contact or the group strip is
        // visible.
        if (!hasContact || groupVisible) {
            setMessageListPosition(0)
        }

        conversation?.zangiGroup?.let {
            val actualMembers = it.actualMembers
            // Membership is tested with contains on a new ChatMember(identityUsername, MEMBER), so
            // the result depends on ChatMember equality. A user not found this way loses the input
            // sheet and sees the kick layout.
            if (actualMembers != null && !actualMembers.contains(ChatMember(identityUsername, MemberRole.MEMBER))) {
                bottomSheet?.setVisibility(View.INVISIBLE)
                conversationScreen?.isVisibleKickBottomLayout(true)
            }
        }

        // The search counter is emptied and the bottom search bar hidden.
        bottomSheet?._bottomSearchView?.searchResultInfo?.text = ""
        bottomSheet?.hideBottomSearchView()
    }

    private fun attachScrollListener() {
        conversationScreen?.getRecyclerView().addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val layoutManager = recyclerView.layoutManager as LinearLayoutManager?
                val firstVisibleItem: Int
                val visibleItemCount: Int
                val totalItemCount: Int

                if (layoutManager != null) {
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
                    // visibleItemCount is last minus first, so lastVisibleItem below equals the
                    // last visible position.
                    visibleItemCount = layoutManager.findLastVisibleItemPosition() - firstVisibleItem
                    totalItemCount = layoutManager.itemCount
                } else {
                    firstVisibleItem = -1
                    visibleItemCount = 0
                    totalItemCount = 0
                }

                val lastVisibleItem = firstVisibleItem + visibleItemCount
                // Within scrollThreshold items of the end, the scroll-down button and new-message
                // hint are hidden. Further up, the button is shown unless a recording is running.
                if (lastVisibleItem >totalItemCount- scrollThreshold) {
                    getConversationScreen()?.getMScrollButton()?.visibility = View.GONE
                    getConversationScreen()?.getMInfoNewMessage()?.visibility = View.GONE
                    scrollButtonVisible = false
                } else if (lastVisibleItem <= totalItemCount- scrollThreshold) {
                    scrollButtonVisible = true

                    if (getCallStateManager() != PlaybackModel.PlaybackStatus.RECORDING) {
                        getConversationScreen()?.getScrollButton()?.visibility = View.VISIBLE
                    }
                }

                val messageCount = messageAdapter?.getCount() ?: 0
                // The footer shows the date of the first visible message and is rewritten only
                // when that date text changes.
                if (firstVisibleItem > 0 && totalItemCount > visibleItemCount && messageCount > firstVisibleItem) {
                    val content = context
                    val message = messageAdapter?.getMessage(firstVisibleItem)
                    val messageTime = message?.getTime()

                    val tempDate = DateTimeUtils.formatDate(content, messageTime!!)
                    if (tempDate != currentDateText) {
                        if (getConversationScreen()?.getDateFooterView() != null ) {
                            getConversationScreen()?.getDateFooterView()?.setText(tempDate)
                            currentDateText = tempDate
                        }
                    }
                } else if (firstVisibleItem == 0) {
                    // At the top of the list the footer is hidden and its text cleared.
                    if (getConversationScreen()?.getDateFooterView() != null) {
                        getConversationScreen()?.getDateFooterView()!!.setVisibility(View.INVISIBLE)
                        getConversationScreen()?.getDateFooterView()!!.setText("")
                        currentDateText = ""
                    }
                }

                if(isSearchActive){
                    previewCall = false
                  }
            }
        })
    }

    private fun registerEventListeners() {
        // Each subscription is tied to this object and removed by EventDispatcher.unregister in
        // onDestroyView.
        EventBus.EventDispatcher.subscribe(this, EventBus.EventType.CHANGE_TABS_WHEN_STARTED_GROUP_CALL) { _ ->
            val conv = getConversation()
            // A group call starting while this is a new, unsent conversation closes the screen
            // through handleBackPress2.
            if (conv != null && conv.isNew) {
                handleBackPress2()
            }
        }

        EventBus.EventDispatcher.subscribe(this, EventBus.EventType.UPDATE_RECENT_LIST) { _ ->
            Logger.debug(getConversationId(), "recent update")
            if (isRecentListChanged) {
                showGroupMembers()
            }
        }

        // The voice button becomes usable again when a call closes.
        EventBus.EventDispatcher.subscribe(this, EventBus.EventType.CALL_CLOSED) { _ ->
            toggleVoiceButton(true)
        }

        EventBus.EventDispatcher.subscribe(this, EventBus.EventType.CONTACT_LIST_CHANGED) { _ ->
            attachStatusFor()
        }

        EventBus.EventDispatcher.subscribe(this, EventBus.EventType.UPDATE_GALLERY) { o ->
            val intent = o as Intent
            // && binds more tightly than ||, so a savefile extra refreshes the album on its own,
            // while imageAndVideo also needs an updater and isPendingLoad.
            if (galleryUpdater != null && isPendingLoad && intent.getBooleanExtra("imageAndVideo", false) || intent.getBooleanExtra("savefile", false)) {
                galleryUpdater?.updateGalleryAlbom()
            }
        }

        EventBus.EventDispatcher.subscribe(this, EventBus.EventType.CLEAR_SELECTED_ITEMS) { o ->
            val intent = o as Intent
            resetRecording()
            messageAdapter?.clearSelection()
        }

        EventBus.EventDispatcher.subscribe(this, EventBus.EventType.GROUP_CHANGED) { o ->
            val conversation = o as Conversation?
            if (conversation?.conversationJid == getConversation()?.conversationJid) {
                // Only changes to this conversation's group are applied, and the kick layout
                // follows the group's kicked flag.
                if (getConversation() != null) {
                    if (getConversation()?.isGroup!!) {
                        attachStatusFor()
                    }
                }
                getConversationScreen()?.isVisibleKickBottomLayout(conversation != null && conversation.isKicked)
            }
        }

        EventBus.EventDispatcher.subscribe(this, EventBus.EventType.SHOW_TYPING) { o ->
            val intent = o as Intent
            val typingObject = intent.getSerializableExtra(" TYPING_INFO")
            if (typingObject != null && activity != null) {
                val conv = getConversation()
                // Typing indicators are shown only for non-personal conversations and only for
                // this conversation's jid, and they are posted to the main looper.
                if (conv == null || !conv.isPersonal) {
                    val typingInfo = typingObject as TypingObject
                    val jid = typingInfo.jid
                    if (jid == getConversation()?.conversationJid) {
                        Logger.debug("TIMER_TYPING", "TYPING STATUS ======$typingObject")
                        Handler(Looper.getMainLooper()).post {
                            updateTyping(1, typingInfo)
                        }
                    }
                }
            }
        }

        EventBus.EventDispatcher.subscribe(this, EventBus.EventType.REMOVE_UNREAD_MESSAGE_FROM_FORWARD_MESSAGE) { _ ->
            messageAdapter?.removeUnreadMarker()
        }
        // When the image browser's close animation ends, requestConversationUpdate runs.
        EventBus.EventDispatcher.subscribe(this, EventBus.EventType.IMAGE_BROWSER_CLOSE_ANIMATION_END) { _ ->
            requestConversationUpdate()
        }
    }

    private fun loadGroupMembers() {
        val memberLists: MutableList<ChatMember> = mutableListOf<ChatMember>()
        val members = conversation?.zangiGroup?.getActualMembers()

        // The member list is copied on the executor, skipping null entries.
        MainApplication.getExecutor().execute(Runnable {
            if (members == null) return@Runnable
            for (member in members) {
                member ?: continue
                memberLists.add(member)
                }
        })
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupMessageInputTouch() {
        val emojiText = bottomSheet?.messageInput
        emojiText?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                getBottomSheet()?.chatSmilesView?.visibility
                // Touches go to the view's own onTouchEvent, which keeps the default edit-text
                // behaviour.
                return v?.onTouchEvent(event) ?: true
            }
        })
    }

    private fun stopVoiceRecording(){
        // The cancel sound plays only when chat sounds are enabled.
        if (isChatSoundEnabled()) {
            Engine.getInstance()!!.soundManager!!.playSound(R.raw.cancel_voice_message)
            Engine.getInstance()!!.soundManager!!.stopSound()
        }
    }

    private fun cancelTypingTimer() {
        if (pollTimer != null) {
            // purge removes the cancelled task from the timer's queue.
            pollTimer?.cancel()
            pollTimer?.purge()
            pollTimer = null
        }
    }

    private fun isDateShownOnVisibleItems(): Boolean {
        val layoutManager = conversationScreen?.getRecyclerView()?.layoutManager as LinearLayoutManager?
        if (layoutManager != null) {
            val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
            // -1 means that no items are laid out.
            if (firstVisibleItem == -1) {
                return false
            }

            // The footer date is redundant when the first visible item is the top of the list, or
            // when it or the item after it shows its own date header.
            val visibleItemsWithDate = arrayOf(
                firstVisibleItem == 0,
                firstVisibleItem + 1 < messageAdapter!!.getMessages().size && messageAdapter!!.getMessages().get(firstVisibleItem + 1)?.isShowDate == true,
                messageAdapter!!.getMessages().get(firstVisibleItem)?.isShowDate == true
            )
            for (i in 0..2) {
                if (visibleItemsWithDate[i]) {
                    return true
                }
            }

        }
        return false
    }

    private fun isScreenOn(): Boolean {
        val powerManager = context?.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // Before API 20 isScreenOn is used, and from API 20 isInteractive; without a context the
        // result is false.
        return if (android.os.Build.VERSION.SDK_INT < 20) {
            powerManager?.isScreenOn ?: false
        } else powerManager?.isInteractive ?: false
    }

    private fun updateSendButtonState() {
        // With the keyboard hidden, the voice player is hidden and the sheet returns to its first
        // state. With it visible, the send button shows, the mic group hides and
        // beginVoiceRecording runs before the flag is cleared.
        if (!ChatScreenManager.isKeyboardVisible()) {
            bottomSheet?.hideVoicePlayView()
            bottomSheet?.changeSendButtonVisability(false)
            updateSendVoiceButton(true, false)
            bottomSheet?.backToFirstState()
        } else {
            bottomSheet?.changeSendButtonVisability(true)
            updateSendVoiceButton(true, false)
            if (bottomSheet?.getMFantasticGroup() != null) {
                bottomSheet?.getFantasticGroup()?.setVisibility(View.GONE)
            }
            beginVoiceRecording()
            ChatScreenManager.setKeyboardVisible(false)
        }
    }

    private fun loadMessages2() {
        // Skipped while a load is running.
        if (!isLoading) {
            Logger.debug(logTag6, "loadMessages")
            isLoading = true
            val thread: Thread? = Thread(Runnable {
                val count = messageAdapter?.getCount()
                var messages: List<ZangiMessage?>? = null
                if (getConversation() != null) {
                    // The offset is the adapter's current count and the size is animationState.
                    // With 50 messages shown, the next page starts at 50 and holds 100 messages on
                    // newer SDKs.
                    messages = Engine.getInstance()!!.messageStorage!!.getMessagesPage(getConversation()?.conversationJid, animationState, count!!)
                }
                val loadedMessages = messages
                if (loadedMessages != null && !loadedMessages.isEmpty()) {
                    // Results are applied on the main looper.
                    Handler(Looper.getMainLooper()).post {
                        applyList(loadedMessages)
                        isLoading = false
                    }
                }
            })
            thread?.priority = Thread.MAX_PRIORITY
            thread?.start()
        }
    }

    private fun restoreScreenState() {
        // Marks the chat read, subscribes to presence and resumes transfers before refreshing the
        // conversation.
        markConversationRead()
        sendConversationPresence()
        FileTransferManager.openAllTransfers()
        requestConversationUpdate()

        // A chat maximized during a video call is forced to portrait; otherwise an existing
        // portrait lock is released.
        if (VideoCallScreen.isChatMaximizedGlobal) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            if (activity?.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        }
    }

    private fun openContactInfoActivity() {
        // currentConversation must be non-null.
        val intent = Intent(MainApplication.getContext(), BaseFragmentActivitySingle::class.java)
        intent.putExtra("com.upcosystems.upco.CURRENT_CONVERSATION", currentConversation!!.conversationJid)
        if (isKeyboardVisible) {
            hideSoftInput(view)
        }
        ContactsManagerHelper.instance.setSmsConversation(currentConversation)
        ContactsManagerHelper.instance.setContactInfo(currentConversation?.contactNumber?.firstContact)
        AbstractZangiActivity.startContactInfoACtivity(activity, false)
        // updateReplyOrEditState is called with the unsent input text and isSendDraft false.
        updateReplyOrEditState(currentConversation, bottomSheet?.getUnsendedText().toString(), false)
    }

    private fun openGroupMembers() {
        // Unsent text is stored on the conversation before the members screen opens.
        currentConversation?.setIncompleteText(bottomSheet?.getUnsendedText().toString())
        val intent = Intent(MainApplication.getContext(), GroupMembersActivity::class.java)
        intent.putExtra("com.upcosystems.upco.CURRENT_CONVERSATION", currentConversation!!.conversationJid)
        intent.putExtra("com.upcosystems.upco.GET_GROUP_CHAT", currentConversation)
        intent.putExtra("ABC", "FROM_CONVERSATION_ACTIVITY")
        startActivity(intent)
    }

    private fun openSharedMedia() {
        val jids = arrayOf(currentConversation!!.conversationJid!!)
        val intent = Intent(activity, SharedMediaActivity::class.java)
        intent.putExtra(AppConstants.userPhoneNumberForMediaKey, jids)
        startActivity(intent)
    }

    private fun postShowSearch() {
        // Removing before posting leaves at most one pending show.
        showHandler.removeCallbacks(showSearchRunnable)
        showHandler.postDelayed(showSearchRunnable, 300)
    }

    private fun releaseWakeLock() {
        // Only a held lock is released; a failure is logged instead of thrown.
        if (wakeLockRef?.get()?.isHeld == true) {
            try {
                wakeLockRef?.get()?.release()
            } catch (e: Exception) {
                Logger.error(logTag, "Can't release wakelock")
            }
        }
    }

    private fun updateCacheFlags() {
        isCompactTitle = ManagerRegistry.CacheManager.isCompactTitleEnabled()
        isReady = ManagerRegistry.CacheManager.isReadyEnabled()
    }

    private fun removeLayoutListener() {
        // removeGlobalOnLayoutListener is the pre-Jelly Bean name of the same call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            conversationScreen?.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
        } else {
            @Suppress("DEPRECATION")
            conversationScreen?.viewTreeObserver?.removeGlobalOnLayoutListener(layoutListener)
        }
    }

    fun refreshUserBackground() {
        conversationScreen?.checkUserBackground(currentConversation, true)
    }

    enum class ActionButton(val code: Int) {
        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4),
        REPLY_BUTTON(5)
    }

    private fun resetRecordingState() {
        // Order: cancel the timer, clear the stop callback, release the wake lock, stop the
        // recorder by its key, then restore the menu state, drag and input focus.
        if (countDownTimer != null) {
            countDownTimer!!.cancel()
            countDownTimer = null
        }
        BaseScreenFragment.getMediaManager().setOnStopRunnable(null)
        releaseWakeLock()
        BaseScreenFragment.getMediaManager().stopRecording(BaseScreenFragment.getMediaManager().getRecordingKey())
        resetToMenuState()
        bottomSheet?.mFantasticGroup?.scaleDownMicLayout()
        bottomSheet?.mFantasticGroup?.setCanDrag(true)
        bottomSheet?.messageInput?.requestFocus()
    }

    private fun scrollConversationList() {
        // Scrolls to the adapter's last position, or to 0 when there is no adapter.
        conversationScreen?.recyclerView?.smoothScrollToPosition(messageAdapter?.lastPosition ?: 0)
    }

    private fun sendMessageFromInput() {
        // Whitespace at both ends is trimmed, and a null input sends an empty string.
        val text = bottomSheet?.messageInput?.text?.toString()?.trim().orEmpty()
        // currentConversation must be non-null. The smile flags, the reply message and isEditable
        // are sent along with the text.
        chatService?.sendMessage(
            currentConversation!!.conversationJid,
            text,
            currentConversation!!.displayEmail,
            currentConversation!!.isGroup,
            buildSmileFlags(text),
            bottomSheet?.mReplyMessage,
            isEditable
        )
        // The input and its tag are cleared after sending.
        bottomSheet?.setText("")
        bottomSheet?.messageInput?.tag = ""
    }

    override fun refreshMessages() {
        messageAdapter?.refreshData()
    }

    fun updateRecordedAudio() {
        Logger.debug("TTTTTTTTTTTTTTTT", "updateRecordedAudio")
        // Acts only while attached to an activity and while the record mode is PROCESS.
        if (activity == null) {
            return
        }
        if (recordState != ConversationPresenter.InputMode.PROCESS) {
            return
        }
        // When this screen's recording is the one playing, the wave turns light blue and the pause
        // icon and play time are shown. Otherwise the play icon is shown, and the wave turns dark
        // blue only once playback has stopped.
        if (BaseScreenFragment.getMediaManager().getCurrentKey() == audioKey
            && BaseScreenFragment.getMediaManager().getPlaybackStatus() == PlaybackModel.PlaybackStatus.IN_PLAY) {
            bottomSheet?.audioWaveView!!.setWaveFisrtColor(resources.getColor(com.upcosystems.upco.R.color.amplitude_light_blue_color))
            bottomSheet?.playVoiceFile = null
            bottomSheet?.setPauseVoiceFile(BitmapDrawable(resources, ConversationDrawableCache.instance.getPauseVoiceBitmap()))
            bottomSheet?.voiceTimeText!!.setText(BaseScreenFragment.getMediaManager().getPlayTime())
            Logger.debug("TTTTTTTTTTTTTTTT", "time         " + BaseScreenFragment.getMediaManager().getPlayTime())
        } else {
            if (BaseScreenFragment.getMediaManager().getPlaybackStatus() == PlaybackModel.PlaybackStatus.STOPED_PLAY) {
                bottomSheet?.audioWaveView!!.setWaveFisrtColor(resources.getColor(com.upcosystems.upco.R.color.amplitude_dark_blue_color))
            }

            bottomSheet?.playVoiceFile =
                BitmapDrawable(resources, ConversationDrawableCache.instance.playVoiceBitmap)
            bottomSheet?.pauseVoiceFile = null
        }

        bottomSheet?.requestLayout()
    }

    fun setupConversationScreen() {
        // For one-to-one, non-personal chats without a contact, the add-contact item is shown on
        // the next main-loop pass, and only while typingTimer is set.
        if (currentConversation?.isGroup != true) {
            if (currentConversation?.isPersonal != true && typingTimer != null) {
                if (currentConversation?.contactNumber?.firstContact == null) {
                    Handler(Looper.getMainLooper()).post {
                        if (typingTimer != null) {
                            setAddContactMenuVisible(true)
                        }
                    }
                }
            }
        }

        // The selection presenter is bound unless a call session has the camera on or outgoing
        // video. selectedItem must be non-null when it is bound.
        if (AVSession.getFirstActiveSession() != null) {
            if (currentConversation != null && !currentConversation!!.isNew) {
                if (!AVSession.getFirstActiveSession()!!.isCameraOn && !AVSession.getFirstActiveSession()!!.isOutgoingVideo) {
                    setupSelectionListener()
                    conversationPresenter?.bind(selectedItem!!, this)
                }
            }
        } else {
            if (currentConversation != null && !currentConversation!!.isNew) {
                setupSelectionListener()
                conversationPresenter?.bind(selectedItem!!, this)
            }
        }

        Engine.getInstance().soundService.loadSound(com.upcosystems.upco.R.raw.open_panel)
        Engine.getInstance().soundService.loadClickSound(com.upcosystems.upco.R.raw.chat_buttons)

        com.zalrebex.zangi.screens.sms.gallery.GalleryHelper.getInstance().reset()

        // The remaining view setup is posted so that it runs after the current main-thread work.
        Handler(Looper.getMainLooper()).post {
            bottomSheet?.configureFantasticGroup()
            setConversation(currentConversation)
            getTitle(currentConversation)
            // When isSendEnabled is true, any reply view is cancelled and the flag cleared;
            // otherwise the saved reply is shown.
            if (isSendEnabled()) {
                bottomSheet?.replyCancelButtonClick()
                setPendingFlag(false)
            } else {
                showReplyFor(currentConversation)
            }
            refreshState()
            showContactsList()
            setKickedFlag(true)
            titleView?.connectionStatusChanged(ZangiEngine.getInstance().engineNotifier.isConnected)
            applyPendingConversation()
        }
        if (!isEnabled) {
            if (currentConversation == null || !currentConversation!!.isPersonal) {
                ProfileService.ProfileFetchTask(currentConversation?.e164number, object : ProfileService.ProfileFetchCallback {
                    override fun onFetchDone(map: LinkedHashMap<String, Any?>?) {
                    }
                }).executeOnExecutor(MainApplication.getExecutor())
            }
        }
        // For groups with a last message, messages are marked read unless the user was kicked.
        if (currentConversation == null || !currentConversation!!.isKicked) {
            if (currentConversation?.lastMessage != null && currentConversation!!.isGroup()) {
                ZangiEngine.getInstance().messageService.markRead(currentConversation?.getConversationJid())
            }
        }

        if (AppConstants.soundEnabled) {
            BaseScreenFragment.getContactStore().refresh()
        }
    }

    override fun expandToolbar() {
        // No-op until the app bar exists.
        appBarLayout?.let {
            Dimens.expandAppBar(it)
        }
    }

    override fun openSecurityLink() {
        val url = getString(com.upcosystems.upco.R.string.security_link)
        val uri = Uri.parse(url)
        val myIntent = Intent(Intent.ACTION_VIEW, uri)
        // The link opens only when some activity can handle ACTION_VIEW for it.
        if (myIntent.resolveActivity(MainApplication.getContext().packageManager) != null) {
            startActivity(myIntent)
        }
    }

    override fun hasMessageText(): Boolean {
        // A missing sheet, input or text counts as no text.
        val messageInputLength = if (bottomSheet != null && bottomSheet!!.messageInput != null && bottomSheet!!.messageInput!!.text != null) {
            bottomSheet!!.messageInput!!.text!!.length
        } else {
            0
        }
        return messageInputLength > 0
    }

    interface BooleanResultListener {
        fun onResult(result: Boolean)
    }

    override fun onVoiceRecordClick() {
        // Checks run in order, and each failing one returns: low storage (shows a dialog),
        // isNumberAvailable, an active call session, busy media routing, microphone permission
        // (which also locks the mic drag), a recording already running, and a record mode already
        // in PROCESS.
        if (BitmapUtils.isStorageLow()) {
            showStorageFullDialog()
            return
        }
        val number = conversation!!.e164number
        hasRecordPermission = isNumberAvailable(number)
        if (!hasRecordPermission) {
            return
        }
        if (AVSession.hasActiveSessions()) {
            return
        }
        if (ZangiEngine.getInstance().zangiMediaRoutingService.isCallActive()) {
            return
        }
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
        // The mic button shows its pressed icon once the first checks pass.
        updateSendVoiceButton(true, true)
        val mediaManager = BaseScreenFragment.getMediaManager()
        if (mediaManager.getRecordState() === PlaybackModel.PlaybackStatus.RECORDING) {
            return
        }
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
        // A new recording starts only from NONE. The visualizer and record bar appear, the send
        // layout is made visible and opaque, and the lock view slides in.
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
            // Playback is stopped and recording started on the thread pool, and onRecordingStarted
            // is then posted back to the UI handler.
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
            // The mic group is raised above its siblings so that its drag stays on top.
            bottomSheet!!.mFantasticGroup!!.bringToFront()
        }
    }

    override fun onResumeScreen() {
        resumeScreen()
    }

    override fun arrowDownClick() {
        Logger.log("CHAT_SEARCH ", "arrowDownClick ")
        if (searchController != null) {
            // Date search runs in the opposite direction to text search, so the down arrow maps to
            // searchNext for dates and to searchPrevious otherwise; arrowUpClick mirrors this.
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

            // The keyboard counts as shown when it covers more than 15% of the root. For example,
            // root 2000 and visible bottom 1200 give 800, which is above 300.
            val keypadHeight = screenHeight - r.bottom
            return keypadHeight > screenHeight * 0.15
        }
        return false
    }

    override fun buttonsClick(id: Int) {
        // Button ids are MessageAction values; 0 clears the selection.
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
            // Reply and delete close an open search first.
            if (isSearchPending) {
                handleBackPress()
            }
            if (messageAdapter != null) {
                messageAdapter!!.replyToSelectedMessage()
            }
        } else if (id == MessageAction.FORWARD_BUTTON.value) {
            if (messageAdapter != null) {
                // Forwarding also drops any message being edited.
                messageAdapter!!.forwardMessages(null)
            }
            if (bottomSheet != null) {
                bottomSheet!!.setEditedMessage(null)
            }
        } else if (id == MessageAction.DELETE_BUTTON.value) {
            if (isSearchPending) {
                handleBackPress()
            }
            if (messageAdapter != null) {
                messageAdapter!!.deleteSelectedMessages()
            }
        }
    }

    override fun showContactFilter() {
        // The old contact filter list is destroyed before the contact filter is shown, and the
        // by-contact row appears only for groups.
        if (conversationScreen != null) {
            conversationScreen!!.destroyOldContactFilterListView()
        }
        setCompactTitle(false)
        messageType = MessageFilterType.CONTACTS
        if (conversationScreen != null && conversationScreen!!.contactFilterListView != null) {
            conversationScreen!!.contactFilterListView!!.visibility = View.VISIBLE
        }
        val isGroup = conversation != null && conversation!!.isGroup
        if (conversationScreen != null && conversationScreen!!.searchByContactLayout != null) {
            conversationScreen!!.searchByContactLayout!!.visibility =
                if (isGroup) View.VISIBLE else View.GONE
        }
    }

    fun clearMessageInputFocus() {
        // Focus is cleared only when the sheet and its input exist.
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
        // Reads "-1" until setConversationId has been called.
        return conversationId.toString()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Handles only the file-pick request with result -1, the platform value of RESULT_OK. A
        // single pick arrives in data and multiple picks in clipData, and each URI goes to
        // sendPickedFile.
        if (requestCode == BaseScreenFragment.REQUEST_PICK_FILE && resultCode == -1) {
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
        // The rotation event is posted before the tab bar is adjusted.
        EventBus.postEvent(EventBus.EventType.DEVICE_WAS_ROTATED, null)
        val rotation = activity?.windowManager?.defaultDisplay?.rotation
        // Rotations 1 and 3 are landscape
        if (rotation != 1 && rotation != 3) {
            setTabBarVisibility(View.VISIBLE)
        } else {
            setTabBarVisibility(View.GONE)
        }
        // The bottom sheet is told about the new configuration.
        if (bottomSheet != null) {
            bottomSheet!!.changeConfiguration()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A new controller is created for each fragment, given a weak reference back to this
        // screen and registered as a message listener.
        val controller = ConversationChatController()
        controller.setScreen(WeakReference<ConversationTitleProvider>(this))
        chatService = controller
        engine.messagingService.addMessageListener(controller)
        // A missing or new conversation is restored from the jid saved by onSaveInstanceState,
        // when that conversation exists in storage.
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
        // Existing conversations preload a page for showPendingMessages.
        if (conversation != null && !conversation!!.isNew) {
            selectedMessages = loadMessages()
        }
        if (ownerId != null) {
            isFirstLoad = false
        }
        if (activity is EmptyActivity) {
            isOpenedFromEmptyActivity = true
        }
        ChatScreenManager.setActivity(WeakReference<FragmentActivity>(activity!!))
        val args = arguments
        withoutAnimator = args?.getBoolean("com.upcosystems.upco.conv_without_animator", false) ?: false
        // With arguments, the flag is false only when the argument is false and the conversation
        // is not outgoing. Without arguments it follows the conversation, and is false if there is
        // none.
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
        // The display mode defaults to 0 when it is not configured.
        conversationDisplayMode = BaseScreenFragment.getConfigurationService().getInt(AppConstants.CONVERSATION_DISPLAY_MODE, 0)
    }

    override fun onCreateAnimator(transit: Int, enter: Boolean, nextAnim: Int): Animator? {
        var animator: ValueAnimator? = null
        // Only entering transitions animate, and not when the arguments asked for no animator.
        if (enter && !withoutAnimator) {
            animator = ValueAnimator.ofFloat(1.0f, 0.0f)
            // A hardware layer is used during the slide and reset to none when it ends.
            conversationScreen?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            animator.interpolator = d.j.a.a.c_2()
            // Width of the drawer layout, or 0 when it is missing. The translation goes from this
            // width to 0; for example, width 1080 at value 0.5 gives 540.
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
            // The slide lasts 250 ms.
            animator.duration = 250L
        }
        return animator
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (activity != null) {
            // The window's soft input mode is set before the views are built.
            activity!!.window.setSoftInputMode(16)
        }
        if (context == null) {
            MainApplication.getMainContext()
        }
        ChatScreenManager.setConversationScreen(WeakReference<SmsConversationScreen>(this))
        // The conversation with this fixed jid gets no input sheet; any other gets one.
        if (!conversation?.conversationJid.equals("15550100000", false)) {
            initBottomSheet()
        } else {
            bottomSheet?.visibility = View.GONE
        }
        initTitleView()
        initConversationScreen()
        // Data is loaded unless the view was restored, in which case the restore flag is consumed
        // instead.
        if (!ChatScreenManager.isViewRestored()) {
            loadConversationData()
        } else {
            ChatScreenManager.setViewRestored(false)
        }
        setupListeners()
        conversationScreen?.checkUserBackground(conversation, false)
        // A new conversation shows the new-conversation view with the sheet hidden, and an
        // existing one is set up normally.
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
                // More history is requested when scrolling up (dy below 0), no load is running and
                // the position read from the layout manager is 30 or less.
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
        // Start of the 3000 ms window that onResume checks before reloading.
        lastActivityTime = SystemClock.elapsedRealtime()
        startObservers()
        ContactActionNotifier.addListener(this)
        return conversationScreen
    }

    override fun onDestroy() {
        super.onDestroy()
        // Shared state that this screen changed is reset: pin lock on again, reply and room
        // conversation cleared, mute off.
        AppConstants.pinLockEnabled = true
        clearMessageInputFocusAndCloseKeyboard()
        unregisterReceivers()
        ChatScreenManager.setReplyMessage(null)
        RoomManager.setConversation(null)
        ChatScreenManager.setMuted(false)
    }

    protected fun resetScreenState() {
        // Hides the callback progress and re-enables the home tabs and the screen's views.
        if (conversationScreen != null && conversationScreen!!.callBackProgressLayout != null) {
            conversationScreen!!.callBackProgressLayout!!.visibility = View.GONE
        }
        val tabs: HorizontalScrollView = HomeActivity.tabLayout
        tabs.setEnabled(true)
        setViewsEnabled(conversationScreen, true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Caches, event subscriptions, the gallery helper, the session cache and the contact
        // listener are released when the view goes.
        ViewCache.getCache().clear()
        EventBus.EventDispatcher.unregister(this)
        GalleryHelper.getInstance().clear()
        releaseResources()
        SessionCache.clear()
        ContactActionManager.removeListener(this)
        CustomViewHelper.release()
    }

    override fun onGifLongPress(result: ZangiMessageContainer?) {
        // A null result is ignored.
        result?.let { openGifPicker(it) }
    }

    override fun onGifLongPressFromGifLinearLayout(giphyResult: ZangiMessageContainer) {
        openGifPicker(giphyResult)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id = item?.itemId
        // The home item acts as back.
        if (id == android.R.id.home) {
            handleBackPress2()
        } else if (id == MenuId.CALL_MENU_ID.ordinal) {
            if (conversation!!.isGroup) {
                val group = conversation?.zangiGroup
                if (group != null) {
                    // Groups with more than four members pick participants first. Smaller groups
                    // call directly after checking for another call and for a connection.
                    if (group.actualMembers.size > 4) {
                        if (activity != null) {
                            val groupCallFragment = ChooseParticipantForGroupCall()
                            groupCallFragment.setGroupCallMode(true)
                            groupCallFragment.setMembers(group.allMembers)
                            if (activity != null) {
                                val manager = activity!!.supportFragmentManager
                                val transaction = manager.beginTransaction()
                                transaction.addToBackStack(null)
                                transaction.replace(R.id.drawer_layout, groupCallFragment, ChooseParticipantForGroupCall.getTag())
                                transaction.commit()
                            }
                        }
                    } else {
                        // Returns false after a toast when already in a call or disconnected.
                        if (AVSession.getSessionCount() > 0) {
                            this.showToastRes(R.string.is_on_anoter_call)
                            return false
                        }
                        val engine = ZangiEngine.getInstance()
                        if (!engine.getConnectionService().isConnected()) {
                            this.showToastRes(R.string.not_connected_system_error)
                            return false
                        }
                        startGroupCall(group)
                    }
                }
            } else {
                // startCall runs at once when the permission check returns true, or from onResult
                // when it is granted later. The video call and add-contact items follow the same
                // pattern.
                if (PermissionUtils.checkPermission(activity, 1001, true, object : PermissionUtils.ConfirmListener {
                    override fun onResult(list: ArrayList<Pair<String, Boolean>>, granted: Boolean) {
                        if (granted) {
                            startCall(false)
                        }
                    }
                })) {
                    startCall(false)
                }
            }
        } else if (id == MenuId.VIDEO_CALL_MENU_ID.ordinal) {
            if (PermissionUtils.checkPermission(activity, 1009, true, object : PermissionUtils.ConfirmListener {
                override fun onResult(list: ArrayList<Pair<String, Boolean>>, granted: Boolean) {
                    if (granted) {
                        startCall(true)
                    }
                }
            })) {
                startCall(true)
            }
        } else if (id == MenuId.SHARED_MEDIA_MENU_ID.ordinal) {
            // Shared media receives the conversation's jid in a one-element array.
            val phone = arrayOf(conversation!!.conversationJid!!)
            val intent = Intent(activity, SharedMediaActivity::class.java)
            intent.putExtra(AppConstants.userPhoneNumberForMediaKey, phone)
            startActivity(intent)
        } else if (id == MenuId.ADD_CONTACT_MENU_ID.ordinal) {
            if (PermissionUtils.checkPermission(activity, 1010, true, object : PermissionUtils.ConfirmListener {
                    override fun onResult(list: ArrayList<Pair<String, Boolean>>, granted: Boolean) {
                        if (granted) {
                            AbstractZangiActivity.startAddContactActivity(activity, conversation?.displayNumber, conversation?.displayEmail, "")
                        }
                    }
                })) {
                AbstractZangiActivity.startAddContactActivity(activity, conversation?.displayNumber, conversation?.displayEmail, "")
            }
        } else if (id == MenuId.ARROW_UP_MENU_ID.ordinal) {
            // The arrow items move through results via the controller, and do nothing without one.
            searchController?.moveUp()
        } else if (id == MenuId.ARROW_DOWN_MENU_ID.ordinal) {
            searchController?.moveDown()
        } else if (id == MenuId.SEARCH_MENU_ID.ordinal) {
            // Opening search: mark it pending, switch theme, create the search view once, reset
            // its input, finish any voice view, show the search bar, build the controller and show
            // the keyboard on the search input.
            isSearchPending = true

            applySearchTheme()

            if (searchWidget == null) {
                searchWidget = ConversationSearchView(context!!)
                searchWidget!!.setListener(this)
            }

            if (ChatScreenManager.getActivityReference() != null) {
                searchWidget!!.getSearchInput().enableInput(true)
                searchWidget!!.getSearchInput().setText("")
                ChatScreenManager.setSearchView(searchWidget!!.getSearchLayout())
            }

            if (bottomSheet != null && bottomSheet!!.isVoiceViewVisible) {
                ChatScreenManager.setKeyboardVisible(true)
                beginVoiceRecording()
            }

            showSearchView()
            setupSearchListener()
            showSoftInput(searchWidget?.getSearchInput())
        }

        return true
    }

    override fun onPause() {
        super.onPause()
        // Marks the screen as not resumed for isCurrentFragment.
        isCallActive = false
        titleView?.setChangeWithAnimation(false)
        titleView?.cancelAnimation()
        hideSoftInput(bottomSheet?.messageInput)

        hideKeyboard(true)
        // An emptyView hidden by search is shown again and search is closed.
        if (this.emptyView != null && this.emptyView!!.visibility == View.GONE) {
            this.emptyView?.visibility = View.VISIBLE
            this.closeSearchView()
        }

        conversationScreen?.recyclerView?.clearDisappearingChildren()

        // For existing conversations the presenter is closed, and a click-started recording is
        // finished with beginVoiceRecording.
        if (!(conversation == null || conversation!!.isNew)) {
            if (conversationPresenter != null) {
                if (!conversationPresenter!!.isClosed()) {
                    conversationPresenter?.close()
                }

                if (BaseScreenFragment.getMediaManager().getRecordingStatus() == PlaybackModel.PlaybackStatus.RECORDING && actionListener == ConversationPresenter.ActionType.CLICK) {
                    beginVoiceRecording()
                }
            }
        }

        if (conversationPresenter != null && !conversationPresenter!!.isClosed()) {
            // Playback is paused when the presenter is still open and media is playing.
            if (BaseScreenFragment.getMediaManager().getPlayingStatus() == PlaybackModel.PlaybackStatus.IN_PLAY) {
                pauseMediaPlayer()
            }
        }

        // tablets may rotate freely, phones stay in portrait
        if (this.isTablet(context)) {
            ChatScreenManager.getActivityReference()?.get()?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            ChatScreenManager.getActivityReference()?.get()?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        // conversation must be set. Server conversations keep the default menu; others rebuild it
        // only while editingState is true.
        if (!conversation!!.isFromServer) {
            if (!this.editingState) {
                return
            }
            this.optionsMenu = menu
            menu?.clear()

            // The call item is left out for groups, personal chats, editable conversations and the
            // conversation with this fixed jid.
            if (!(this.conversation!!.isGroup || (this.conversation!!.isPersonal || this.isEditable || this.conversation?.conversationJid.equals("12125550100")))) {
                backMenuItem = menu?.add(0, MenuId.CALL_MENU_ID.ordinal, 0, getString(R.string.free_call))?.setIcon(R.drawable.chat_phone)
                backMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                // Video call is offered only in testing mode and never for groups.
                if (AppConstants.isTestingMode && this.conversation != null && !this.conversation!!.isGroup) {
                    searchMenuItem = menu?.add(0, MenuId.VIDEO_CALL_MENU_ID.ordinal, 0, getString(R.string.video_call))?.setIcon(R.drawable.video)
                    searchMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                }
            }

            menu?.add(0, MenuId.SEARCH_MENU_ID.ordinal, 0, getString(R.string.search))?.setIcon(R.drawable.search_button)?.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)

            // Shared media is left out for editable conversations and for the same fixed jid.
            if (!(this.isEditable || this.conversation?.conversationJid.equals("12125550100"))) {
                sharedMediaMenuItem = menu?.add(0, MenuId.SHARED_MEDIA_MENU_ID.ordinal, 0, getString(R.string.shared_media_text))
                sharedMediaMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
            }

            val finder = ContactFactory.ContactFinder.findContact(this.conversation?.conversationJid, this.conversation?.displayEmail)
            // Add-contact is offered when no contact matches and the chat is not a group.
            if ((finder == null && conversation?.isGroup != true)) {
                setHasContactMenu(true)
            } else {
                setHasContactMenu(false)
            }
        }

        super.onPrepareOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()
        // A pending foreground refresh runs once and its flag is cleared.
        if (ChatScreenManager.isForeground()) {
            refreshScreen()
            ChatScreenManager.setInForeground(false)
        }
        AppConstants.chatScreenPaused = false
        ChatScreenManager.setReplyMessage(null)
        conversationScreen?.recyclerView?.clipChildren = false
        // editingState starts again as false on every resume.
        editingState = false
        isCallActive = true
        titleView?.setChangeWithAnimation(true)
        updateMenu(false)

        // Messages reload when more than 3000 ms have passed since the view was created.
        if (SystemClock.elapsedRealtime() - lastActivityTime > 3000) {
            reloadMessages()
        }

        val messagingService = engine.messagingService
        // This screen's controller becomes the messaging service's chat controller, and the
        // manager receives weak references to the screen and the activity.
        messagingService.setChatController(chatService)
        ChatScreenManager.setChatScreenReference(WeakReference(this))
        ChatScreenManager.setActivityReference(WeakReference(activity!!))
        if (ChatScreenManager.isPendingUpdate()) {
            ChatScreenManager.setPendingUpdate(false)
            applyPendingChanges()
        }

        if (ownerId != null) {
            conversationScreen?.searchMsgProgressLayout?.visibility = View.VISIBLE
        }

        // Any earlier timer is cancelled before a new one is scheduled, so at most one pending
        // onResumeDelayed exists.
        cancelTypingTimer()
        pollTimer = Timer()
        pollTimer!!.schedule(object : TimerTask() {
            override fun run() {
                onResumeDelayed()
            }
        }, 600L)

        if (conversation != null && !conversation!!.isNew) {
            // Existing conversations sync on the thread pool.
            AsyncTask.THREAD_POOL_EXECUTOR.execute { syncConversation() }
        }

        conversationScreen?.isVisibleKickBottomLayout(conversation != null && conversation!!.isKicked)


        if (conversation != null && conversation!!.isGroup && titleView != null) {
            titleView!!.setOnlineStatus(ConversationTitleView.ChatType.GROUP, if (conversation != null) conversation!!.getConversationMembersString(getString(R.string.members_lowercase_text),
                    getString(R.string.group_delete_title)) ?: "" else "")
        }

        // conversation must be non-null; server conversations hide the input.
        if (conversation?.isFromServer!!) {
            bottomSheet?.visibility = View.GONE
        }

        if (!hasContact) {
            // Hidden when the conversation has neither a number nor an e-mail to show
            val displayNumber = conversation!!.displayNumber
            // The branches are tried in order and the first match decides; for example, a personal
            // chat with the extended bar already built hides the strip.
            if (TextUtils.isEmpty(displayNumber) && TextUtils.isEmpty(conversation!!.displayEmail)) {
                updateStatusView(View.GONE)
            } else if (conversation != null && conversation!!.isSystemMessage) {
                updateStatusView(View.GONE)
            } else if (isSearchPending) {
                updateStatusView(View.GONE)
            } else if (extendedBar == null) {
                updateStatusView(View.VISIBLE)
            } else if (conversation != null && conversation!!.isPersonal) {
                updateStatusView(View.GONE)
            } else if (!hasContact && groupVisible || hasContact && !groupVisible) {
                updateStatusView(View.VISIBLE, true)
            }

            // Returns before the GIF and keyboard steps when the jid is null or the chat is a
            // group.
            if (conversation!!.conversationJid == null) return
            if (conversation!!.isGroup) return
        } else {
            updateStatusView(View.GONE)
        }

        // Outside search the GIF layout opens and any in-memory draft is restored.
        if (!isSearchPending) {
            bottomSheet?.openGifLayout()

            if (draftMessage != null) {
                bottomSheet?.messageInput?.setText(draftMessage)
            }
        }

        if (bottomSheet != null) {
            val sheet = bottomSheet!!
            // The keyboard is reopened if it was open before.
            if (sheet.keyboardIsOpen) {
                bottomSheet?.messageInput?.isFocusable = true
                showKeyboard(bottomSheet?.messageInput)
            }
        }
        // Voice input is disabled while in a call.
        bottomSheet?.isVoiceEnable = !VideoCallScreen.isInCall
        conversationScreen?.dateFooterView?.visibility = View.GONE
        bottomSheet?.sendVoiceLayout?.setBackgroundResource(R.drawable.send_and_mic_icon_background_white)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (conversation != null) {
            // The jid is saved under "conversationId", which onCreate reads back.
            outState.putSerializable("conversationId", conversation!!.conversationJid)
        }
    }

    override fun onStop() {
        super.onStop()
        // A draft is saved first in every case. The second save runs only when voice and search
        // are inactive and the GIF bar was not edited.
        saveDraft(conversation, bottomSheet?.messageInput?.text.toString(), false)
        if (bottomSheet != null && !bottomSheet!!.isVoiceViewVisible && !isSearchPending) {
            saveState()
            // With an edited GIF bar the text stays in memory instead, and typing is not turned
            // off.
            if (bottomSheet != null && bottomSheet!!.chatSmilesView?.bottomBar?.bottomBarState == BottomBar.State.GIF && bottomSheet!!.isGifLayoutEdited) {
                draftMessage = bottomSheet?.messageInput?.text.toString()
            } else {
                draftMessage = null
                bottomSheet?.setSendTyping(false)
                saveDraft(conversation, bottomSheet?.draftText, true)
            }
        }
        // The sheet's last text is cleared on every stop.
        bottomSheet?.setLastText("")
    }

    /**
     * For Android 4.4 and above, use the new {#link Intent#ACTION_OPEN_DOCUMENT} as first choice.
     * The old {#link Intent#ACTION_GET_CONTENT} is used as a fallback for Android 4.3 and below.
     */
    override fun openNativeFiles() {
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            Intent(Intent.ACTION_OPEN_DOCUMENT)
        else
            Intent(Intent.ACTION_GET_CONTENT)

        if (Build.VERSION.SDK_INT >= 18) {
            // Multiple selection is requested from API 18.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        intent.type = "*/*"
        // Filter to only show results that can be "opened", such as a
        // file (as opposed to a list of contacts or timezones)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        // Documents that are not stored locally are allowed.
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, false)
        startActivityForResult(intent, BaseScreenFragment.FILE_PICKER_REQUEST_CODE)
    }

    override fun onTitleClick() {
        // Ignored for server conversations, within 1000 ms of the last accepted tap, while the
        // title reads new chat, and for system conversations.
        if (conversation?.isFromServer!!) {
            return
        }
        if (SystemClock.elapsedRealtime() - lastNavigationTime < 1000) {
            return
        }
        if (titleView?.conversationTitle?.equals(getString(R.string.new_chat))!!) {
            return
        }

        lastNavigationTime = SystemClock.elapsedRealtime()
        if (conversation == null) {
            return
        }
        if (conversation != null && conversation!!.isSystemMessage) {
            return
        }
        // Groups open group info, personal chats their own info, and others contact info.
        if (conversation!!.isGroup) {
            openGroupInfo()
        } else if (conversation!!.isPersonal) {
            openPersonalChatInfo()
        } else {
            openContactInfo()
        }
    }

    fun hideVisualizer() {
        // Cancels the timer, slides the visualizer 100 dp down in 100 ms, then hides and recreates
        // it when the slide ends.
        if (countDownTimer != null) {
            countDownTimer!!.cancel()
            countDownTimer = null
        }
        conversationScreen?.visualizerBackground?.animate()
                ?.setDuration(100L)
                ?.translationY(ScreenUtils.dpToPx(100).toFloat())
                ?.setInterpolator(AccelerateDecelerateInterpolator())
                ?.setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        getChatScreen()?.visualizerBackground?.visibility = View.GONE
                        getChatScreen()?.visualizerView?.recreate()
                    }
                })
                ?.start()
        ChatScreenManager.setVisualizerClosed(true)
    }

    fun hideDateFooter() {
        // Only builds the animation: it waits 800 ms, fades over 500 ms and hides the footer at
        // the end; onTouch starts it.
        dateFooterHideAnimation = AlphaAnimation(1f, 0f)
        dateFooterHideAnimation!!.duration = 500L
        dateFooterHideAnimation!!.startOffset = 800L

        dateFooterHideAnimation!!.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(arg0: Animation) {

            }

            override fun onAnimationRepeat(arg0: Animation) {

            }

            override fun onAnimationEnd(arg0: Animation) {
                getChatScreen()?.dateFooterView?.visibility = View.GONE
            }
        })
    }

    fun isSendEnabled(): Boolean {
        return isMuted
    }

    fun isCurrentFragment(): Boolean {
        // True only when this fragment is the one tagged by the top back-stack entry and it is
        // between onResume and onPause. An empty back stack or a missing activity gives false.
        if (activity != null) {
            val fragmentManager = activity!!.supportFragmentManager
            var fragment: Fragment? = null
            if (fragmentManager != null) {
                if (fragmentManager.backStackEntryCount == 0) {
                    return false
                }
                val tag = fragmentManager.getBackStackEntryAt(fragmentManager.backStackEntryCount - 1)
                fragment = fragmentManager.findFragmentByTag(tag.name)
                return fragment === this && isCallActive
            } else {
                return false
            }
        }
        return false
    }

    override fun setTitle(title: String?) {
        // A null or empty title, or a detached fragment, hides the title text instead.
        if (title == null || title.isEmpty() || context == null) {
            titleView?.titleView?.visibility = View.GONE
            return
        }

        titleView?.setConversationTitle(title)
        titleView?.titleView?.visibility = View.VISIBLE
        isCompactTitle = CacheManager.isCompactTitleEnabled()
    }

    fun handleBackPress2() {
        // Pending background tasks are cancelled; nothing more happens if the activity is gone or
        // finishing.
        BackgroundTasks.cancelPending()
        if (activity == null) return
        if (isActivityFinishing(activity)) {
            return
        }
        if (conversation != null && conversation!!.isPersonal) {
            if (HomeActivity.getInstance() == null || HomeActivity.getInstance()!!.itemPosition != 0) HomeActivity.getInstance()?.scrollToChatScreen()
        }
        // A running recording is cancelled before leaving.
        if (BaseScreenFragment.getRecordingState() === VoiceRecordingHelper.State.RECORDING) {
            cancelRecording()
        }
        // The first back with the emoji panel open only closes the panel.
        if (!isBackPressed && bottomSheet != null && bottomSheet!!.chatSmilesView != null && bottomSheet!!.chatSmilesView!!.visibility == View.VISIBLE) {
            bottomSheet!!.backToFirstState()
            return
        }
        hideKeyboard(bottomSheet?.messageInput)
        // consumeBackPress may stop the exit when back was not already pressed.
        if (consumeBackPress() && !isBackPressed) {
            return
        }
        // On exit the sheet is emptied, the chat released and the manager's reference dropped
        // before the activity handles back.
        bottomSheet?.deleteAll()
        releaseChat()
        ChatScreenManager.setChatScreenReference(null)
        activity!!.onBackPressed()
    }

    override fun onScreenLeave() {
        // Stops voice recording, hides the recording view and resets voice input.
        stopVoiceRecording(true, false)
        hideRecordingView()
        resetVoiceInput()
    }

    fun beginVoiceRecording() {
        showRecordingLayout(false)
        setInputMode(ConversationInput.InputMode.PROCESS)
        bottomSheet?.showMenuBottomView()
        BaseScreenFragment.getRecordService().setCompletionCallback(null)
        updateRecordingState()
        // Recordings of one second or more are sent and the visualizer hidden; shorter ones only
        // reset voice input.
        if (ScreenUtils.toSeconds(BaseScreenFragment.getRecordService().getDuration(BaseScreenFragment.getRecordService().getCurrentFile()).toLong()) >= 1) {
            sendVoiceMessage()
            hideVisualizer()
        } else {
            resetVoiceInput()
            bottomSheet?.mFantasticGroup?.setCanDrag(true)
        }
        bottomSheet?.mFantasticGroup?.scaleDownMicLayout()
        ChatScreenManager.setRecordingFinished(true)
    }

    fun sendConversationPresence() {
        // Presence is subscribed only for non-group conversations with a jid, one jid per call.
        if ((conversation == null || !conversation!!.isGroup) && conversation?.conversationJid != null) {
            val list = ArrayList<String>()
            list.add(conversation!!.conversationJid!!)
            RecordService.subscribeToPresence(list)
        }
    }

    private fun updateVoiceButton(b: Boolean) {
        // With no active call and audio free, b restores the full send icon and hides the voice
        // layout, refreshing the list if it was not fully opaque. A call or busy audio dims the
        // icon to 0.4.
        if (!CallState.hasActiveCall() && !ZangiEngine.getInstance().zangiMediaRoutingService.isAudioBusy()) {
            if (b) {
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

    fun setReplyButtonVisible(visible: Boolean) {
        // No-op before the app bar exists.
        if (appBarLayout == null) return
        getExtendedBar().isShowInfoOrCopyOrReplyButton(visible, MessageAction.REPLY_BUTTON.getValue())
    }

    fun callZangiNumber(zangiNumber: String) {
        // Numbers without a contact go through the callback flow with a progress view, and a
        // failed start calls onCallBackFailed; known contacts are called directly.
        val contact = Engine.getInstance().getContactService().getContactByNumber(zangiNumber)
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
        // A pending showSearchRunnable is removed first. The search views are hidden only when
        // hasRecordPermission is true.
        showHandler.removeCallbacks(showSearchRunnable)
        isRecording = hasRecordPermission
        if (hasRecordPermission) {
            conversationScreen?.searchLayout?.visibility = View.GONE
            conversationScreen?.contactFilterListView?.visibility = View.GONE
        }
    }
    private fun hideBottomSheetKeyboard(isCallOutgoingOpen: Boolean): Boolean {
        // Only the sheet's keyboardIsOpen flag is cleared here; the keyboard view itself is not
        // touched.
        if (bottomSheet != null && bottomSheet?.keyboardIsOpen!!) {
            bottomSheet?.keyboardIsOpen = false
            return true
        }
        return true
    }

    private fun startCall(isVideoCall: Boolean) {
        // Refuses when a call is active, and shows a toast when signalling is disconnected.
        if (CallState.getActiveCallCount() > 0) {
            showToastRes(R.string.is_on_anoter_call)
        } else {
            val signalingServiceState = ZangiEngine.getInstance().getSignalingService()
            if (signalingServiceState.isConnected()) {
                // An existing calling activity is finished before a new call starts.
                if (CallingFragmentActivity.getInstance() != null) {
                    CallingFragmentActivity.getInstance().finish()
                }
                CallHelper.setVideoCall(isVideoCall)

                // The number is normalized to a single leading plus: "1234" and "+1234" both
                // become "+1234"; an empty number stays empty.
                val phoneNumber = if (TextUtils.isEmpty(conversation?.e164number)) "" else "+" + conversation!!.e164number!!.replace("+", "")

                CallHelper.makeCall(activity, phoneNumber, conversation?.displayEmail)

                // E-mail calls store an empty identity number; others store the normalized number.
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
        // Confirming posts CONVERSATION_DELETED with the jid, closes the screen, deletes the
        // conversation and runs onConversationDeleted.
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
        // The window is resized to the standard dialog width after it is shown.
        window!!.setLayout(DialogUtils.getDialogWidth(), LinearLayout.LayoutParams.WRAP_CONTENT)
        DialogUtils.styleAlertDialog(d)
    }

    override fun enableDragging() {
        // The recording UI is reset and the mic group becomes draggable again at normal scale.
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
    override fun getGifsLayout(): GifLinearLayout {
        // conversationScreen must exist.
        return conversationScreen!!.gifsLinearLayout
    }
    override fun showGifs() {
        conversationScreen?.showGifLayout()
    }

    override fun updateEditedMessage() {
        // Requires an edited message on the sheet; its new text comes from the input.
        val editedMessage = bottomSheet?.editedMessage!!
        saveEditedMessage(editedMessage, bottomSheet?.messageInput?.text.toString())
    }

    fun setPendingFlag(b: Boolean) {
        isMuted = b
    }

    override fun onVoiceRecordCancel() {
        // Playback of the recording is paused before the recording is cancelled.
        if (BaseScreenFragment.getRecordService().getPlaybackState() == RecordPlayer.PlaybackModel.PlaybackStatus.IN_PLAY) {
            BaseScreenFragment.getRecordService().pause()
        }
        cancelVoiceRecord()
    }

    override fun onVoiceRecordStop() {
        if (BaseScreenFragment.getRecordService().getPlaybackState() == RecordPlayer.PlaybackModel.PlaybackStatus.IN_PLAY) {
            BaseScreenFragment.getRecordService().pause()
        }
        // Only a locked or in-progress recording can be stopped.
        if (recordState !== InputMode.LOCK && recordState !== InputMode.PROCESS) {
            return
        }
        changeRecordState(InputMode.NONE)
        stopRecordTimer()
        getLottieAnimationView()?.visibility = View.GONE
        bottomSheet?.hideVoicePlayView()
        bottomSheet?.sendImageVoice?.setImageBitmap(ConversationDrawableCache.getMicBitmap())
        bottomSheet?.sendVoiceLayout?.alpha = 0f
        // Without an output file name, or with an empty one, nothing is sent.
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
        // clipChildren is turned off so that the lock animation can draw outside the sheet, and
        // the slide is created with 100, 0 and 100.
        bottomSheet?.setClipChildren(false)
        getLottieAnimationView()?.visibility = View.VISIBLE
        val anim =
            AnimationUtils2.createSlideAnimator(getLottieAnimationView(), 100.0f, 0.0f, 100L)
        anim.start()
    }
    fun showVisualizerBackground() {
        // The visualizer becomes visible when its slide up to translationY 0 starts.
        ChatScreenManager.setVisualizerHidden(false)
        conversationScreen?.visualizerBackground?.animate()?.setDuration(100.toLong())
            ?.translationY(0f)
            ?.setInterpolator(AccelerateDecelerateInterpolator())
            ?.setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    getConversationScreen()?.visualizerBackground?.visibility = View.VISIBLE
                }
            })?.start()
    }

    fun applyPendingConversation() {
        // One-shot: the pending id becomes the conversation id, is scrolled to and is then
        // cleared.
        if (ownerId != null) {
            setConversationId(ownerId!!)
            scrollToMessage(ownerId!!)
            ownerId = null
        }
    }
    fun requestConversationUpdate() {
        // No-op without a conversation, a jid or a chat controller.
        if (conversation == null || conversation!!.conversationJid == null || chatController == null) {
            return
        }
        chatController!!.clearConversation(conversation!!.conversationJid!!)
    }

    private fun sendTextMessage(text: String) {
        val currentConversation = conversation ?: return
        // The manager's reply message is sent with the text and then cleared along with the reply
        // view.
        chatController?.sendMessage(text, currentConversation.isGroup, ChatScreenManager.getReplyMessage())
        ChatScreenManager.setReplyMessage(null as ZangiMessage?)
        bottomSheet?.deleteReplyView()
    }

    private fun restoreReplyMessage(conversation: Conversation?) {
        // Detached fragments skip restoration; a stored reply id is resolved from storage and
        // shown.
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
        // Posted to the main looper: the group is copied to the current conversation, the title
        // members and kick layout are refreshed, and the keyboard is reopened if it was closed.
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
            if (sheet != null && !sheet.keyboardIsOpen) {
                showKeyboard(getBottomSheet()?.messageInput)
            }
        }
    }

    interface BooleanCallback {
        fun onResult(result: Boolean)
    }

    // Same values as MessageAction. setCopyButtonVisible and setInfoButtonVisible pass these ids
    // to the bar that was built with MessageAction values, so the two sets must stay equal.
    enum class ExtendedBarButton(val id: Int) {
        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4),
        REPLY_BUTTON(5)
    }

    private fun onMessageAction(message: ZangiMessage?) {
        if (conversation != null && message != null) {
            // Requires an attached context.
            val chatService = this.chatService
            if (chatService != null) {
                chatService.handleMessageAction(message, null, context!!, bottomSheet?.mReplyMessage)
            }
        }
    }

    private fun setStatusBarColor(colorRes: Int) {
        // Applies only when enabled and on API 21 or later.
        if (isStatusBarColorEnabled && Build.VERSION.SDK_INT >= 21) {
            val window = activity?.window
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
            window?.addFlags(Int.MIN_VALUE)
            if (context != null && window != null) {
                window.statusBarColor = ContextCompat.getColor(context!!, colorRes)
            }
        }
    }

    override fun onNameSelected(name: String) {
        sendMessage(3, null, "", 0, "", name, 0.0, 0.0)
    }

    override fun onSelectionClosed() {
        clearSelection()
    }

    fun attachSearchView(searchView: View) {
        // Removing and re-adding leaves the view as rootLayout's last child, drawn above the
        // others.
        this.searchView = searchView
        rootLayout!!.removeView(searchView)
        searchView.visibility = View.VISIBLE
        rootLayout!!.addView(searchView)
    }

    override fun onCloseClicked() {
        closeActionMode()
    }

    override fun onRecordLocked() {
        // Locking stops dragging and the pulse, swaps the mic for a send icon (left or right
        // variant), closes the keyboard and smileys, and disables the input; setRecordState(NONE)
        // re-enables it.
        bottomSheet?.mFantasticGroup?.setCanDrag(false)
        setRecordState(VoiceRecordPanel.InputMode.LOCK)
        stopMicAnimation()
        if (useLeftSendIcon) {
            bottomSheet?.sendImageVoice?.setImageResource(R.drawable.ic_send_left)
        } else {
            bottomSheet?.sendImageVoice?.setImageResource(R.drawable.ic_send_white)
        }
        bottomSheet?.configureRecordCancelView()
        bottomSheet?.hideKeyboardAndChatSmileView()
        bottomSheet?.messageInput?.isEnabled = false
    }

    fun updateSelectedCount(count: Int) {
        // The count is stored even before the app bar exists.
        this.selectedCount = count
        if (appBarLayout == null) {
            return
        }
        // With a selection: search view hidden, extended bar shown, strip adjusted, owner actions
        // for one message in a one-to-one chat or when the user owns the group, title hidden, grey
        // status bar.
        if (count > 0) {
            searchView?.visibility = View.GONE
            getExtendedBar().show()
            if (!hasContact) {
                val searchLayout = conversationScreen?.searchLayout
                if (searchLayout != null && searchLayout.visibility == View.VISIBLE) {
                    updateStatusView(View.GONE)
                } else {
                    updateStatusView(View.VISIBLE, true)
                }
            }
            if (getSelectedMessageCount() == 1 && conversation?.zangiGroup == null) {
                setOwnerActionsVisible(true)
            } else if (getSelectedMessageCount() == 1 && conversation?.zangiGroup?.actualMembers?.contains(ChatMember(getIdentityUsername(), MemberRole.OWNER)) == true) {
                setOwnerActionsVisible(true)
            } else {
                setOwnerActionsVisible(false)
            }
            val title = titleView
            if (title != null && title.visibility == View.VISIBLE) {
                val animation = AnimationUtils.loadAnimation(context ?: MainApplication.getMainContext(), R.anim.alpha_swipe)
                getExtendedBar().startAnimation(animation)
            }
            // API 21 and lower hide the title through Dimens.hideView.
            if (Build.VERSION.SDK_INT <= 21) {
                titleView?.let { Dimens.hideView(it) }
            } else {
                titleView?.visibility = View.GONE
            }
            setStatusBarColor(R.color.status_bar_gray_color)
        } else {
            // Without a selection the strip returns for unknown non-personal contacts, the bar
            // hides, and the title and any pending search view come back.
            if (!hasContact && !isSearchPending) {
                val conversation = this.conversation
                if (conversation == null || !conversation.isPersonal) {
                    updateStatusView(View.VISIBLE)
                }
            }
            getExtendedBar().hide()
            titleView?.visibility = View.VISIBLE
            val view = searchView
            if (view != null && view.visibility == View.GONE && isSearchPending) {
                searchView?.visibility = View.VISIBLE
            }
            setStatusBarColor(R.color.status_bar_color)
        }
        // The bar's counter is updated in both cases.
        getExtendedBar().setCount(selectedCount.toString())
    }

    private fun removeMessageProgress(message: ZangiMessage) {
        // Removing the progress entry and refreshing the row run on the main executor.
        MainApplication.getMainExecutor().submit(Runnable {
            getChatAdapter()?.progressMap?.remove(message.msgId)
            refreshMessage(message)
        })
    }

    override fun onGroupChanged() {
        // Only groups reload their members.
        val conversation = this.conversation
        if (conversation != null && conversation.isGroup) {
            loadGroupMembers()
        }
    }

    fun openContactInfo(message: ZangiMessage) {
        // Ignore repeated taps within one second
        if (SystemClock.elapsedRealtime() - lastNavigationTime < 1000) {
            return
        }
        // The new-chat title blocks navigation.
        val conversationTitle: CharSequence = titleView?.conversationTitle ?: ""
        val newChatTitle = context?.resources?.getString(R.string.new_chat) ?: ""
        if (conversationTitle == newChatTitle) {
            return
        }
        lastNavigationTime = SystemClock.elapsedRealtime()
        val conversation = this.conversation
        if (conversation != null && !conversation.isSystemMessage) {
            prepareForNavigation()
            // The sender is looked up by number and e-mail. Without a contact, the matching recent
            // entry is used, or a new one is built from the sender.
            val contact = ContactFactory.ContactFinder.findContact(message.from, message.email)
            val identifire = contact?.identifire
            val intent = Intent(MainApplication.getMainContext(), BaseFragmentActivitySingle::class.java)
            if (identifire != null) {
                intent.putExtra("com.upcosystems.upco.selectedcontactextid", identifire)
            }
            ContactsManagerHelper.setSelectedContactId(contact?.identifire)
            ContactsManagerHelper.setSelectedContact(contact)
            ContactsManagerHelper.setSelectedRecent(null as RecentItem?)
            if (contact == null) {
                // A message without a sender opens nothing.
                if (StringUtils.isNullOrEmpty(message.from)) {
                    return
                }
                var recent: RecentItem? = null
                for (item in getRecentService().getRecents(false)) {
                    if (item.number == message.from) {
                        item.email = message.email
                        recent = item
                        break
                    }
                }
                if (recent == null) {
                    recent = RecentItem()
                    recent.displayNumber = PhoneUtils.toNumber(message.from)
                    recent.email = message.email
                    recent.date = System.currentTimeMillis()
                }
                ContactsManagerHelper.setSelectedRecent(recent)
            }
            if (isKeyboardShown()) {
                hideKeyboard(view)
            }
            AbstractZangiActivity.startContactInfoACtivity(activity, false)
        }
    }

    fun setAddContactMenuVisible(visible: Boolean) {
        // Ignored for server, personal and new conversations.
        val context = context ?: MainApplication.getMainContext()
        if (conversation?.isFromServer!!) {
            return
        }
        if (conversation?.isPersonal == true) {
            return
        }
        if (conversation?.isNew == true) {
            return
        }
        if (visible) {
            // The item is added only if it is missing, so repeated calls do not duplicate it.
            // MenuItemId shares its ordinals with MenuId, so this is the same id that
            // onPrepareOptionsMenu uses.
            if (optionsMenu?.findItem(MenuItemId.ADD_CONTACT_MENU_ID.ordinal) == null) {
                optionsMenu?.add(0, MenuItemId.ADD_CONTACT_MENU_ID.ordinal, 0, context.getString(R.string.add_to_contacts))
                    ?.setIcon(R.drawable.invite_btn)
                    ?.setShowAsAction(0)
            }
        } else {
            if (optionsMenu?.findItem(MenuItemId.ADD_CONTACT_MENU_ID.ordinal) != null) {
                optionsMenu?.removeItem(MenuItemId.ADD_CONTACT_MENU_ID.ordinal)
            }
        }
    }

    private fun updateStatusView(visibility: Int, hasTopLine: Boolean = false) {
        // Detached fragments are skipped.
        if (!isAdded) {
            return
        }
        // A full-width 3 dp divider. Its top margin is baseMargin when the strip is hidden, and
        // baseMargin plus extraTopMargin when it is shown.
        val params = RelativeLayout.LayoutParams(-1, Dimens.dpToPx(3))
        if (hasContact) {
            params.topMargin = baseMargin
            requireStatusView().visibility = View.GONE
            requireStatusView().setHasTopLine(false)
        }
        // When no strip exists yet for a known contact outside group mode, none is created.
        if (statusView == null && hasContact && !groupVisible) {
            params.topMargin = baseMargin
        } else if (visibility == View.GONE) {
            params.topMargin = baseMargin
            requireStatusView().visibility = visibility
            requireStatusView().setHasTopLine(false)
        } else {
            params.topMargin = baseMargin + extraTopMargin
            requireStatusView().visibility = visibility
            requireStatusView().setHasTopLine(hasTopLine)
            val conversation = this.conversation
            // A visible strip gets the group type for groups in group mode, the e-mail text for
            // e-mail chats and the phone text for the rest.
            if (conversation != null && conversation.isGroup && groupVisible) {
                if (requireStatusView().status != InChatContactAndGroupStatusView.StatusType.GROUP) {
                    requireStatusView().status = InChatContactAndGroupStatusView.StatusType.GROUP
                }
            } else if (this.conversation!!.displayEmail != null && this.conversation!!.displayEmail!!.isNotEmpty()) {
                requireStatusView().status = InChatContactAndGroupStatusView.StatusType.SINGLE
                requireStatusView().setPhoneOrEmailText(getString(R.string.this_email_is_not_in_your_contacts))
            } else {
                requireStatusView().status = InChatContactAndGroupStatusView.StatusType.SINGLE
                requireStatusView().setPhoneOrEmailText(getString(R.string.this_number_is_not_in_your_contacts))
            }
        }
        topLineView?.layoutParams = params
    }

    private fun sendFiles(list: List<ImageVideoTransferModel>) {
        // Each model takes the current reply id before it is stored and sent.
        for (model in list) {
            model.replyId = bottomSheet?.mReplyMessage?.msgId
            model.createMessageToDBAndSendFile()
            bottomSheet?.deleteReplyView()
        }
    }

    fun setCopyButtonVisible(visible: Boolean) {
        if (appBarLayout == null) {
            return
        }
        getExtendedBar().isShowInfoOrCopyOrReplyButton(visible, ExtendedBarButton.COPY_BUTTON.id)
    }

    fun setInfoButtonVisible(visible: Boolean) {
        if (appBarLayout == null) {
            return
        }
        getExtendedBar().isShowInfoOrCopyOrReplyButton(visible, ExtendedBarButton.INFO_BUTTON.id)
    }

    override fun onRecordStopped() {
        // Acts only when voice is enabled, no recording mode is active, no call session exists and
        // the speaker is off. Missing microphone permission only unlocks the drag.
        if (isVoiceEnabled && recordState == VoiceRecordPanel.InputMode.NONE && !AVSession.hasActiveSessions()) {
            val mediaRoutingService = ZangiEngine.getInstance().zangiMediaRoutingService
            if (!mediaRoutingService.isSpeakerOn) {
                if (!PermissionUtils.checkPermission(Engine.getInstance().mainActivity, 1012, false, null)) {
                    bottomSheet?.mFantasticGroup?.setCanDrag(true)
                    return
                }
                if (bottomSheet != null && bottomSheet!!.mFantasticGroup?.canDrag() == true) {
                    updateSendVoiceButton(true, false)
                }
                bottomSheet!!.mFantasticGroup?.scaleDownMicLayout()
                stopMicAnimation()
                // The recorder stops on the thread pool and the file is sent with its duration in
                // seconds, while the UI is reset on this thread at once.
                AsyncTask.THREAD_POOL_EXECUTOR.execute {
                    getMediaManager().stopRecord(null)
                    resetInputState()
                    if (getMediaManager().outPutFileName != null) {
                        val duration = ScreenUtils.durationToSeconds(getMediaManager().getDuration(getMediaManager().outPutFileName).toLong())
                        sendVoiceMessage(getMediaManager().outPutFileName, duration, null)
                    }
                }
                getLottieAnimationView()?.visibility = View.GONE
                hideVisualizer()
                bottomSheet?.showMenuBottomView()
                if (isPaused) {
                    conversationScreen?.scrollButton?.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun resolveConversationId(id: String?): String? {
        // Empty or null ids give null. A missing conversation is loaded first; groups keep the id
        // as it is, while other ids are formatted as phone numbers in the default region and phone
        // mode is turned on.
        if (id != null && id.isNotEmpty()) {
            if (this.conversation == null) {
                val conversation = getMessagingService().getConversation(id)
                this.conversation = conversation
                if (conversation != null) {
                    onConversationLoaded(conversation)
                }
            }
            val conversation = this.conversation
            if (conversation != null && conversation.isGroup) {
                return id
            }
            val formatted = PhoneUtils.formatNumber(id, PhoneUtils.getDefaultRegion(), false)
            isPhoneNumberConversation = true
            setPhoneNumberMode(true)
            return formatted
        }
        return null
    }

    private fun updateMenuItem(isShowMenu: Boolean) {

        if (menuItem != null) {

            // Hidden during search and for group or personal chats; otherwise it follows
            // isShowMenu.
            if (isSearchPending || (conversation != null && conversation!!.isGroup) || (conversation != null && conversation!!.isPersonal)) {

                menuItem!!.isVisible = false
            } else {
                menuItem!!.isVisible = isShowMenu
            }
        }
    }

    override fun onHideKeyboard(view: View) {
        hideSoftInput(view)
    }

    override fun filterContacts(s: String) {
        // Filtering runs only with a controller, and hides the contact list first.
        if (searchController != null) {
            conversationScreen?.contactFilterListView?.visibility = View.GONE
            searchController?.filter(s, true, messageType)
        }
    }

    override fun playVoiceMessage(audioWaveView: AudioWaveView) {
        try {
            // The play or pause icon is set from the current state before playVoice toggles
            // playback for this screen's key; IO failures are printed.
            val voiceFile = File(getRecordService().getRecordFilePath())
            if (getRecordService().isPlaying()) {
                bottomSheet?.setPlayVoiceFile(null)
                bottomSheet?.setPauseVoiceFile(BitmapDrawable(getResources(), ConversationDrawableCache.instance.pauseVoiceBitmap))
            } else {
                bottomSheet?.setPlayVoiceFile(BitmapDrawable(getResources(), ConversationDrawableCache.instance.playVoiceBitmap))
                bottomSheet?.setPauseVoiceFile(null)
            }

            getRecordService().playVoice(voiceFile.absolutePath, audioKey, audioWaveView)
            bottomSheet?.invalidate()
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    private fun showNotZangiDialog(to: String, msg: String, switchTo: String) {
        // Three choices: send as a paid SMS, invite the number, or cancel.
        DialogUtils.showThreeButtonDialog(activity, R.string.titel_not_zangi_number, R.string.send_GSM_message, R.string.send, R.string.invite_btn, R.string.cancel, DialogInterface.OnClickListener { dialog, i -> sendGsmSms(to, msg, switchTo) },
                DialogInterface.OnClickListener { dialog, i -> InviteManager.sendInviteForContact(to, null, true, this@SmsConversationScreen, null) }, DialogInterface.OnClickListener { _, _ -> }, true)
    }

    fun updateFantasticGroup(state: Boolean) {
        // Resets the lock animation to frame 0 and sets the drag flag; clipChildren is restored
        // 200 ms later.
        lottieAnimationView?.visibility = View.GONE
        lottieAnimationView?.cancelAnimation()
        lottieAnimationView?.setFrame(0)
        bottomSheet?.mFantasticGroup?.setCanDrag(state)
        Handler().postDelayed({ getRootFrameLayout()?.clipChildren = true }, 200)

    }

    private fun updateDateFooter(`is`: Boolean) {
        // Shown only when there is a date, it is requested, and no visible item already shows that
        // date; otherwise it is hidden at once.
        if (currentDateText.length > 0 && `is` && !isDateShownOnVisibleItems()) {
            conversationScreen!!.dateFooterView!!.visibility = View.VISIBLE
            conversationScreen!!.dateFooterView!!.animate().alpha(1f)
        } else {
            conversationScreen!!.dateFooterView!!.visibility = View.GONE
            conversationScreen!!.dateFooterView!!.animate().alpha(0f).duration = 0
        }
    }

    override fun notifyTyping(is_show_type: Boolean) {
        // The group flag is sent as 1 or 0.
        val isGroup = if (conversation != null && conversation!!.isGroup) 1 else 0
        val xmpp = chatService
        xmpp?.sendTypingState(is_show_type, conversation?.conversationJid, isGroup)
    }

    fun updateMessage(msg: ZangiMessage?) {
        // A one-to-one conversation without an e-mail adopts the e-mail of an incoming message
        // before the row is updated; null messages are only logged.
        if (msg != null) {
            if (conversation != null) {
                if (!conversation!!.isGroup) {
                    if (TextUtils.isEmpty(conversation!!.displayEmail) && !TextUtils.isEmpty(msg.email) && msg.isIncoming) {
                        conversation!!.displayEmail = msg.email
                        getConversationService().isConversationCached(conversation)
                    }
                }
            }
            messageAdapter?.updateMessage(msg)
        } else {
            Logger.error(logTag6, "!!!!!Update Message is null")
        }
    }

    override fun showDatePicker() {
        // DATE is set first so that dateSetListener searches by date; the dialog opens on today.
        messageType = MessageFilterType.DATE
        val calendar = Calendar.getInstance()
        val datePickerDialog = DatePickerDialog(
            context!!, R.style.DatePickerDialogStyle, dateSetListener,
            calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)
        )

        // The positive button is relabelled and uses the dialog itself as its listener.
        datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, resources.getString(R.string.jump_to_date), datePickerDialog)

        datePickerDialog.setOnShowListener(dialogShowListener)

        datePickerDialog.setOnCancelListener(dialogCancelListener)
        datePickerDialog.show()
    }

    private fun showEditMessage(conversation: Conversation?) {
        if (!isAdded) {
            return
        }

        // A stored edit id is resolved by row id. If the message is found, search closes, the
        // keyboard opens and editing starts.
        if (conversation?.editMessageId != null) {
            val msg = getConversationService().getMessageByRowId((conversation.editMessageId)!!)
            if (msg != null) {
                handleBackPress()
                showKeyboardFor(bottomSheet?.getMessageInput())
                messageAdapter?.startEditing(msg)
            }
        }
    }

    fun refreshMessageRow(message: ZangiMessage) {
        messageAdapter?.notifyMessageChanged(message)
    }

    override fun setSearchMode(enabled: Boolean) {
        titleView?.setChangeWithAnimation(enabled)
    }

    fun removeViewFromLayout(view: View?) {
        view?.visibility = View.GONE
        rootLayout!!.removeView(view)
    }

    fun applySmileInfo(message: ZangiMessage) {
        // Emoji parsing decides hasSmile, and hasLink and both widths are set to -1. Info is
        // created and stored when missing, otherwise updated, and the message is queued in both
        // cases.
        val infoBuilder = StringBuilder()
        val SmileInfo = SmileGetterItem.parseEmojisResult(message.msg, infoBuilder)
        val getter = SmileGetterItem(resources, false)
        AnimationUtils2.replaceWithSpanned(infoBuilder, Html.fromHtml(infoBuilder.toString(), getter, null))
        if (message.zangiMessageInfo == null) {
            val info = ZangiMessageInfo()
            if (SmileInfo) {
                info.hasSmile = 1
            } else {
                info.hasSmile = 0
            }

            info.hasLink = -1

            info.width = -1f
            info.lWidth = -1f
            info.msgId = message.msgId
            getConversationService().updateMessageInfo(info)
            message.zangiMessageInfo = info
            getConversationService().scheduleMessage(message)
        } else {

            if (SmileInfo) {
                message.zangiMessageInfo?.hasSmile = 1
            } else {
                message.zangiMessageInfo?.hasSmile = 0
            }

            message.zangiMessageInfo?.hasLink = -1
            message.zangiMessageInfo?.width = -1f
            message.zangiMessageInfo?.lWidth = -1f
            getConversationService().saveMessageInfo(message.zangiMessageInfo)
        }
        getConversationService().queueMessage(message)
    }

    private fun buildSmileFlags(body: String): Map<String, Int> {
        // Returns hasSmile as 1 or 0 and hasLink as -1.
        val result = mutableMapOf<String, Int>()
        val b = StringBuilder()

        val hasSmile = if (SmileGetterItem.parseEmojisResult(body, b)) 1 else 0
        result["hasSmile"] = hasSmile
        result["hasLink"] = -1

        return result
    }

    fun updateMessageRow(msg: ZangiMessage?) {
        if (msg != null) {

            messageAdapter?.updateMessageView(msg)
        } else {
            Logger.error(logTag6, "!!!!!Update Message is null")
        }
    }

    override fun showStorageFullDialog() {
        // Posted to the main looper; the second button opens storage settings.
        Handler(Looper.getMainLooper()).post {
            DialogUtils.showTwoButtonDialog(context, R.string.titel_zangi,
                R.string.full_memory_text, R.string.close, R.string.storage_settings_text, null,
                DialogInterface.OnClickListener { dialog, which -> startActivityForResult(Intent("android.settings.INTERNAL_STORAGE_SETTINGS"), 0) },
                true)
        }
    }

    override fun updateKickButton() {
        // Owners of the group see no kick layout and everyone else does; a missing group or member
        // list leaves it unchanged.
        if (conversation == null || conversation!!.zangiGroup == null) return
        if (conversation!!.zangiGroup.actualMembers == null) return
        if (conversation!!.zangiGroup.actualMembers.contains(ChatMember(identityUsername, MemberRole.OWNER))) {
            conversationScreen?.isVisibleKickBottomLayout(false)
        } else {
            conversationScreen?.isVisibleKickBottomLayout(true)
        }
    }

    private fun sendToNumber(number: String) {
        InviteManager.sendInviteForContact(number, null, false, this, null)
    }

    override fun resendMessage(msgId: String) {
        // The message is looked up by id and processed by MessageUpdateTask on the executor.
        MessageUpdateTask(this@SmsConversationScreen).executeOnExecutor(MainApplication.getExecutor(), chatService?.findMessage(msgId))
    }

    private fun sendGsmSms(to: String, message: String, switchTo: String) {
        object : AsyncTask<String, String, ServiceResult<String>>() {
            /**
             * Runs the HTTP send on the executor.
             */
            protected override fun doInBackground(vararg params: String): ServiceResult<String> {
                val bool = false
                return ZangiHTTPServices.getInstance().sendSms(to, message, bool)

            }

            protected override fun onPreExecute() {
                super.onPreExecute()
            }

            protected override fun onPostExecute(result: ServiceResult<String>?) {
                super.onPostExecute(result)

                // No result or a non-OK body shows an error, and OK broadcasts delivery. A null
                // body with the message "Not enough credit" shows the credit alert.
                if (result == null) {
                    showToastRes(R.string.error_message)
                } else if (result.body != null) {
                    if (result.body == "OK") {
                        val activity = getActivity()
                        activity?.sendBroadcast(Intent("com.upcosystems.upco.XMPP_MESSAGE_IS_DELIVERED"))
                    } else {
                        showToastRes(R.string.error_message)
                    }
                } else {
                    if (result.message == "Not enough credit")
                        showAlert(R.string.not_enough_credit, R.string.titel_zangi)
                    else
                        showToastRes(R.string.error_message)
                }

            }

        }.executeOnExecutor(MainApplication.getExecutor())

    }

    override fun refreshMessageStatus(message: ZangiMessage) {

        // The width and text caches for the message are dropped so that the row is measured again.
        Handler(Looper.getMainLooper()).post {
            messageAdapter?.getWidthCache()?.remove(message.msgId)
            messageAdapter?.getTextCache()?.remove(message.msgId)
            messageAdapter?.updateMessage(message)
            messageAdapter?.notifyDataSetChanged()
        }
    }

    enum class MessageMenuButton(val value: Int) {
        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4),
        REPLY_BUTTON(5)
    }

    private fun showNumberChooser(phone: String, first_name: String) {
        // Choices come from the contact's numbers, or the given phone alone when no contact
        // matches.
        val test = ContactSyncManager.instance.findContactByNumber(phone)
        var mItems = ArrayList<String>()

        if (test == null) {
            mItems.add(phone)
        } else {
            for (number in test.contactNumbers) {
                mItems.add(number.number!!)
            }
        }

        // No numbers: nothing happens. One number: it is saved directly.
        if (mItems.isEmpty()) return

        if (mItems.size == 1) {
            if (saveNumber(mItems[0], first_name, test)) {
                removeContactsFragment()
            }
            return
        }

        // New conversations list all numbers; existing ones list only the ZANGI_CONTACTS set.
        var adapter = AledtDialogAdapter(activity, test, if (conversation?.isNew == true)
            AledtDialogAdapter.ListType.ALL
        else
            AledtDialogAdapter.ListType.ZANGI_CONTACTS)

        val df = DialogUtils.createAlertDialogBuilder(activity)
        df.setTitle(R.string.choose_number)
        // The tapped row is read from the adapter, which may list only the Zangi numbers.
        df.setAdapter(adapter, DialogInterface.OnClickListener { dialog, which ->
            if (saveNumber(adapter.getItem(which)!!.number!!, first_name, test)) {
                removeContactsFragment()
                refreshConversation()
            }
        })

        val dialog = df.create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
        dialog.window!!.setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
        DialogUtils.applyDialogStyle(dialog)
    }

    private fun isNumberAvailable(correspondent: String?): Boolean {
        // A correspondent longer than one character that matches a contact gets call options and
        // false; null, short or unknown ones give true.
        if (correspondent != null && correspondent.length > 1) {
            val contact = ZangiEngine.getInstance().getContactService().findContact(correspondent)
            if (contact != null) {
                CallActions.showCallOptions(activity, correspondent, null)
                return false
            }
        }
        return true
    }

    override fun getMediaBrowserRange(l2: Long?, l3: Long?): MediaBrowserRange {
        // Casts to non-null Long, so a null argument throws.
        return getMediaBrowserRange(l2 as Long, l3 as Long)
    }

    override fun handleTouchView(view: View?) {
        handleViewFocus(view)
    }

    override fun startRecordingWave(audioWaveView: AudioWaveView) {
        // Seeks this screen's recording to the wave's current progress.
        BaseScreenFragment.getRecordService().seekAudio(BaseScreenFragment.getRecordService().getCurrentPlayingId(), audioKey, audioWaveView, audioWaveView.progress.toInt())
    }

    override fun refreshMessageForJid(message: ZangiMessage?, jid: String?) {
        if (conversation?.conversationJid == jid) {
            updateMessage(message)
        }
    }

    override fun onMessageRemoved(message: ZangiMessage) {
        val handler = Handler(Looper.getMainLooper())
        // Posted to the main looper and skipped when detached. Any reply view is removed along
        // with the reply message before the message leaves the list.
        handler.post {
            if (activity == null) {
                return@post
            }
            if (bottomSheet?.mReplyView != null) {
                bottomSheet?.deleteReplyView()
                bottomSheet?.mReplyMessage = null
                ChatScreenManager.instance.setReplyMessage(null)
            }

            clearPendingMessages()
            messageAdapter?.removeMessage(message)
        }
    }

    private fun setEmptyConvInfo(isBlocked: Boolean) {
        // Blocked conversations show the personal empty info, and others the normal one.
        if (isBlocked) {
            conversationScreen?.emptyPersonalConvInfoContainer?.visibility = View.VISIBLE
        } else {
            conversationScreen?.emptyConvInfo?.visibility = View.VISIBLE
        }
    }

    // Difference between the real display height and the usable one
    private fun getKeyboardHeight(dz: WindowManager): Int {

        var dm: DisplayMetrics? = null
        val prefsHeight: Int
        if (android.os.Build.VERSION.SDK_INT > 17) {
            dm = DisplayMetrics()
            val display = dz.getDefaultDisplay()
            display.getRealMetrics(dm)
            val JB_MR1_SCREEN_HEIGHT = dm!!.heightPixels

            val dmx = DisplayMetrics()
            display.getMetrics(dmx)
            val SIMPLE_SCREEN_HEIGHT = dmx.heightPixels

            // For example, real height 2340 and usable height 2220 give 120; API 17 and lower give
            // 0.
            prefsHeight = JB_MR1_SCREEN_HEIGHT - SIMPLE_SCREEN_HEIGHT
        } else {
            prefsHeight = 0
        }
        return prefsHeight
    }

    private fun setLastMessageId(u01: Long) {
        // Also passed to the adapter; -1 clears it.
        lastMessageId = u01
        messageAdapter?.setLastMessageId(u01)
    }

    private fun restoreIncompleteText(conv: Conversation?): String {
        // Returns an empty string when detached or without a jid.
        if (!isAdded) return ""

        if (conv == null || TextUtils.isEmpty(conv.conversationJid)) return ""
        val incompleteText: String
        // Text waiting in the manager wins: it is stored on the conversation and consumed.
        // Otherwise the conversation's own text is used, or an empty string if it is null.
        if (!TextUtils.isEmpty(ChatScreenManager.instance.getPendingText())) {
            incompleteText = ChatScreenManager.instance.getPendingText()!!
            conv.incompleteText = incompleteText
            ChatScreenManager.instance.setPendingText(null)
        } else {
            incompleteText = if (conv.incompleteText == null) "" else conv.incompleteText
        }
        val spannableString = SpannableStringBuilder()
        val iText = SmileGetterItem.parseEmojisResult(incompleteText, spannableString, resources)
        // Plain text is inserted with the cursor at its end, and text with emojis is set as spans.
        if (!iText) {
            if (incompleteText !== "") {
                bottomSheet?.setUnsendedText(incompleteText)
            } else {
                bottomSheet?.setText("")
            }
            bottomSheet?.messageInput?.setSelection(incompleteText.length)
        } else {
            UiHelper.setTextToView(bottomSheet?.messageInput, spannableString, null, TextView.BufferType.SPANNABLE)
            try {
                bottomSheet?.messageInput?.setSelection(bottomSheet?.messageInput?.text?.length ?: 0)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return incompleteText
    }

    private fun initConversation(conv: Conversation?) {
        // null creates a new, non-group conversation.
        if (conv == null) {
            conversation = Conversation()
            conversation!!.isNew = true
            conversation!!.isGroup = false
        } else {
            conversation = conv
        }
    }

    private fun onInputFocusLost(text: String?, first_name: String?) {
        // Empty text does nothing. Otherwise the contacts fragment is removed through the main
        // handler, the number is saved and the conversation refreshed.
        if (text == null || text.length <= 0) return
        Logger.info(logTag6, "!!!!!Input focus lost" + text.toString())

        if (text.isEmpty()) {
            return
        }
        MainApplication.getMainHandler().post(Runnable { removeContactsFragment() })
        saveNumber(text, first_name, null)
        refreshConversation()
    }

    override fun onMessageUpdated(message: ZangiMessage) {
        val handler = Handler(Looper.getMainLooper())
        handler.post { refreshMessage(message) }
    }

    // Swiping the conversation to the right closes it
    fun onTouch(view: View?, event: MotionEvent?): Boolean {

        // Any touch start closes the panels and clears the selection.
        if (event != null && event.action == MotionEvent.ACTION_DOWN) {
            togglePanels(false)
            clearSelection()
        }

        // Swipes are ignored during video calls and while isRecording2 is set.
        if (!VideoCallScreen.isActive && !isRecording2) {
            when (event?.action) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                    fromSpannable = event!!.rawX
                    touchStartY = event.rawY
                    if (!isHiddenDateFooter) {
                        hideKeyboard(true)
                    } else {
                        hideKeyboard(false)
                    }
                }
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_HOVER_MOVE -> {
                    val x = event!!.rawX - fromSpannable
                    val y = event.rawY - touchStartY

                    if (!isHiddenDateFooter) {
                        hideKeyboard(true)
                    } else {
                        hideKeyboard(false)
                    }
                    // During a drag, vertical movement larger than the horizontal movement or
                    // beyond 30 dp cancels the drag and animates back; otherwise the screen
                    // follows the finger.
                    if (isMenuVisible) {
                        if (y > x || y > paddingEnd || y < -paddingEnd) {
                            isMenuVisible = false
                            fromSpannable = conversationScreen!!.width.toFloat()

                            conversationScreen?.animate()?.translationXBy(-conversationScreen!!.x)
                                    ?.setDuration(200)?.start()
                            return false
                        } else {
                            conversationScreen!!.x = event.rawX - fromSpannable
                        }
                    } else {
                        // A drag starts once the finger moves more than 20 dp to the right, with
                        // the start point reset there.
                        if (x > paddingStart) {
                            fromSpannable = event.rawX
                            touchStartY = event.rawY
                            isMenuVisible = true
                        }
                    }

                    // The screen never moves left of 0.
                    if (conversationScreen!!.x < 0) {
                        conversationScreen!!.x = 0f
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_UP -> {

                    // On release the date footer fades out, unless it is hidden.
                    if (!currentDateText.isEmpty()) {
                        if (isHiddenDateFooter){
                            hideKeyboard(false)
                        }else{
                            if (dateFooterHideAnimation == null) {
                                hideDateFooter()
                            }
                            conversationScreen?.dateFooterView!!.startAnimation(dateFooterHideAnimation!!)
                        }
                    } else {
                        hideKeyboard(false)
                    }

                    // Without a drag, the start points are reset.
                    if (!isMenuVisible) {
                        fromSpannable = 0.0f
                        touchStartY = 0.0f
                        return false
                    }
                    isMenuVisible = false
                    // Release closes the chat when the moved distance is at least a quarter of
                    // width minus start. Width 1080 and start 100 give 245, so a 300 px move
                    // closes and a 200 px move snaps back.
                    if (conversationScreen!!.x < (conversationScreen!!.width - fromSpannable) / 4) {
                        conversationScreen?.animate()?.translationXBy(-conversationScreen!!.x)
                                ?.setDuration(200)?.start()
                    } else {

                        // Both the animator and the animation end callbacks set the flags and
                        // close the conversation.
                        conversationScreen?.animate()?.setListener(object : Animator.AnimatorListener, Animation.AnimationListener {
                            override fun onAnimationStart(animation: Animator?) {

                            }
                            override fun onAnimationRepeat(animator: Animator) {

                            }
                            override fun onAnimationEnd(animator: Animator) {
                                setFlags(this@SmsConversationScreen, true)
                                closeConversation()
                            }
                            override fun onAnimationCancel(animator: Animator) {

                            }
                            override fun onAnimationStart(animation: Animation?) {

                            }
                            override fun onAnimationEnd(animation: Animation?) {
                                setFlags(this@SmsConversationScreen, true)
                                closeConversation()
                            }
                            override fun onAnimationRepeat(animation: Animation?) {

                            }
                        })?.translationXBy(conversationScreen!!.width.toFloat())
                                ?.setDuration(200)?.start()
                    }
                    fromSpannable = 0.0f
                    touchStartY = 0.0f
                }
            }
        }
        return false
    }

    private fun showMessages(messages: List<ZangiMessage>?, showDivider: Boolean) {
        // null is ignored. A non-empty list hides the empty info even when detached, and the
        // adapter is updated only when attached.
        if (messages == null) {
            return
        }
        if (!messages.isEmpty()) hideEmptyConvInfo()
        if (!isAdded) {
            return
        }
        messageAdapter?.addMessages(messages, showDivider)
    }

    private fun showMessageActions(actions: List<Int>?, cell: Any?, opponent: Contact?, zangiNumber: ContactNumber?) {
        // No sheet opens for null actions, an active record mode, a sheet already showing or a
        // null cell.
        if (actions == null) {
            return
        }

        if (recordState != InputPanel.InputMode.NONE) {
            return
        }
        if (actionSheetShown) {
            return
        }

        if (cell == null) return
        val isZangiMessageCell = cell is ZangiMessage
        val isMediaCell = !isZangiMessageCell && cell is ZangiMessageContainer

        // Messages with a status at or below pending get no actions.
        if (isZangiMessageCell && (cell as ZangiMessage).status <= MessageStatus.pending) return
        var isOwner = false
        val list = ArrayList<BottomSheetAdapter.Item>()

        // isOwner is true for one-to-one chats or owned groups when the tab position is 1, and
        // then edit and reply are not offered.
        if (getTabPosition() == 1 && conversation?.zangiGroup == null) {
            isOwner = true
        } else if (getTabPosition() == 1) {
            val zangiGroup = conversation?.zangiGroup
            val actualMembers = zangiGroup?.actualMembers
            if (actualMembers != null && actualMembers.contains(ChatMember(getIdentityUsername(), MemberRole.OWNER))) {
                isOwner = true
            }
        }
        // shownActions collects only the actions that added a row, keeping it parallel to list, so
        // that a click position maps back to its action.
        val shownActions = ArrayList<Int>()
        for (value in actions) {
            val sizeBefore = list.size
            when (value) {
                R.string.add_contact -> list.add(BottomSheetAdapter.Item(R.drawable.ic_action_contact, value!!))
                R.string.call_back_from_message -> {
                    if (AppConstants.callBackEnabled) {
                        list.add(BottomSheetAdapter.Item(R.drawable.ic_action_callback, value!!))
                    }
                }

                R.string.call_from_message -> list.add(BottomSheetAdapter.Item(R.drawable.ic_action_call, value!!))

                R.string.call_out -> if (!UserInfoHelper.isOutCallRestricted()) {
                    list.add(BottomSheetAdapter.Item(R.drawable.ic_action_out_call, value!!))
                }
                R.string.copy_title_message -> list.add(BottomSheetAdapter.Item(R.drawable.ic_action_copy, value!!))
                R.string.delete, R.string.delete_gif -> list.add(BottomSheetAdapter.Item(R.drawable.ic_action_delete, value))
                R.string.edit -> if (!isOwner) {
                    list.add(BottomSheetAdapter.Item(R.drawable.ic_action_edit, value!!))
                }
                R.string.forward_title -> list.add(BottomSheetAdapter.Item(R.drawable.ic_action_forward, value!!))
                R.string.invite -> list.add(BottomSheetAdapter.Item(R.drawable.ic_action_invite, value!!))
                R.string.message_from_message -> list.add(BottomSheetAdapter.Item(R.drawable.ic_action_chat, value))
                R.string.msg_status_info -> list.add(BottomSheetAdapter.Item(R.drawable.ic_action_info, value!!))
                R.string.reply -> if (!isOwner) {
                    list.add(BottomSheetAdapter.Item(R.drawable.ic_action_reply, value!!))
                }
                R.string.save_gif -> list.add(BottomSheetAdapter.Item(R.drawable.ic_action_save, value!!))
                R.string.save_to_gallery -> list.add(BottomSheetAdapter.Item(R.drawable.ic_save_to_gallery, value!!))
                R.string.send_gif -> list.add(BottomSheetAdapter.Item(R.drawable.ic_action_send, value!!))
                R.string.share_media -> list.add(BottomSheetAdapter.Item(R.drawable.ic_share, value!!))
                R.string.video_call -> list.add(BottomSheetAdapter.Item(R.drawable.ic_action_video, value!!))
            }
            if (list.size > sizeBefore) {
                shownActions.add(value)
            }
        }
        // Extra item past the action list: copies the message id
        if (AppConstants.showMessageIds && isZangiMessageCell) {
            list.add(BottomSheetAdapter.Item(R.drawable.ic_action_invite, (cell as ZangiMessage).msgId))
        }
        if (activity == null) {
            return
        }
        val adapter = BottomSheetAdapter(activity, list)
        val actionSheet = ContactTypeBottomSheet()
        actionSheet.setAdapter(adapter)
        val isContainerFlag = isMediaCell
        actionSheet.setListener(object : BottomSheetItemListener {
            override fun onItemClicked(position: Int) {
                // The clicked position indexes the shown actions. Any position at or past their
                // count is treated as the extra message-id row.
                if (position >= shownActions.size) {
                    val chatAdapter = getChatAdapter(this@SmsConversationScreen)
                    if (chatAdapter != null) {
                        chatAdapter.copyText((cell as ZangiMessage).msgId)
                    }
                    return
                }
                val intValue = shownActions[position]
                when (intValue) {
                    R.string.add_contact -> {
                        if (isZangiMessageCell) {
                            val msgInfo = (cell as ZangiMessage).msgInfo
                            // Empty message info becomes an empty string.
                            val info = if (TextUtils.isEmpty(msgInfo)) "" else cell.msgInfo
                            val msg = cell.msg
                            val email = cell.email
                            AbstractZangiActivity.startAddContactActivity(activity, msg, email, info)
                        }
                    }

                    R.string.call_back_from_message -> {
                        if (isZangiMessageCell) {
                            callZangiNumber((cell as ZangiMessage).msg!!)
                        }
                    }
                    R.string.call_from_message -> {
                        // Calls prefer the opponent contact, then the number object, then the
                        // message text.
                        if (isZangiMessageCell) {
                            if (opponent != null) {
                                CallActions.makeCall(activity, opponent.ppUriSuffix, (cell as ZangiMessage).email, "com.upcosystems.upco.MAKE_CALL_RECIVER", "com.upcosystems.upco.VIDEO_CALL", false)
                            } else if (zangiNumber != null) {
                                CallActions.makeCall(activity, zangiNumber.fullNumber, zangiNumber.email, "com.upcosystems.upco.MAKE_CALL_RECIVER", "com.upcosystems.upco.VIDEO_CALL", false)
                            } else {
                                CallActions.makeCall(activity, (cell as ZangiMessage).msg, cell.email, "com.upcosystems.upco.MAKE_CALL_RECIVER", "com.upcosystems.upco.VIDEO_CALL", false)
                            }
                        }
                    }
                    R.string.call_out -> {
                        if (isZangiMessageCell) {
                            CallActions.makeOutCall(activity, (cell as ZangiMessage).msg, cell.email)
                        }
                    }
                    R.string.copy_title_message -> if (isZangiMessageCell) {
                        val chatAdapter = getChatAdapter(this@SmsConversationScreen)
                        if (chatAdapter != null) {
                            chatAdapter.copyText((cell as ZangiMessage).msg)
                        }
                    }
                    R.string.delete -> if (isZangiMessageCell) {
                        // Delete, edit and reply reset the input state first.
                        resetInputState(this@SmsConversationScreen)
                        val chatAdapter = getChatAdapter(this@SmsConversationScreen)
                        if (chatAdapter != null) {
                            chatAdapter.deleteMessage(cell as ZangiMessage, false)
                        }
                    }
                    R.string.delete_gif -> if (isContainerFlag) {
                        Logger.debug("====p", "delete_gif")
                    }
                    R.string.edit -> if (isZangiMessageCell) {
                        resetInputState(this@SmsConversationScreen)
                        val screen = this@SmsConversationScreen
                        val sheet = screen.getBottomSheet()
                        setIncompleteSpannable(screen, sheet?.messageInput)
                        val chatAdapter = getChatAdapter(this@SmsConversationScreen)
                        if (chatAdapter != null) {
                            chatAdapter.editMessage(cell as ZangiMessage)
                        }
                    }
                    R.string.forward_title -> {
                        if (isZangiMessageCell) {
                            val sheet = this@SmsConversationScreen.getBottomSheet()
                            // Forwarding drops the edit, clears the selection, and then forwards
                            // the one message.
                            sheet?.setEditedMessage(null)
                            val chatAdapter = getChatAdapter(this@SmsConversationScreen)
                            if (chatAdapter != null) {
                                chatAdapter.resetSelection()
                            }
                            val forwardAdapter = getChatAdapter(this@SmsConversationScreen)
                            if (forwardAdapter != null) {
                                forwardAdapter.forwardMessage(cell as ZangiMessage)
                            }
                        }
                    }
                    R.string.invite -> if (isZangiMessageCell) {
                        sendInvitation(this@SmsConversationScreen, (cell as ZangiMessage).msg!!)
                    }
                    R.string.message_from_message -> {
                        if (isZangiMessageCell) {
                            if (opponent != null) {
                                CallActions.openConversation(activity, opponent.ppUriSuffix, null)
                            } else if (zangiNumber != null) {
                                CallActions.openConversation(activity, zangiNumber.fullNumber, zangiNumber.email)
                            } else {
                                CallActions.openConversation(activity, (cell as ZangiMessage).msg, null)
                            }
                        }
                    }
                    R.string.msg_status_info -> if (isZangiMessageCell) {
                        val chatAdapter = getChatAdapter(this@SmsConversationScreen)
                        chatAdapter?.showMessageInfo(cell as ZangiMessage)
                    }
                    R.string.reply -> {
                        val message = cell as ZangiMessage?
                        if (message != null) {
                            resetInputState(this@SmsConversationScreen)
                            this@SmsConversationScreen.startReply(isZangiMessageCell, message)
                        }
                    }
                    R.string.save_gif -> if (isContainerFlag) {
                        Logger.debug("====p", "save_gif")
                    }
                    R.string.save_to_gallery -> if (isZangiMessageCell) {
                        BitmapUtils.saveToGallery(cell as ZangiMessage)
                    }
                    R.string.send_gif -> if (isContainerFlag) {
                        Logger.debug("====p", "send_gif")
                    }
                    R.string.share_media -> if (isZangiMessageCell) {
                        // Falls back to the application context.
                        var context: Context? = this@SmsConversationScreen.context
                        if (context == null) {
                            context = MainApplication.getAppContext()
                        }
                        ShareHelper.shareMedia(cell as ZangiMessage, context!!)
                    }
                    R.string.video_call -> {
                        if (isZangiMessageCell) {
                            if (opponent != null) {
                                CallActions.makeCall(activity, opponent.ppUriSuffix, (cell as ZangiMessage).email, "com.upcosystems.upco.MAKE_CALL_RECIVER", "com.upcosystems.upco.VIDEO_CALL", true)
                            } else if (zangiNumber != null) {
                                CallActions.makeCall(activity, zangiNumber.fullNumber, zangiNumber.email, "com.upcosystems.upco.MAKE_CALL_RECIVER", "com.upcosystems.upco.VIDEO_CALL", true)
                            } else {
                                CallActions.makeCall(activity, (cell as ZangiMessage).msg, cell.email, "com.upcosystems.upco.MAKE_CALL_RECIVER", "com.upcosystems.upco.VIDEO_CALL", true)
                            }
                        }
                    }
                }
            }
        })
        val alreadyAdded = actionSheet.isAdded
        if (alreadyAdded) {
            return
        }

        // The dismiss listener clears actionSheetShown.
        if (fragmentManager != null) {
            actionSheet.setDismissListener(object : ContactTypeBottomSheet.DismissListener {
                override fun onDismissed() {
                    actionSheetShown = false
                }
            })
            if (activity != null && !activity!!.isFinishing()) {
                actionSheet.showSheet(fragmentManager!!, "asd")
            }
            actionSheetShown = true
        }

    }

    override fun setEditingState(visible: Boolean) {
        this.editingState = visible
    }

    override fun sendTypedText() {
        val text = bottomSheet?.getMessageInput()?.text.toString()
        // Only in editMode: the conversation text is requested, and sendMessageTo runs for the jid
        // if the context and conversation still exist.
        if (editMode) {
            chatService?.requestConversationText(
                conversation,
                text
            ) {
                if (context != null && getConversation() != null) {
                    sendMessageTo(null, getConversation()?.conversationJid)
                }
            }
        }

    }

    // Applies the new text to the message locally and sends an edit message for it
    private fun editMessage(item: ZangiMessage, text: String?) {
        // The input is cleared and edit mode left before comparing, so an unchanged text only
        // refreshes the list.
        val text = text?.trim()
        bottomSheet?.setText("")
        bottomSheet?.changeSendButtonVisability(false)
        bottomSheet?.editedMessage = null
        if (text == item.msg) {
            messageAdapter?.refresh()
            return
        }
        item.msg = text ?: ""
        item.isEdited = true
        // Layout info is reset and the link preview data removed, so the row is rebuilt from the
        // new text.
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
        messageAdapter?.helper?.getSpannedTexts()?.let {
            (it as MutableMap<String, Spanned>).remove(item.msgId)
        }
        conversationService.clearLinkPreview(item.msgId)
        messageAdapter?.replaceMessage(item)
        messageAdapter?.g()
        conversationService.updateMessage(item)
        // A separate edit message: rel holds the edited message's id, msgId comes from the current
        // time, time and conversation are copied, and personal means the jid equals the user's
        // own.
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
        item2.isPersonal = conversation!!.conversationJid == identityUsername
        item2.imageUrl = null
        updateMessageStatus(item)
        // Sent marked for encryption; the recipient is notified only for non-personal chats.
        messageService.sendMessage(item2, com.zalrebex.zangi.core.endtoend.enums.CryptType.NEED_TO_ENCRYPT)
        if (!item2.isPersonal) {
            messageService.notifyRecipient(item2, item2.to)
        }

        messageAdapter?.refresh()
        val lastMessage = conversationService.getLastMessage(conversation!!.conversationJid)
        // If the edited message is the conversation's last one, the last-message record is updated
        // and CONVERSATION_CHANGED is posted with the jid.
        if (lastMessage != null && lastMessage.id == item.id) {
            val zangiMessageManager = Engine.getInstance().getZangiMessageManager()
            zangiMessageManager.updateLastMessage(conversation, item, null)
            sendMessageTo(item, item.chat)
            val intent = Intent()
            intent.putExtra("com.upcosystems.upco.c_jid", conversation!!.conversationJid)
            EventBus.instance.post(EventBus.Event.CONVERSATION_CHANGED, intent)
        }
    }

    private fun updateMessageSelection(selection: List<ZangiMessage>) {
        // Outside the call-screen button state, the child at the selection's last index, or at 0,
        // is marked selected.
        messageAdapter?.selectMessages(selection)
        if (!CallingFragmentActivity.chatScreenButtonsState) {
            isLoading = false
            if (selection.size > 0) {
                conversationScreen?.recyclerView?.getChildAt(selection.size - 1)?.isSelected = true
            } else {
                conversationScreen?.recyclerView?.getChildAt(0)?.isSelected = true
            }
            conversationScreen?.recyclerView?.isFocusableInTouchMode = false
        }
    }

    fun showReplyMessage(isReply: Boolean, message: ZangiMessage?) {
        if (message == null) return
        // Needs a message and reply to be enabled; any audio-wave recording stops first.
        if (ChatScreenState.isReplyEnabled()) {
            if (bottomSheet?._audioWaveView?.visibility == View.VISIBLE) {
                stopAudioRecording()
            }
            hideKeyboard(false)
            bottomSheet?.deleteReplyView()
            if (isReply) {
                // Text source: the raw text when the message is known to have no smileys;
                // otherwise the adapter's cached spanned text, or emoji-parsed HTML built now.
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
                        bottomSheet?.initReplyView(context!!, message, messageAdapter!!.getSpannedMessages()!![message.msgId]!! as CharSequence)
                    }
                }
            }
            bottomSheet?.setReplyViewShow(true)
            bottomSheet?.getMessageInput()?.requestFocus()
        }
    }

    private fun updateReplyOrEditState(conversation: Conversation?, text: CharSequence?, isSendDraft: Boolean) {
        // Skipped while the GIF bar is up unless a draft is being sent. Otherwise it acts only in
        // editMode, saving the reply and edit ids before requesting the text.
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

    fun applyConversation(conversation: Conversation?, updateMessageInput: Boolean) {
        // Order: flush typed text, load state, restore draft, edit and reply, clear GIFs; then
        // show the sheet, swap contacts and title, set the subtitle, orientation and presenter,
        // mark read on a pool thread, update unread, set the kick layout, reset the sheet and
        // menu, and clear the record mode.
        sendTypedText()
        loadConversationState(conversation)
        restoreIncompleteText(conversation)
        showEditMessage(conversation)
        restoreReplyMessage(conversation)
        removeGifs()
        if (!updateMessageInput) {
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
            // New conversations show the contacts picker, and others remove it.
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
        if (VideoCallScreen.forcePortraitOrientation) {
            activity?.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        } else if (activity != null && activity?.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            activity?.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
        }
        if (this.conversation?.isGroup != true && this.conversation?.isPersonal != true && pollTimer != null && conversation?.getContactNumber()?.firstContact == null) {
            Handler(Looper.getMainLooper()).post {
                if (conversationPresenter != null) {
                    setKeyboardVisible(true)
                }
            }
        }
        // Existing conversations bind the presenter with messageLoader, which must be set.
        if (conversation != null && !conversation.isNew) {
            updateSendVoiceButton()
            if (conversationPresenter != null) {
                conversationPresenter?.bind(messageLoader!!, this)
            }
            AsyncTask.THREAD_POOL_EXECUTOR.execute(Runnable { markConversationRead() })
        }
        updateUnreadMessages()
        // Group owners see no kick layout and other members do; without a group it is hidden.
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
        recordState = ChatScreenManager.InputMode.NONE
        refreshInputPanel()
    }

    // Holds the group until onDestroy; onSuccess starts the group call.
    private class ConferenceStartListener(group: ZangiGroup) : MediaTestDialog.MediaTestListener {
        private var group: ZangiGroup? = null

        init {
            this.group = group
        }

        override fun onSuccess() {
            group?.let { ConferenceManager.startCall(it, true) }
        }

        override fun onDestroy() {
            group = null
        }
    }

    fun setConversationId(conversationId: Long) {
        this.conversationId = conversationId
    }

    private fun openConversation(identifier: String?, email: String?, contact: Contact?): Boolean {
        // A null identifier or an unresolvable number returns false.
        if (identifier == null) {
            return false
        }
        val number = loadConversation(identifier) ?: return false
        // Looks up by identifier, then by the resolved number, and sets any given e-mail on the
        // result.
        var conv:Conversation? = chatService?.findConversation(identifier)
        if (conv == null) {
            conv = chatService?.findConversation(number)
        }
        if (conv != null && !TextUtils.isEmpty(email)) {
            conv.setDisplayEmail(email)
        }
        // With no match, a single chat is created (with the contact when given) and stored before
        // it is shown.
        if (conv == null) {
            conv = Conversation()
            if (!TextUtils.isEmpty(email)) {
                conv.setDisplayEmail(email)
            }
            if (contact != null) {
                conv.createSingleChatWithContact(contact, number)
            } else {
                conv.createSingleChat(number)
            }
            conv.setLastUpdateDate(System.currentTimeMillis())
            val engine = ZangiEngine.getInstance()
            engine.messageStorage.refreshConversation(conv)
        }
        showConversation(conv, false)

        return true
    }

    private fun startGroupCall(group: ZangiGroup) {
            val context = context
            // When permission is already granted, the call starts and the call-screen action is
            // stored as 4; otherwise ConferenceStartListener starts it later.
            if (PermissionUtils.requestPermission(context, 1001, true, ConferenceStartListener(group))) {
                ConferenceManager.startCall(group, true)
                val engine = Engine.getInstance()
                val screenService = engine.screenService
                val editor = screenService.getEditor()
                editor.putInt(AppConstants.callScreenAction, 4)
            }
    }

    private fun addSubLayout(layout: AppBarLayout) {
        // rootLayout is created here, before setupTitleView adds the title to it.
        rootLayout = RelativeLayout(context)
        val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        rootLayout!!.layoutParams = params
        setupTitleView()
        layout.addView(rootLayout!!)
    }

    override fun onActivitiesUpdated(activities: ArrayList<ContactEvent>) {
        val conv = conversation
        // Personal chats and detached screens ignore presence.
        if ((conv != null) && conv.isPersonal || activity == null) {
            return
        }
        val engine = Engine.getInstance()
        val blockNumberService = engine.blockNumberService
        // No presence updates for a blocked number
        if (blockNumberService.getBlockedNumber(conversation?.e164number) != null) {
            return
        }
        for (contactEvent in activities) {
            // Events match by jid with the server suffix removed.
            if (conversation?.e164number == PhoneUtils.removeServerSuffix(contactEvent.jid)) {
                conversationScreen?.post {
                    // Applied on the screen's thread only while isCallRunning is true; editable
                    // chats also stop being outgoing SMS.
                    if (isCallRunning(this)) {
                        if (isEditable(this)) {
                            getConversation()?.setOutgoingSMS(false)
                            setRecordingFlag(this, false)
                        }
                        updateOnlineStatus(contactEvent)
                        Logger.info(getScreenTag(), "!!!!!isOnline=" + contactEvent.jid)
                    }
                }
            }
        }
    }

    private fun updateOnlineStatus(event: ContactEvent) {
        val currentConversation = conversation
        if (currentConversation != null && currentConversation.isSystemMessage)
            return
        if (event.state === UserActivityState.unavalabile) {
            titleView?.setOnlineStatus(ConversationTitleView.Status.TAB_FOR_INFO, -1)
            return
        }
        // lastSeen is in seconds: 0 means online, and 90 means 90,000 ms ago.
        if (event.lastSeen == 0L) {
            titleView?.setOnlineStatus(ConversationTitleView.Status.ONLINE, -1)
        }
        else {
            val calendar = GregorianCalendar()
            calendar.time = Date(System.currentTimeMillis() - event.lastSeen * 1000)
            val lastActivityDate = DateTimeUtils.formatDateTime(MainApplication.getAppContext(), calendar)
            titleView?.setOnlineStatus(ConversationTitleView.Status.LAST_VISIT, lastActivityDate)
        }
    }

    private fun updateTypingStatus(state: Int, typing: TypingObject) {
        // 1 shows typing; any other value restores the previous status.
        when (state) {
            1 -> titleView?.setOnlineStatus(ConversationTitleView.Status.TYPING, -1, typing)
           else -> titleView?.setOnlineStatus(ConversationTitleView.Status.PREV, -1, typing)
        }
    }

    override fun onIncomingMessage(message: ZangiMessage) {
        MainApplication.getMainHandler().post {
            if (!this.isAdded) {
                return@post
            }
            // Any incoming message clears the sender's typing status.
            val from = message.from ?: ""
            val conversation = getConversation()
            val typing = TypingObject(from, from, conversation?.conversationJid, conversation != null && conversation.isGroup)
            updateTypingStatus(-1, typing)
            // Messages for this chat go into the list; for others during a video call, a hide
            // request is broadcast.
            if (message.chat == getConversation()?.conversationJid && getConversation() != null) {
                val adapter = getChatAdapter(this)
                adapter?.addMessage(message)
            }
            else {
                if (CallingFragmentActivity.chatScreenButtonsState && activity != null) {
                    activity?.sendBroadcast(Intent(AppConstants.showChatInVideoCallAction).putExtra("com.upcosystems.upco.c_jid", message.chat).putExtra("show", false))
                    Logger.info("SHOW_CHAT_IN_VIDEO_CALL  ", "CHATfalse")
                }
            }
        }
    }

    override fun onMessageUpdated(updated: Boolean, zangiMessage: ZangiMessage) {
        if (updated) {
            Handler(Looper.getMainLooper()).post{updateMessage(zangiMessage)}
        }
    }

    override fun onConversationAction(conversation: Conversation, action: String) {
        Handler(Looper.getMainLooper()).post {
            if (getConversation() != null) {
                val conv = getConversation()
                if (conv != null) {
                    // Matched by field id; kick, leave and join refresh the group.
                    if (conv.conversationFildId == conversation.conversationFildId) {
                        when (action) {
                            "com.upcosystems.upco.GROUP_CHAT_KICK_USER", "com.upcosystems.upco.GROUP_CHAT_LEAVE_ROOM", "com.upcosystems.upco.GROUP_CHAT_JOIN_ROOM" -> updateGroupFor(this, conversation)
                        }
                    }
                }
            }
        }
    }

    override fun onMessageStateUpdate(state: MessagingService.FileCompressState, progress: Int, msgId: String, size: Long) {
        Handler(Looper.getMainLooper()).post {
            val adapter = getChatAdapter(this)
            adapter?.applyStateUpdate(msgId, state, progress, size)
        }
    }

    override fun onRegistrationEvent(args: RegistrationEventArgs?) {
        if (args == null) {
            Logger.error(logTag, "Invalid event args")
            return
        }
        Logger.info(logTag, "ScreenChat Signal Receive " + args.getEvent() + "!!!!!!!!!!")
        val event = args.getEvent()
        if (event != null) {
            // Failure and in-progress states mark the title disconnected. REGISTRATION_OK marks it
            // connected, refreshes the view, subscribes to presence again and posts a cleanup
            // task.
            when (event) {
                LoginEventStateEnum.UNREGISTRATION_OK,
                LoginEventStateEnum.REGISTRATION_INPROGRESS,
                LoginEventStateEnum.UNREGISTRATION_INPROGRESS,
                LoginEventStateEnum.UNREGISTRATION_NOK,
                LoginEventStateEnum.CONNECTION_NOK,
                LoginEventStateEnum.REGISTRATION_NOK -> MainApplication.getMainHandler().post{
                    Logger.info("ConversationTitleView", "connectionStatusChanged -> REGISTRATION_NOK")
                    val view = getTitleView()
                    view?.connectionStatusChanged(false)
                }
                LoginEventStateEnum.REGISTRATION_OK -> {
                    MainApplication.getMainHandler().post {
                        Logger.info("ConversationView", "connectionStatusChanged -> REGISTRATION_OK")
                        val view = getTitleView()
                        view?.connectionStatusChanged(true)
                        refreshConversationView()
                        sendConversationPresence()
                        MainApplication.getMainHandler().post(ThreadCleanupTask())
                    }
                }
                else -> {
                }
            }
        }
    }

    fun showMessage(message: ZangiMessage?, selected: Boolean) {
        if (message == null) {
            return
        }
        // The message count comes from a freshly loaded page: its size, or -1.
        val adapter = messageAdapter
        if (adapter != null) {
            val id = message.getId()
            val list = loadMessages()
            adapter.onMessageCountChanged(id, list?.size ?: -1)
        }
        val selectionAdapter = messageAdapter
        selectionAdapter?.setMessageSelected(message, selected)
    }

    override fun onMessageAction(jid: String?, msgId1: String, msgId2: String) {
        if (jid == null || conversation == null) {
            return
        }
        // Only for this conversation's jid: the message found by the second id is passed to
        // sendMessageTo on the main handler.
        if (conversation?.conversationJid == jid) {
            val found = chatService?.findMessage(msgId2)
            if (found != null) {
                MainApplication.getMainHandler().post {
                    sendMessageTo(this, msgId1, found)
                }
            }
        }
    }

    override fun onMessageStatusUpdated(message: ZangiMessage?, jid: String?) {
        if (conversation?.conversationJid == jid) {
            Handler(Looper.getMainLooper()).post {
                val updatedMessage: ZangiMessage?
                val engine = Engine.getInstance()
                // Child image messages (parentId above 0, image type, not a GIF) dispatch a child
                // update and refresh their parent row; others refresh the latest version by msgId.
                if (!(message == null || message.getParentId() <= 0 || message.getMessageType() !== MessageType.image || message.isGif())) {
                    EventBus.dispatcher.dispatch(EventBus.EventType.UPDATE_CHILDE_MESSAGE, message)
                    updatedMessage = engine.messageStorage.getMessageByRowId(message.getParentId())
                } else {
                    val storage = engine.messageStorage
                    updatedMessage = storage.getLatestMessage(message?.msgId)
                }
                updateMessage(updatedMessage)
            }
        }
    }

    override fun onDataChanged(id: String?) {
        Handler(Looper.getMainLooper()).post {
            attachStatusFor(this)
            val adapter:ConversationAdapter? = getChatAdapter(this)
            adapter?.notifyDataSetChanged()
        }
    }

    override fun onContactSelected(contact: Any) {
        if (searchController != null) {
            // Stored only while a search controller exists.
            pendingContact = contact as? Pair<String, String>
        }
    }

    override fun onQueryTextChanged(query: String, previousLength: Int) {
        Logger.debug("CHAT_SEARCH ", "onQueryTextChanged ", query + ", searchBy " + messageType)
        // With an empty query, cleared is true for any non-negative previousLength, so emptying
        // the field resets the filter to MESSAGE.
        val emptyQuery = query.isEmpty()
        val cleared = emptyQuery && previousLength >= query.length
        when {
            !emptyQuery || cleared -> {
                when {
                    emptyQuery || cleared -> {
                        messageType = MessageFilterType.MESSAGE
                    }
                }
                // Text search goes to the controller, and contact search filters the contact list.
                when (messageType) {
                    MessageFilterType.MESSAGE -> {
                        searchController?.let { controller ->
                            bottomSheet?.showBottomSearchView()
                            controller.applySearch(if (cleared) "" else query, true, messageType)
                        }
                    }

                    MessageFilterType.CONTACTS -> {
                        conversationScreen?.getContactFilterListView()?.visibility = View.VISIBLE
                        contactsAdapter?.filter?.filter(query)
                    }
                    else -> {}
                }
                // Empty query: icon hidden, anchor and filter cleared, arrows disabled. Non-empty
                // query: icon shown and title made compact.
                if (emptyQuery || cleared) {
                    searchWidget?.getIconView()?.visibility = View.GONE
                    setLastMessageId(-1L)
                    messageAdapter?.setFilter("", messageType)
                    bottomSheet?.getBottomSearchView()?.disableSearchArrowButtons()
                    messageAdapter?.notifyDataSetChanged()
                    resetSearchUi()
                } else {
                    searchWidget?.getIconView()?.visibility = View.VISIBLE
                    setCompactTitle(true)
                }
            }
            else -> {
            }
        }
    }

    override fun onAnimationClick(view: LottieAnimationView) {
        setConversationScreenSearchEnabled(true, false)
        onScreenLeave()
    }

    private fun openGifPicker(container: ZangiMessageContainer) {
        // The reply is kept in ChatScreenManager, and the picker is added above main_layout on the
        // back stack with the GIF as its argument.
        val gifPicker = GifPickerFragment()
        gifPicker.setListener(this)
        appBarLayout?.let { Dimens.resetLayout(it) }
        ChatScreenManager.setReplyMessage(bottomSheet?.getMReplyMessage())
        val bundle = Bundle()
        bundle.putSerializable("giphyResult", container)
        gifPicker.arguments = bundle
        gifPicker.setGiphyResult(container)
        val supportFragmentManager = activity?.supportFragmentManager
        supportFragmentManager?.apply {
            val transaction = beginTransaction()
            transaction.add(R.id.main_layout, gifPicker)
            transaction.addToBackStack("")
            transaction.commit()
        }
    }

    fun onRecordingEvent(type: PlaybackModel.PlaybackStatus) {
        // The timer is tied to click-started recordings. On stop, an active call or the speaker
        // cancels the recording.
        when (type) {
            PlaybackModel.PlaybackStatus.RECORDING -> if (actionListener == RecordingPanel.TouchMode.CLICK) {
                startRecordTimer()
            }
            PlaybackModel.PlaybackStatus.STOP_RECORDING -> {
                if (isPaused) {
                    conversationScreen?.getScrollButton()?.visibility = View.VISIBLE
                }
                if (actionListener == RecordingPanel.TouchMode.CLICK) {
                    stopRecordTimer()
                    if (AVSession.hasActiveSessions() || ZangiEngine.getInstance().zangiMediaRoutingService.isSpeakerOn) {
                        cancelVoiceRecord()
                        resetVoiceRecordView()
                    }
                }
            }
            else -> {
            }
        }
    }

    fun updateSendVoiceButton(show: Boolean, pressed: Boolean) {
        // Icon choice: show and pressed gives the white mic, show alone the grey mic, otherwise
        // the blue send icon; pressed also selects the blue background. bottomSheet and its send
        // layout must exist.
        val pic = if (show) {
            if (pressed) ConversationDrawableCache.getMicIconWhiteBitmap() else ConversationDrawableCache.getMicIconGreyBitmap()
        } else {
            ConversationDrawableCache.getSendBlueBitmap()
        }

        bottomSheet?.getSendImageVoice()?.setImageBitmap(pic)

        bottomSheet!!.getSendVoiceLayout()!!.setBackgroundResource(if (pressed) {
            R.drawable.send_and_mic_icon_background_blue
        } else {
            R.drawable.send_and_mic_icon_background_white
        })
    }

    private fun setRecordState(state: RecordingPanel.InputMode) {
        // NONE also unlocks the orientation and re-enables the input that onRecordLocked disabled.
        when (state) {
            RecordingPanel.InputMode.LOCK -> {
                recordState = RecordingPanel.InputMode.LOCK
                bottomSheet?.setRecordState(RecordingPanel.InputMode.LOCK)
            }
            RecordingPanel.InputMode.PROCESS -> {
                recordState = RecordingPanel.InputMode.PROCESS
                bottomSheet?.setRecordState(RecordingPanel.InputMode.PROCESS)
            }
            RecordingPanel.InputMode.NONE -> {
                recordState = RecordingPanel.InputMode.NONE
                bottomSheet?.setRecordState(RecordingPanel.InputMode.NONE)
                activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                bottomSheet?.getMessageInput()?.isEnabled = true
            }
            else -> {
            }
        }
    }

    fun onBottomSheetAction(action: Int, message: ZangiMessage?, path: String, duration: Int, msgId: String, gifUrl: String, lat: Double, lng: Double) {
        // Action codes: 0 text, 1 message, 2 voice, 3 GIF, 4 location, -1 a prompt for a number
        // that is not registered.
        when (action) {
            0 -> {
                val length = bottomSheet?.getMessageInput()?.length() ?: 0
                // input longer than 15000 characters is not sent
                if (length > 15000) {
                    Toast.makeText(context, resources.getString(R.string.character_limit), Toast.LENGTH_SHORT).show()
                    return
                }
                // In edit mode, the input replaces the edited message instead of being sent as a
                // new one.
                if (bottomSheet != null && bottomSheet!!.isEditMode() && bottomSheet?.getEditedMessage() != null) {
                    editMessage(bottomSheet?.getEditedMessage()!!, bottomSheet?.getMessageInput()?.text.toString())
                    return
                }
                sendInputText()
            }
            1 -> sendMessage(message)
            2 -> sendVoiceMessage(path, duration, msgId)
            3 -> sendGif(gifUrl)
            4 -> sendLocation(lat, lng)
            -1 -> showNotZangiDialog(ZangiEngineUtils.getNumberFromJid(message!!.to), message.msg!!, message.msgId!!)
        }
    }

    override fun onMediaSelected(files: List<ImageVideoTransferModel>) {
        // Returns only when the conversation is null and the list is empty.
        if (conversation == null && files.size == 0) {
            return
        }
        sendSelectedMedia(files)
    }

    fun sendLocation(lat: Double, lng: Double) {
        var message: ZangiMessage? = null
        if (chatService != null) {
            // Coordinates are sent as "lat*lng", for example 40.1*44.5.
            val coordinates = String.format("%s*%s", lat, lng)
            message =
                    chatService!!.createMessage(coordinates, conversation!!.isGroup, "", ChatScreenManager.replyMessage)
        }
        ChatScreenManager.replyMessage = null
        messageAdapter?.addMessage(message)
    }

    private fun sendVoiceMessage(path: String, duration: Int, msgId: String?) {
        // A zero or negative duration, or no conversation, sends nothing.
        if (duration <= 0) return
        if (conversation == null) return
        // Fifty amplitudes are sent both as numbers and as their Arrays.toString text.
        val amplitudes = BaseScreen.getRecordService().amplitudes(50)
        val stringJson = Arrays.toString(amplitudes)
        val voiceParametrs = VoiceTransferModelParametrs()
        voiceParametrs.path = path
        voiceParametrs.duration = duration.toString()
        // msgId is time-based when none is given, otherwise the given id with the msgId prefix.
        if (msgId == null) {
            voiceParametrs.msgId = "msgId" + System.currentTimeMillis()
        } else {
            voiceParametrs.msgId = "msgId$msgId"
        }
        voiceParametrs.amplitudes = amplitudes
        voiceParametrs.msgInfo = stringJson
        val voiceTransferModel = VoiceTransferModel()
        voiceTransferModel.voiceParametrs = voiceParametrs
        voiceTransferModel.conversationId = conversation!!.conversationId
        val screen = ChatScreenManager.conversationScreenRef?.get()
        // The reply comes from the registered screen's sheet.
        val msg = screen?.bottomSheet?.mReplyMessage
        voiceTransferModel.replyId = msg?.msgId
        voiceTransferModel.createMessageToDBAndSendFile()
    }

    // without a number the user has to pick one first
    private fun sendMessageText(number: Any?, messageText: Any?) {
        if (number == null) {
            showNumberChooser("", messageText as String?)
        } else {
            sendMessageToNumber(number as String?, messageText as String?)
        }
    }

    private fun shareFile(fileUri: Uri) {
        val build = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
        var mimeType: String
        var ext = ""
        var msg: ZangiMessage? = null
        var isGDoc = false
        try {
            // Before KitKat the type comes from the path's extension, and later from the content
            // resolver.
            if (!build) {
                ext = MimeTypeMap.getFileExtensionFromUrl(fileUri.path)
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext).toString()
            } else {
                if (context == null) throw NullPointerException()
                val cR = context!!.contentResolver
                mimeType = cR.getType(fileUri) ?: ""
                if (!mimeType.isEmpty()) {
                    ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: ""
                }
            }
            // The name and size come from the provider when it can be queried, otherwise from the
            // path.
            val c: Cursor? = context?.contentResolver?.query(fileUri, null, null, null, null)
            var filename = ""
            var size: Long = 0
            if (c != null) c.use {
                val nameIndex = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIndex = c.getColumnIndex(OpenableColumns.SIZE)
                if (c.moveToFirst()) {
                    filename = c.getString(nameIndex)
                    size = c.getLong(sizeIndex)
                }
            } else {
                val file = File(fileUri.path)
                filename = file.getName()
                size = file.length()
            }
            // Users without premium cannot send 300 MB or more (314,572,800 bytes).
            if (size >= 300 * 1024 * 1024 && !PremiumManager.isPremium()) {
                showToast(getString(R.string.file_size_is_too_big))
                return
            }
            val uriString = fileUri.toString()
            // URIs from the Google Docs storage provider are sent as documents by URI, without a
            // path.
            isGDoc = uriString.startsWith("content://com.google.android.apps.docs.storage/")

            // The extension is removed from the name: "report.pdf" with pdf becomes "report".
            if (!TextUtils.isEmpty(filename) && !TextUtils.isEmpty(ext) && filename.contains(ext)) {
                filename = filename.replace(".$ext", "")
            }

            if (isGDoc) {
                MediaSender.sendDocument(context, conversation, fileUri, filename, ext, if (bottomSheet?.getMReplyMessage() == null) msg else bottomSheet?.getMReplyMessage())
                bottomSheet?.deleteReplyView()
                return
            }

            val path = BitmapUtils.getPathFromUri(fileUri)
            // Image, video and audio types have dedicated senders; everything else goes as a
            // generic file.
            when {
                mimeType.startsWith("image") -> {
                    MediaSender.sendImage(conversation, path)
                }
                mimeType.startsWith("video") -> {
                    MediaSender.sendVideo(conversation, path)
                }
                mimeType.startsWith("audio") -> {
                    MediaSender.sendAudio(conversation, path, filename, ext)
                }
                else -> {
                    MediaSender.sendGenericFile(conversation, path, filename, ext)
                }
            }
            bottomSheet?.deleteReplyView()
        } catch (e: Exception) {
            // Failures are logged, and nothing is sent.
            e.printStackTrace()
            Logger.e("file SHARE", "Can not share the file")
        }

    }

    override fun onContactSelected(type: List<Int>?, `object`: Any?, item: Contact?, contactNumber: ContactNumber?) {
        // Only non-editable conversations open the action sheet.
        if(!isEditable) {
            prepareSend()
            showMessageActions(type, `object`, item, contactNumber)
        }
    }

    private fun prepareSend() {
    }

    private fun replaceMessage(messageId: String, message: ZangiMessage?) {
        // The conversation is refreshed before the adapter swaps the message.
        requestConversationUpdate()
        messageAdapter?.replaceMessage(messageId, message)
        Logger.debug(logTag, "!!!!!Replace Message ")
    }

    override fun showSubtitle(type: ConversationTitleView.StatusType?, `object`: Any?) {
        // A null type or value is ignored.
        if (type == null || `object` == null) {
            return
        }
        titleView?.setOnlineStatus(type, `object`)
    }

    fun handleBackPress(activity: FragmentActivity?): Boolean {
        if (activity == null) return false
        // With more than one back-stack entry, an open media browser is closed first and back is
        // consumed. Otherwise the top entry is popped while the method still returns false.
        if (activity.supportFragmentManager.backStackEntryCount > 1) {
            val browser = mediaBrowser
            if (browser != null) {
                markConversationRead()
                MediaBrowserUtils.closeBrowser(browser, false)
                mediaBrowser = null
                return true
            }
        }
        if (activity.supportFragmentManager.backStackEntryCount > 1) {
            activity.supportFragmentManager.popBackStack()
        }
        return false
    }

    override fun findImageAnimationView(messageId: Long, animationId: Long): ImageAnimationView? {
        val recordView = conversationScreen?.getRecyclerView()?.layoutManager ?: return null
        // An unknown position falls back to 0, and only conversation item views hold animation
        // views.
        val index = messageAdapter?.positionFor(messageId) ?: 0
        val view = recordView.findViewByPosition(index)
        if (view is ConversationItemView) {
            val it = view.getImageVideoItem()
            return it?.getCurrentAnimationView(animationId)
        }
        return null
    }

    fun scrollToMessage(messageId: Long) {
        // Scrolling happens only while replyMessageId is 0 or above. It is posted so that it runs
        // after layout, and the id is then reset.
        if (replyMessageId >= 0) {
            conversationScreen?.let { view ->
                view.getRecyclerView().post {
                    val position = messageAdapter?.positionFor(messageId) ?: return@post
                    view.getRecyclerView().scrollToPosition(position)
                }
            }
            replyMessageId = -1
        }
    }

    private class MessageUpdateTask(screen: SmsConversationScreen) : AsyncTask<ZangiMessage, Void, ZangiMessage>() {
        private val screenRef: WeakReference<SmsConversationScreen>

        init {
            this.screenRef = WeakReference(screen)
        }

        override fun doInBackground(vararg objects: ZangiMessage): ZangiMessage? {
            val message = objects[0]
            val screen = screenRef.get()
            // Skipped when the screen is gone or detached; otherwise the progress entry is removed
            // and smiley info applied off the main thread.
            if (screen != null && screen.isAdded && message != null) {
                val adapter = screen.messageAdapter
                if (adapter != null) {
                    val progressMap = adapter.getPendingProgress()
                    progressMap?.remove(message.msgId)
                }
                screen.applySmileInfo(message)
                return message
            }
            return null
        }

        override fun onPostExecute(msg: ZangiMessage?) {
            val mediaItem = BaseScreen.getRecordService()
            val msgId = mediaItem.currentMsgId()
            // If the updated message is the one playing, playback stops before the row is
            // refreshed.
            if (msgId == msg?.msgId) {
                if (BaseScreen.getRecordService().playbackStatus() === PlaybackModel.PlaybackStatus.IN_PLAY) {
                    BaseScreen.getRecordService().stopPlayback()
                }
            }
            val screen = screenRef.get()
            screenRef.get()?.messageAdapter?.updateMessage(msg)
            screen?.messageAdapter?.notifyDataSetChanged()
        }
    }
}
