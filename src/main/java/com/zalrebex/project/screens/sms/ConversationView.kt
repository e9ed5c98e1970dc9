/*
 * Runs one chat as a fragment. onCreateView builds the input BottomSheet, the ConversationScreen
 * that holds the message list, the ConversationAdapter and the app bar, in that order, and later
 * lifecycle steps fill the list from the message storage and restore drafts. Sending goes through
 * the ConversationPresenter created in onCreate, while ConversationManager carries state shared
 * with other screens, such as the reply target, the voice-draft flags and weak references to this
 * screen and its activity. Hold-to-record voice messages move recordState between NONE, PROCESS,
 * RECORD and LOCK: a background task starts the shared record service, and touch-up, lock or the
 * send button stops it. In-chat search by text, contact or date is driven by a ChatSearchHolder
 * whose callbacks update the adapter highlight and the bottom search view. Callbacks from
 * messaging, presence, registration and NotificationCenter often arrive off the main thread and
 * post their view work to the main looper.
 */
package com.zalrebex.project.screens.sms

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
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.Pair
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.appbar.AppBarLayout
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.project.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.AledtDialogAdapter
import com.zalrebex.project.adapter.BottomSheetAdapter
import com.zalrebex.project.adapter.BottomSheetAdapter.BottomSheetAdapterItem
import com.zalrebex.project.adapter.ConversationAdapter
import com.zalrebex.project.adapter.FilterableContactsAdapter
import com.zalrebex.project.bottomPanel.BottomBar
import com.zalrebex.project.bottomPanel.BottomSheet
import com.zalrebex.project.bottomPanel.GroupMemberTagChooseViewController
import com.zalrebex.project.bottomPanel.GroupMemberTagModel
import com.zalrebex.project.call.CallHelper
import com.zalrebex.zangi.core.FileWorker.FileTransferManager
import com.zalrebex.zangi.core.FileWorker.ImageTransferModel
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.zangi.core.FileWorker.MessageStatus
import com.zalrebex.zangi.core.FileWorker.VoiceTransferModel
import com.zalrebex.zangi.core.FileWorker.VoiceTransferModelParametrs
import com.zalrebex.project.core.UserLastActivity.LastActivity
import com.zalrebex.project.core.UserLastActivity.LastActivityManager
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.UserLastActivity.LastActivityState
import com.zalrebex.zangi.core.endtoend.enums.CryptType
import com.zalrebex.zangi.core.enums.GalleryObjectType as ObjTypesEnum
import com.zalrebex.project.core.enums.SearchBy
import com.zalrebex.zangi.core.events.RegistrationEventArgs
import com.zalrebex.zangi.core.events.RegistrationEventType as RegistrationEventTypes
import com.zalrebex.zangi.core.model.sms.Giphy as GiphyResult
import com.zalrebex.zangi.core.managers.ConferenceManager
import com.zalrebex.zangi.core.managers.PremiumManager
import com.zalrebex.zangi.core.managers.RoomManager
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.project.core.model.recent.ZangiRecentGroup
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.TypingObject
import com.zalrebex.zangi.core.model.sms.ZangiGroup
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.model.sms.info.ZangiMessageInfo
import com.zalrebex.project.core.services.ZangiMediaRoutingService
import com.zalrebex.zangi.core.services.impl.ContactSyncManager as ContactsManager
import com.zalrebex.project.core.services.impl.IConversationPresenter
import com.zalrebex.zangi.core.services.impl.MessagingService
import com.zalrebex.zangi.core.services.impl.MessagingService as ZangiMessagingService
import com.zalrebex.zangi.screens.sms.MessageActionHandler
import com.zalrebex.zangi.core.services.impl.RegistrationService
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.zangi.core.signal.AVSession
import com.zalrebex.zangi.core.utils.UserInfoHelper
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.zangi.screens.sms.MapLocationPicker
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.NotificationCenter.NotificationType
import com.zalrebex.zangi.core.utils.GalleryObject as ObjectType
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.dp
import com.zalrebex.project.getDp
import com.zalrebex.project.hide
import com.zalrebex.project.interfaces.BottomSheetClickListener
import com.zalrebex.project.interfaces.ChatGalleryFragmentListener
import com.zalrebex.project.interfaces.ChatSensorPresenterListener
import com.zalrebex.project.interfaces.ChatStateListener
import com.zalrebex.project.interfaces.ClickCallBacksObj
import com.zalrebex.project.interfaces.MessageClickHandler
import com.zalrebex.project.keypadUtils.ZKeyboardHeightObserver
import com.zalrebex.project.keypadUtils.ZKeyboardHeightProvider
import com.zalrebex.project.managers.ContactsManagerHelper
import com.zalrebex.zangi.managers.ConversationDrawableCache as DrawableManager
import com.zalrebex.zangi.managers.InviteManager as InviteController
import com.zalrebex.project.managers.OrientationManager
import com.zalrebex.zangi.screens.BaseFragmentActivitySingle
import com.zalrebex.zangi.screens.BaseScreenFragment as BaseScreen
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.project.screens.ChatSensor
import com.zalrebex.zangi.screens.ChatScreenManager as ConversationManager
import com.zalrebex.project.screens.ConversationPresenter
import com.zalrebex.project.screens.ConversationScreen
import com.zalrebex.project.screens.ConversationTitleView
import com.zalrebex.project.screens.ConversationTitleView.OnlineStatusEnum
import com.zalrebex.zangi.screens.BaseFragmentActivity as EmptyActivity
import com.zalrebex.project.screens.ExtendedBar
import com.zalrebex.project.screens.GroupMembersActivity
import com.zalrebex.project.screens.HomeActivity
import com.zalrebex.project.screens.IConversationView
import com.zalrebex.project.screens.InChatContactAndGroupStatusView
import com.zalrebex.project.screens.contacts.BottomSheetMenu
import com.zalrebex.project.screens.contacts.ScreenTabContacts
import com.zalrebex.project.screens.gifs.GifLinearLayout
import com.zalrebex.project.screens.gifs.GifPreviewFragment
import com.zalrebex.project.screens.groupcall.GroupMembersFragment
import com.zalrebex.zangi.screens.phone.VideoCallScreen as ScreenVideoCall
import com.zalrebex.project.screens.shared.media.SharedMediaActivity
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry
import com.zalrebex.project.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.project.screens.widget.ToolbarSearchView
import com.zalrebex.zangi.controllers.RecordService as IMediaRecordAndPlayService
import com.zalrebex.zangi.controllers.RecordService as MediaRecordAndPlay
import com.zalrebex.project.show
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.project.utils.ChatUtils
import com.zalrebex.zangi.utils.DateTimeUtils
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.zangi.utils.ShareHelper
import com.zalrebex.project.utils.UIUtils
import com.zalrebex.project.utils.UrlDetectManager
import com.zalrebex.project.utils.ui.ZSimpleCallBack
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Timer
import java.util.TimerTask

/**
 * Screen for a single conversation. It acts as the delegate for the toolbar, bottom sheet, search,
 * GIF, contact and keyboard-height callbacks listed here.
 *
 * Chat screen that ties together the toolbar menu, message and contact search, presence updates
 * and hold-to-record voice messages. It acts as delegate for many child views.
 */
class ConversationView : BaseScreen(), ConversationTitleView.ConversationToolBarDelegate,
    IConversationView,
    ConversationScreen.ConversationScreenDelegate,
    ToolbarSearchView.ToolbarSearchViewDelegate,
    VoiceRecordFragment.VoiceRecordListener,
    ChatStateListener,
    MessageClickHandler,
    ExtendedBar.ExtendedBarDelegate,
    GifPreviewFragment.GifPreviewFragmentDelegate,
    ScreenTabContacts.ScreenTabContactsDelegate,
    FilterableContactsAdapter.FilterableContactsAdapterDelegate,
    BottomSheet.BottomSheetDelegate,
    LastActivityModel, ZKeyboardHeightObserver {
    private var actionMenuButton: Action? = null
    /**
     * Elapsed-realtime stamp set near the end of onCreateView. onResume redraws the title and
     * avatar only when more than 3000 ms have passed since then, because onCreateView has just
     * drawn them.
     */
    private var mLastUpdate: Long = 0
    /**
     * Read from the fragment arguments in onCreate. When it is true, onCreateAnimator returns null
     * and the screen appears without its slide-in animation.
     */
    private var withoutAnimator = false
    /**
     * False from each onResume until the block posted by viewDidAppear runs, about 600 ms later.
     * Both draft-saving methods return early while it is false, so no draft is saved before
     * getIncompleteText has put the stored one back into the input.
     */
    private var isViewAppeard = false
    /**
     * Set when the swipe-back animation ends. onBack then skips the emoji-panel shortcut and
     * leaves the screen even when closing search mode already used up the back press.
     */
    private var isMoveClosetConversation = false
    /**
     * The input panel. It stays null when onCreateView skips createBottomSheet for the fixed jid
     * it checks, or when there is no context; every bottomSheet?. call in this class then does
     * nothing.
     */
    internal var bottomSheet: BottomSheet? = null
    /**
     * The fragment context, or the application context when that is null, captured in
     * onCreateView.
     */
    private var mContext: Context? = null
    val TAG: String = "ConversationView"
    /**
     * Keyboard height in pixels, worked out in changeFloatingActionButtonPosition and saved under
     * Constants.KEYBOARD_HEIGHT so later screens can read it in onCreate.
     */
    private var keypadMaxHeight: Int = 0
    /**
     * Backing field of extandedBar; it stays null until that getter builds the bar on first read.
     */
    private var _extandedBar: ExtendedBar? = null
    /**
     * True while a swipe-back drag is moving the whole screen sideways. The touch handler sets it
     * after a 20 dp horizontal move and clears it on release or when the finger drifts too far
     * vertically.
     */
    private var scrollStart = false
    /**
     * Raw touch coordinates where the current swipe-back gesture began. They are zeroed on
     * release, and xStart is set to the screen width when a drag is cancelled.
     */
    private var xStart: Float = 0f
    private var yStart: Float = 0f
    /**
     * Last withContactList value passed to closeSearchByLayout.
     */
    private var _closeWithContactList: Boolean = false
    private var _phoneOrEmailStatus: InChatContactAndGroupStatusView? = null
    internal var presenter: ConversationPresenter? = null
    private var searchItem: MenuItem? = null
    private var appBar: AppBarLayout? = null
    private var appBarDivider: View? = null
    /**
     * Last negative height reported by the keyboard height provider. Its absolute value is added
     * to the next positive height, so the saved keyboard height includes it.
     */
    private var negativeHeight: Int? = null
    /**
     * Keeps loadMessages from starting a second loader thread while a page is in flight;
     * onRefreshComplete clears it.
     */
    internal var mIsLoading = false
    /**
     * Number of selected messages. Only setCount writes it and getCount reads it; the action menu
     * and the reply button treat a count of exactly one as a single selection.
     */
    private var _count = 0
    private var menu: Menu? = null
    private var isRtl = false
    /**
     * An UPDATE_GALLERY notification carrying imageAndVideo refreshes the gallery album only while
     * this is true and a gallery listener is set; a savefile notification refreshes the album
     * regardless.
     */
    private var isGalleryOpen = false
    /**
     * Toolbar height in pixels from UIUtils.getToolbarHeight. The divider's top margin is this
     * value, or this plus addContactHeight while the status strip shows.
     */
    private var appBarHeight: Int = 0
    /**
     * One-shot Timer started in onResume that calls viewDidAppear on the timer's own thread after
     * 600 ms. invalidateDidApearTimer cancels it and sets it to null; the posted add-contact tasks
     * check it and do nothing once it is null.
     */
    private var didAppearTimer: Timer? = null
    /**
     * True between onResume and onPause. Presence updates change the title only while it is true,
     * and isFragmentVisible requires it.
     */
    private var isInFront: Boolean = false
    /**
     * Set when the search menu item is chosen and cleared by backFromSearchMode. While it is set,
     * the call icon is hidden, and onResume does not restore the status strip or the GIF layout.
     */
    private var isInSearchMode = false
    /**
     * Set in onCreate when the host is EmptyActivity. It turns off the swipe-back gesture and the
     * date-footer handling in onTouchSwipeRefreshConversationListFragment.
     */
    private var notScrollBack = false
    /**
     * Shared one-second debounce stamp for toolbar taps and for opening a sender's info page,
     * compared against SystemClock.elapsedRealtime.
     */
    var mLastClickTime: Long = 0
    /**
     * Created by createSearchHolder when search mode opens. While it is null, the arrow, date,
     * contact and query handlers leave the search alone.
     */
    private var chatSearchHolder: IChatSearchHolder? = null
    internal var mIChatGalleryFragmentListener: ChatGalleryFragmentListener? = null
    /**
     * Built in the init block by initAlphaAnimationDateFooter, so it is set before any touch
     * handler reads it.
     */
    private lateinit var alphaAnimationHideDateFooter: AlphaAnimation
    /**
     * True when the chat is a saved contact, a group or a personal chat, or when the user closed
     * the not-in-contacts strip. It decides whether that strip is shown and whether the divider
     * gets the extra addContactHeight margin.
     */
    private var contactIsExist = false
    /**
     * Keeps a second message action menu from opening while one is up; the menu's dismiss listener
     * clears it.
     */
    private var isActionsBottomSheetOpened = false
    /**
     * True when the arguments or the conversation mark the chat as outgoing SMS. Message taps then
     * open no menu, the call, video and shared media items are left out of the menu, and the send
     * button stays visible. A presence update for this chat clears it.
     */
    private var isOutgoinSMS = false
    /**
     * Left-handed layout flag from OrientationManager, passed to the BottomSheet and
     * ConversationScreen constructors.
     */
    private var leftHandedMode = false
    /**
     * Blinking fade on the record mic icon. startRecordBlinking replaces it and stopRecordBlinking
     * cancels it.
     */
    private var recordIconBlinkAnim: ObjectAnimator? = null
    /**
     * Two-hour CountDownTimer that updates the record time label and the visualizer every 100 ms
     * while recording.
     */
    private var recordTimer: CountDownTimer? = null
    /**
     * Search bar view last passed to showToolbarSearchView. setCount hides it while messages are
     * selected and shows it again when selection ends in search mode; onPause makes it visible and
     * leaves search mode if it was hidden.
     */
    private var searchView: View? = null
    /**
     * Whether the scroll position calls for the scroll-down button. Recording hides the button,
     * and this flag lets it come back afterwards.
     */
    private var showScrollButton = false

    /**
     * Creates a new screen-dim wake lock and acquires it without a timeout. Only a weak reference
     * to the lock is kept in wakeLock, and release() lets it go if it is still reachable and held.
     */
    @SuppressLint("WakelockTimeout")
    fun acquire() {
        val powerManager = activity?.getSystemService(Context.POWER_SERVICE) as PowerManager?
        if (powerManager != null) {
            wakeLock = WeakReference(powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "by record"))
            if (wakeLock != null && wakeLock!!.get() != null && wakeLock!!.get()!!.isHeld) {
                return
            }
            wakeLock?.get()?.acquire()
        }
    }

    /**
     * Leaves search mode when the toolbar search bar is visible or isInSearchMode is set. It hides
     * both search views, closes the search-by layout, clears the highlighted result, resets
     * searchBy and the adapter key, and redraws the list. Returns true only when it did this,
     * which tells onBack whether the back press was used up.
     */
    private fun backFromSearchMode(): Boolean {
        val isSearchBarVisible = toolbarSearchView?.searchBar?.visibility == View.VISIBLE
        if (isSearchBarVisible || isInSearchMode) {
            isInSearchMode = false
            hideSearchBottomView()
            hideToolbarSearchView(toolbarSearchView?.searchBar)
            closeSearchByLayout(true)
            _currentSearchedMessageId = -1L
            searchBy = SearchBy.MESSAGE
            val searchBy = searchBy
            searchBy.let {
                conversationAdapter?.setSearchKey("", it)
            }
            conversationAdapter?.notifyDataSetChanged()
            // Puts back the theme that setSearchTheme replaced with SearchChatTheme.
            activity?.setTheme(R.style.AppTheme)
            return true
        }
        return false
    }

    /**
     * Copied from ConversationManager at construction. When it is true, hideContactList and
     * viewDidAppear skip fetching the user profile from the server.
     */
    private var isOptimizedConversation = false
    var conversationAdapter: ConversationAdapter? = null
    /**
     * Horizontal distance, 20 dp, that a finger must travel to the right before the swipe-back
     * drag begins.
     */
    private val DELTA_FOR_SCROLL_START = getDp(20).toFloat()
    /**
     * During a drag, vertical drift of more than 30 dp up or down cancels swipe-back and animates
     * the screen back to x = 0.
     */
    private val MAX_DELTA_FOR_SCROLL_Y = getDp(30).toFloat()

    private var callMenuItem: MenuItem? = null
    private var videoCallMenuItem: MenuItem? = null
    private var shareMenuItem: MenuItem? = null
    private var callItem: MenuItem? = null
    /**
     * The conversation on screen. changeConversation replaces a null with a new empty conversation
     * marked isNew.
     */
    internal var conversation: Conversation? = null
    /**
     * Backing field for lottieAnimationView.
     */
    private var _lottieAnimationView: LottieAnimationView? = null
    private val closeSearchByHandler = Handler(Looper.getMainLooper())
    private var toolBarRLayout: RelativeLayout? = null

    /**
     * Measures the soft keyboard for this screen. It is created in onCreateView, started after the
     * first layout, given this fragment as observer in onResume, detached in onPause and closed in
     * onDestroy.
     */
    private var keyboardHeightProvider: ZKeyboardHeightProvider? = null
    /**
     * Keyboard height saved earlier under Constants.KEYBOARD_HEIGHT. onCreate reads it with 0 as
     * the default, and it is passed to the BottomSheet constructor.
     */
    private var keyBoardHeightFromShared = 0
    internal var conversationScreen: ConversationScreen? = null

    /**
     * Listener passed to ChatSensor.startRaiseToEarSensors; createSensor replaces it with a new
     * one on each call.
     */
    internal var chatSensorListener: ChatSensorPresenterListener? = null
    /**
     * Set by checkNumber for single chats.
     */
    private var callIconVisibility = false
    var filterableContactsAdapter: FilterableContactsAdapter? = null
    /**
     * Contact picker shown for a new conversation; it is non-null only between showContactList and
     * hideContactList.
     */
    private var contactsListFragment: ScreenTabContacts? = null

    /**
     * 50 by default; the init block raises it to 100 above Lollipop.
     */
    internal var loadMessagesCount: Int = 50

    /** The signed-in user's number. */
    internal val username: String?
        get() = ZangiEngineUtils.getCurrentRegisteredUserId()
    internal var imageBrowserClickTime: Long = 0
    /**
     * When false, onPrepareOptionsMenu leaves the menu untouched and setStatusBarColor does
     * nothing. Both setters further down write it.
     */
    internal var inVisibleMenuFromImageBrowser: Boolean = true

    private val PLAY_OPEN = 1001
    private val PLAY_SWITH = 1002
    private val PLAY_CLOSE = 1003

    internal var toolbarSearchView: ToolbarSearchView? = null
    /**
     * Holds the result of checkNumberIsBlocked, which is true when the number is not stored as
     * blocked. Touch-down starts a recording, and touch-up finishes one, only while this is true.
     */
    private var isBlocked = false
    /**
     * Weak reference to the wake lock taken by acquire(); nothing else in this class holds the
     * lock.
     */
    private var wakeLock: WeakReference<PowerManager.WakeLock>? = null

    // -1 until read from settings, then 1 (on) or 0 (off)
    private var isTurnChatSounds: Int = -1
    /**
     * Message id to scroll to; -1 means none. scrollByMsgId acts only on 0 or more and then sets
     * it back to -1, so setScrollMsgID must be called first.
     */
    private var mScrollMsgID: Long = -1L
    /**
     * Voice recording state, also read by ChatSensor. It is NONE when idle, PROCESS while the
     * recorder is starting or a draft is kept, RECORD once recording runs, and LOCK after the user
     * locks a hold-to-record session.
     */
    override var recordState: ChatSensor.RECORD_STATE = ChatSensor.RECORD_STATE.NONE
    /**
     * Height of the not-in-contacts strip, 30 dp. It is also the extra divider margin while that
     * strip shows.
     */
    private var addContactHeight = getDp(30)
    /**
     * Kind of the current search. It is MESSAGE by default, CONTACTS after searchByContactClick
     * and DATE after searchByDateClick, and it returns to MESSAGE on cancel, clear, no result or
     * leaving search.
     */
    private var searchBy: SearchBy = SearchBy.MESSAGE
    /**
     * Raise-to-ear sensor, created by createSensor only for conversations that are not new.
     */
    private var chatSensor: ChatSensor? = null
    /**
     * Input text saved in onStop while the GIF tab was open and edited. onResume writes it back
     * into the input, so a GIF search survives leaving the screen.
     */
    private var gifSearchText: String? = null

    /**
     * Instant chosen in the date picker, keeping the current time of day. It is used as the date
     * search key and for the toolbar label.
     */
    private var selectedDateInMillis: Long? = null
    /**
     * Name and number picked in contact search. The label shows the first, or the second when the
     * first is empty.
     */
    private var searchedContact: Pair<String, String>? = null
    /**
     * Keeps the current time of day and sets the picked year, month and day. It stores that
     * instant, then starts a date search keyed by its millisecond value as text.
     */
    private val onDateSetListener: DatePickerDialog.OnDateSetListener = object : DatePickerDialog.OnDateSetListener {
        override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
            val calendar = Calendar.getInstance()
            // The picker's month is 0-based, like Calendar's, so it is copied unchanged.
            calendar.set(Calendar.YEAR, view.year)
            calendar.set(Calendar. MONTH, view.month)
            calendar.set(Calendar.DAY_OF_MONTH, view.dayOfMonth)
            selectedDateInMillis = calendar.timeInMillis
            // Without a search holder there is no search to feed, so only the date is kept.
            if (chatSearchHolder == null) {
                return
            }
            // The band the picker hid comes back to show the jump's result.
            getBottomSheet()?.showBottomSearchView()
            chatSearchHolder?.setCurrentSearchKey(selectedDateInMillis.toString(), true, searchBy)
        }
    }
    /**
     * Where the current recording began. onRecordTouchDown sets CLICK, and recordStateChanged runs
     * the timer and the cleanup only for CLICK recordings.
     */
    internal var recordFrom: ChatSensor.RECORD_FROM = ChatSensor.RECORD_FROM.NONE
    /**
     * Styled value of a contact or date search, appended after the fixed label in the toolbar
     * field.
     */
    private var searchResultSpannable: Spannable? = null
    /**
     * Fixed label placed before the contact name or date in the toolbar field; it is colored white
     * when used.
     */
    private var fromSpannable: Spannable = SpannableString("From: ")
    /**
     * Cancelling the date picker brings the bottom search view back and falls back to text search.
     */
    private val datePickerDialogCancelListener = object : DialogInterface.OnCancelListener {
        override fun onCancel(dialog: DialogInterface) {
            getBottomSheet()?.showBottomSearchView()
            searchBy = SearchBy.MESSAGE
        }
    }

    private val datePickerDialogShowListener = DatePickerShowListener(this)

    /**
     * True while the group has an open call that this device is not in. The status strip then
     * shows in GROUP mode and the divider gets the extra margin.
     */
    internal var groupCallIsExist = false

    /**
     * Message id of the highlighted search hit, -1 when there is none. setCurrentSearchedMessageId
     * keeps it in step with the adapter.
     */
    private var _currentSearchedMessageId: Long = -1L
    /**
     * Toolbar height read when the search-by layout opens; the layout slides down by this many
     * pixels.
     */
    private var searchLayoutHeight: Int = -1
    /**
     * Set to false in onCreate when a search target id is pending, and back to true when
     * getMessages runs.
     */
    private var isSearchItemLoaded = true

    /**
     * Date label currently on the floating footer. An empty string keeps the footer hidden, and it
     * is reset when the list reaches its first item.
     */
    private var date: String = ""
    /**
     * Number of rows from the end of the list within which the scroll-down button is hidden.
     */
    private val POSITION_HIDE_SHOW_SCROLL_BUTTON = 3
    /**
     * Voice id under which the unsent draft recording is played, so updateRecordedAudio can tell
     * the draft preview from a message being played.
     */
    private val MSG_ID = "withoutMsgId"

    // Slides the search layout back up and hides it (the reverse of openSearchAnimRunnable).
    private val closeSearchBarRunnable = Runnable {
        getConversationScreen()?.searchLayout?.animate()?.cancel()
        getConversationScreen()?.searchLayout?.translationY = 0f
        getConversationScreen()?.searchLayout?.visibility = View.GONE
    }

    /**
     * Main-thread handler for the delayed openSearchAnimRunnable. openSearchByLayout and
     * closeSearchByLayout both remove pending posts from it first.
     */
    private val openSearchByHandler = Handler(Looper.getMainLooper())

    // Shows the search layout (with the search-by-contact row only for groups) and slides it in
    private val openSearchAnimRunnable = object : Runnable {
        override fun run() {
            getConversationScreen()?.searchLayout?.clearAnimation()
            getConversationScreen()?.searchLayout?.animate()?.cancel()
            val isGroup = getConversation()?.isGroup == true
            if (isGroup) {
                getConversationScreen()?.searchByContactLayout?.visibility = View.VISIBLE
            } else {
                getConversationScreen()?.searchByContactLayout?.visibility = View.GONE
            }
            // The layout moves down by one toolbar height, so it sits right under the toolbar.
            searchLayoutHeight = UIUtils.getToolbarHeight(context)
            getConversationScreen()?.searchLayout?.visibility = View.VISIBLE
            getConversationScreen()?.searchLayout?.animate()
                ?.setDuration(150L)
                ?.translationY(searchLayoutHeight.toFloat())
                ?.setListener(null)
        }
    }

    private var conversationTitleView: ConversationTitleView? = null
    /**
     * Messages loaded in onCreate, before the adapter exists. setMessagesToAdapter uses them once,
     * then clears this so later calls read the storage again.
     */
    private var msgList: List<ZangiMessage>? = null

    /**
     * Main-looper handler used to start the blinking after the record timer has been created.
     */
    internal val currentHandler = CurrentHandler(Looper.getMainLooper())

    /**
     * When set, viewDidAppear cancels the reply view instead of restoring the stored reply, then
     * clears the flag.
     */
    private var isForceDeleteReplyView = false

    /**
     * Message id to jump to, taken from ConversationManager.pendingSearchId. While it is set,
     * onResume shows the search progress layout; scrollToMsgId consumes it.
     */
    private var mSearchedMsgId: Long? = null

    /**
     * Click callback for the contact picker. The first argument is the jid or null, the second a
     * number or email, and both go to the Any overload of contactItemClickFunctional.
     */
    private val mClickCallBacksObj = object : ClickCallBacksObj {
        override fun onClick(clickedObject: Any, secondOptionalObject: Any?) {
            contactItemClickFunctional(clickedObject, secondOptionalObject)
            Log.d(TAG, "ClickCallBacksObj = $clickedObject")
            Log.d(TAG, "ClickCallBacksObj = $secondOptionalObject")
        }

        override fun onLongClick(longLickObj: Any) {
        }
    }

    /**
     * Built on first read and added to toolBarRLayout, so the toolbar layout must already exist;
     * setCount and the isShow methods check appBar first. Buttons go into a LinkedHashMap whose
     * insertion order is the display order: reply, delete, copy, info, forward in left-to-right
     * layouts, and the mirror image in RTL, with forward first and reply last.
     */
    private val extandedBar: ExtendedBar
        get() {
            if (_extandedBar == null) {
                val buttons = LinkedHashMap<Int?, Int?>()
                if (isRtl) {
                    buttons[ConversationViewExtendBarTags.FORWARD_BUTTON.value] = R.drawable.ic_action_forward
                } else {
                    buttons[ConversationViewExtendBarTags.REPLY_BUTTON.value] = R.drawable.ic_action_reply
                }
                buttons[ConversationViewExtendBarTags.DELETE_BUTTON.value] = R.drawable.ic_action_delete
                buttons[ConversationViewExtendBarTags.COPY_BUTTON.value] = R.drawable.ic_action_copy
                buttons[ConversationViewExtendBarTags.INFO_BUTTON.value] = R.drawable.ic_action_info
                if (isRtl) {
                    buttons[ConversationViewExtendBarTags.REPLY_BUTTON.value] = R.drawable.ic_action_reply
                } else {
                    buttons[ConversationViewExtendBarTags.FORWARD_BUTTON.value] = R.drawable.ic_action_forward
                }
                val context = activity
                _extandedBar = if (context != null) ExtendedBar(context, buttons) else ExtendedBar(MainApplication.getMainContext(), buttons)
                _extandedBar!!.setDelegate(this)
                toolBarRLayout!!.addView(_extandedBar)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    _extandedBar!!.layoutParams = _extandedBar!!.layoutParams as RelativeLayout.LayoutParams
                }
            }
            return _extandedBar!!
        }

    /**
     * Looked up from conversationScreen on first read and handed to the bottom sheet's group as
     * its lock view. While conversationScreen is null it stays null, and the lookup repeats on the
     * next read.
     */
    private val lottieAnimationView: LottieAnimationView?
        get() {
            if (_lottieAnimationView == null) {
                _lottieAnimationView = conversationScreen?.lottieAnimationView
                bottomSheet?.mFantasticGroup?.setLockView(_lottieAnimationView)
            }
            return _lottieAnimationView
        }

    private val tag = ConversationView::class.java.simpleName

    /**
     * Runs at construction, before onCreate. It takes the pending search id, the optimized flag
     * and the pending conversation from ConversationManager, falling back to its current
     * conversation, and changeConversation turns a null into a new empty conversation.
     */
    init {
        initAlphaAnimationDateFooter()
        mSearchedMsgId = ConversationManager.pendingSearchId
        isOptimizedConversation = ConversationManager.isOptimizedConversation
        val conversation = ConversationManager.takePendingConversation() ?: ConversationManager.currentConversation
        changeConversation(conversation)
        reloadSettingsForChat()
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            loadMessagesCount = 100
        }
    }

    /**
     * Plain Handler subclass bound to the given looper; currentHandler uses the main looper.
     */
    internal class CurrentHandler constructor(looper: Looper) : Handler(looper)

    enum class Action {
        OPEN_KEYBOARD, OPEN_EMOTIONS, CLOSE
    }

    /**
     * Codes for the messageType of sendMessageFromChatScreen, plus a request code for the gallery
     * browser.
     */
    companion object {
        const val REQUEST_CODE_FOR_APPLICATION_GALLERY_BROWSER = 500
        const val TEXT_GSM_MESSAGE = -1
        const val TEXT_MESSAGE = 0
        const val FILE_MESSAGE = 1
        const val AUDIO_MESSAGE = 2
        const val STICKER_MESSAGE = 3
        const val LOCATION_MESSAGE = 4
    }

    /**
     * Builds the app bar with the toolbar layout inside and adds it to conversationScreen.
     * createConversationScreen must have run and its contentLayout must exist, because both are
     * dereferenced with !!.
     */
    private fun createAppBarLayout() {
        appBar = AppBarLayout(requireContext())
        appBar!!.id = R.id.conversation_appbar_id
        appBar!!.context.setTheme(R.style.AppTheme_AppBarOverlay)
        appBar!!.setBackgroundColor(ContextCompat.getColor(MainApplication.mainContext, R.color.app_main_color))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            appBar!!.outlineProvider = null
        }

        val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        appBar!!.layoutParams = layoutParams
        createToolBarLayout(appBar!!)
        conversationScreen!!.addView(appBar)

        val contentRL = conversationScreen!!.contentLayout!!
        val flp = contentRL.layoutParams as RelativeLayout.LayoutParams
        // This rule is added after createConversationToolBar's BELOW-divider rule on the same
        // layout params. RelativeLayout keeps one anchor per rule, so the content ends up below
        // the app bar.
        flp.addRule(RelativeLayout.BELOW, R.id.conversation_appbar_id)
    }

    /**
     * Turns keyboard height reports into one saved height. A negative report is remembered; a
     * positive one has the absolute value of the last negative one added, so -48 followed by 800
     * gives 848. The result goes to the bottom sheet and into settings only when it is positive
     * and differs from what the bottom sheet already has.
     */
    private fun changeFloatingActionButtonPosition(value: Int) {
        if (value < 0) {
            negativeHeight = value
        }
        if (value > 0) {
            keypadMaxHeight = value + (negativeHeight?.let { Math.abs(it) } ?: 0)
        }
        if ((bottomSheet?.mKeyBoardHeight == keypadMaxHeight) || value <= 0) {
            return
        }

        bottomSheet?.mKeyBoardHeight = keypadMaxHeight

        getConfigurationService().putInt(Constants.KEYBOARD_HEIGHT, keypadMaxHeight, true)
    }

    /**
     * Collapses the toolbar search action view when the search item exists; returns whether it
     * did.
     */
    private fun collapseSearchView(): Boolean {
        if (searchItem != null) {
            searchItem!!.collapseActionView()
            searchItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
            return true
        }
        return false
    }

    /**
     * Needs a context. The bottom sheet gets only a weak reference to this screen as its delegate.
     */
    private fun createBottomSheet() {
        if (context != null) {
            bottomSheet = BottomSheet(context!!, leftHandedMode, isOutgoinSMS, keyBoardHeightFromShared, conversation)
            bottomSheet!!.delegate = WeakReference(this)
        }
    }

    /**
     * Must run after createConversationScreen, because it attaches the adapter to that screen's
     * recycler view. searchBy NONE keeps any highlight off until a search sets a key.
     */
    private fun createConversationAdapter() {
        conversationAdapter = ConversationAdapter(activity, activity, conversationScreen, false)
        conversationAdapter?.delegate = MessageActionHandler(this)
        conversationAdapter?.searchBy = SearchBy.NONE
        conversationAdapter?.messageClickHandler =  this
        conversationScreen?.recyclerView?.adapter = conversationAdapter
    }

    /**
     * Creates the screen view, adds the bottom sheet to its content layout and links the two both
     * ways. It is synchronized on this fragment, as startRecordTimer and stopRecordTimer are.
     */
    @Synchronized
    private fun createConversationScreen() {
        conversationScreen = ConversationScreen(context!!, leftHandedMode, false)
        conversationScreen!!.bottomSheet = bottomSheet
        conversationScreen!!.isClickable = true
        conversationScreen!!.delegate = this

        if (bottomSheet != null) {
            val contentLayout = conversationScreen!!.contentLayout
            contentLayout?.addView(bottomSheet)
        }
        val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        conversationScreen!!.layoutParams = layoutParams
        bottomSheet?.conversationScreen = conversationScreen
    }

    /**
     * Shows the floating date footer only when there is a date label, the caller asks for it, and
     * the first visible row is not already showing its own date. Otherwise it hides the footer at
     * once with a zero-length fade. dateFooterView must exist, because it is dereferenced with !!.
     */
    private fun changeDateFooterVisibility(show: Boolean) {
        if (date.isNotEmpty() && show && !isDataFooterOnDateBubble()) {
            conversationScreen?.dateFooterView!!.visibility = View.VISIBLE
            conversationScreen?.dateFooterView!!.animate().alpha(1f)
        } else {
            conversationScreen?.dateFooterView!!.visibility = View.GONE
            conversationScreen?.dateFooterView!!.animate().alpha(0f).duration = 0
        }
    }

    /**
     * Acts only when recordState is not NONE. It resets the state and the record views, deletes
     * the output file only when the voice preview is visible, and gives the input back. The mic
     * icon is set back to gray in every case.
     */
    private fun cancelVoiceRecordeProcess() {
        if (recordState != ChatSensor.RECORD_STATE.NONE) {
            setRecordState(ChatSensor.RECORD_STATE.NONE)
            hideRecorderVisualizerView()
            hideLockView(true)

            if (getRecordService().outPutFileName != null) {
                if (bottomSheet?.isVoiceViewVisible() == true) {
                    getRecordService().deleteRecord(getRecordService().outPutFileName)
                }
            }

            bottomSheet?.correctMessageInput()
            bottomSheet?.hideVoicePlayView()
            bottomSheet?.let { it.mFantasticGroup?.setCanDrag(true) }
            bottomSheet?.let { it.mFantasticGroup?.scaleDownMicLayout() }
            bottomSheet?.let { it.messageInput?.requestFocus() }
        }
        bottomSheet?.let { it.sendImageVoice?.setImageBitmap(DrawableManager.bottomSheetMicIconGray) }
    }

    /**
     * Keeps conversation non-null: a null argument becomes a new empty Conversation marked isNew.
     */
    private fun changeConversation(conversation: Conversation?) {
        if (conversation == null) {
            this.conversation = Conversation()
            this.conversation!!.isNew = true
        } else {
            this.conversation = conversation
        }
    }

    /**
     * Reopens an edit in progress. editMessageId is a row id stored as text by
     * saveIncompleteAndDraftText; text that is not a number is looked up as -1. Only a message
     * found in storage closes search, opens the keypad and puts the input into edit mode.
     */
    private fun checkHasEditOrNo(conversation: Conversation?) {
        if (!isAdded) {
            return
        }
        if (conversation?.editMessageId != null) {
            val editMsgId = conversation.editMessageId
            val message = ZangiEngine.getInstance().getMessageStorage().getMessageByRowId(editMsgId!!.toLongOrNull() ?: -1L)
            if (message != null) {
                closeSerchViewAndBottomSheetBackToFirstState()
                showKeyPad(bottomSheet?.messageInput)
                conversationAdapter?.editSelectedMessage(message)
            }
        }
    }

    /**
     * Reopens a reply in progress from replyMessageId in the same way. A found message goes
     * through onManuReplyButtonClick with emoji handling on.
     */
    private fun checkHasReplyOrNo(conversation: Conversation?) {
        if (!isAdded) {
            return
        }
        if (conversation?.replyMessageId != null) {
            val replyMsgId = conversation.replyMessageId
            val message = ZangiEngine.getInstance().getMessageStorage().getMessageByRowId(replyMsgId!!.toLongOrNull() ?: -1L)

            if (message != null) {
                onManuReplyButtonClick(true, message)
            }
        }
    }

    /**
     * Returns false and shows the blocked-contact alert when storage has the number as blocked.
     * Null numbers, numbers of one character and numbers that are not blocked return true.
     */
    private fun checkNumberIsBlocked(number: String?): Boolean {
        if (number != null && number.length > 1) {
            if (ZangiEngine.getInstance().getMessageStorage().isBlocked(number)) {
                CallHelper.blockedContactCallOrSendMessageAlert(activity, number, null)
                return false
            }
        }
        return true
    }

    /**
     * Returns null for a null or empty jid. For a group, the jid itself is the number; otherwise
     * the jid is converted to E.164 without the plus using the current zip code, and the call icon
     * is turned on. When no conversation is set, it is first looked up by this jid.
     */
    private fun checkNumber(jid: String?): String? {
        if (jid == null || jid.isEmpty()) {
            return null
        }

        val number: String?
        if (conversation == null) {
            conversation = ZangiEngine.getInstance().getMessageStorage().getConversationByJid(jid)
            if (conversation != null) {
                changeConversation(conversation)
            }
        }
        if (conversation != null && conversation!!.isGroup) {
            number = jid
        } else {
            number = ZangiEngineUtils.getE164WithoutPlus(jid, ZangiEngineUtils.getZipCode(), false)
            callIconVisibility = true
            showCallIcon(true)
        }
        return number
    }

    /**
     * Runs only when the conversation has unread messages. It zeroes the stored count, hides the
     * message notification for this chat and zeroes the in-memory count, and then writes the
     * stored count once more after the in-memory one.
     */
    private fun clearBadges() {
        if ((conversation?.unreadMsgCount ?: 0) > 0) {
            ZangiEngine.getInstance().getMessageStorage().setUnreadMessageCount(0, conversation)
            ZangiEngine.getInstance().hideMsgNotificationFromDeleteConversation(conversation?.conversationJid)
            conversation?.unreadMsgCount = 0

            ZangiEngine.getInstance().getMessageStorage().setUnreadMessageCount(0, conversation)
        }
    }

    /**
     * Cancels a pending delayed open of the search-by layout. With withContactList true it also
     * hides that layout and the contact filter list; otherwise only the pending open is dropped.
     */
    private fun closeSearchByLayout(withContactList: Boolean) {
        openSearchByHandler.removeCallbacks(openSearchAnimRunnable)
        _closeWithContactList = withContactList
        if (withContactList) {
            if (conversationScreen != null) {
                val searchLayout = conversationScreen!!.searchLayout
                searchLayout?.visibility = View.GONE
            }
            if (conversationScreen != null) {
                val listView = conversationScreen!!.contactFilterListView
                listView?.visibility = View.GONE
            }
        }
    }

    /**
     * A null jid goes to inputFocusLost with an empty number, which returns without doing
     * anything. Any other jid is cast to String and handled by the String overload.
     */
    private fun contactItemClickFunctional(jid: Any?, number: Any?) {
        if (jid == null) {
            inputFocusLost("", number as String?)
        } else {
            contactItemClickFunctional(jid as String, number as String?)
        }
    }

    /**
     * Makes the title view the activity's support action bar, so the host must be an
     * AppCompatActivity. It sets the first subtitle by conversation kind: the member list for
     * groups, the system status, or a tap-for-info hint. It also computes contactIsExist and
     * groupCallIsExist, which place the divider one toolbar height down or that plus the status
     * strip.
     */
    private fun createConversationToolBar() {
        conversationTitleView = ConversationTitleView(context, false)
        appBarHeight = UIUtils.getToolbarHeight(context)
        val paramsToolbar = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            appBarHeight
        )

        conversationTitleView!!.setLayoutParams(paramsToolbar)
        conversationTitleView!!.setPopupTheme(R.style.AppTheme_PopupOverlay)
        conversationTitleView!!.setSubtitleTextAppearance(context, R.style.ToolbarSubtitleAppearance)
        conversationTitleView!!.setTitleTextAppearance(context, R.style.ToolbarTitleAppearance)
        conversationTitleView?.setDelegate(WeakReference(this))

        val appCompatActivity = activity as AppCompatActivity
        appCompatActivity.setSupportActionBar(conversationTitleView)
        val ab = appCompatActivity.supportActionBar
        ab?.setDisplayHomeAsUpEnabled(true)
        (appCompatActivity.supportActionBar)?.setDisplayShowTitleEnabled(true)
        // Needed so that the options menu callbacks reach this fragment.
        setHasOptionsMenu(true)

        if (conversation != null && conversation!!.isGroup) {
            conversationTitleView?.setOnlineStatus(
                ConversationTitleView.OnlineStatusEnum.GROUP,
                conversation?.getConversationMembersString(
                    getString(R.string.members_lowercase_text),
                    getString(R.string.group_delete_title)
                ) ?: ""
            )

        } else if (conversation != null && conversation!!.isSystemMessage) {
            conversationTitleView?.setOnlineStatus(
                ConversationTitleView.OnlineStatusEnum.SYSTEM_MESSAGE,
                null
            )

        } else {
            conversationTitleView?.setOnlineStatus(
                ConversationTitleView.OnlineStatusEnum.TAB_FOR_INFO,
                null
            )
        }

        appBarDivider = View(context)
        appBarDivider!!.id = R.id.conversation_appbar_divider
        val divederParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getDp(3))
        // Read left to right across the ||: a saved contact found by number or email, a group, or
        // a personal chat all count as existing.
        contactIsExist = ContactList.getContactByFullNumberOrEmail(
            conversation?.conversationJid,
            conversation?.displayEmail
        ) != null || conversation != null && conversation!!.isGroup || conversation!!.isPersonal
        if (conversation != null && conversation!!.isGroup) {
            // Looks up the group's recent entry by group id; groupId must be set for groups,
            // because it is dereferenced with !!.
            val callInGroup = ZangiEngine.getInstance().getMessageStorage().getRecentById(conversation!!.groupId!!)
            // A recent entry whose start and end times are equal is a call still open. If it is
            // this device's current session, it does not count.
            groupCallIsExist = if (callInGroup != null && callInGroup.startTime - callInGroup.endTime == 0L && AVSession.getCurrentSession()?.id != callInGroup.callId) {
                true
            } else {
                false
            }
        }
       // With a 56 dp toolbar, the divider sits 56 dp down, or 86 dp when the 30 dp strip must
       // show for an unknown contact or an open group call.
       if (contactIsExist && !groupCallIsExist) { divederParams.topMargin = appBarHeight }
        else {
            divederParams.topMargin = appBarHeight + addContactHeight }

        appBarDivider?.setBackgroundResource(R.drawable.conversation_app_bar_shadow)
        appBarDivider?.setLayoutParams(divederParams)
        toolBarRLayout!!.addView(conversationTitleView!!)

        conversationScreen?.addView(appBarDivider!!)
        val params = conversationScreen!!.contentLayout!!.layoutParams as RelativeLayout.LayoutParams
        params.addRule(RelativeLayout.BELOW, R.id.conversation_appbar_divider)
    }

    /**
     * Creates the strip under the toolbar. For single chats it says that the email or number is
     * not in contacts; for groups it shows group status. A tap opens contact info when the contact
     * exists; otherwise the strip's close button hides and removes it for this screen, and a tap
     * anywhere else opens add-contact with the display number and email.
     */
    private fun createPhoneOrEmailStatusView() {
        val chatStatusView = if (conversation != null && conversation!!.isGroup) InChatContactAndGroupStatusView.ChatStatus.GROUP else InChatContactAndGroupStatusView.ChatStatus.SINGLE
        _phoneOrEmailStatus = if (context != null) {
            InChatContactAndGroupStatusView(context!!, chatStatusView)
        } else {
            InChatContactAndGroupStatusView(MainApplication.getMainContext(), chatStatusView)
        }

        if (chatStatusView == InChatContactAndGroupStatusView.ChatStatus.SINGLE) {
            // An email on the contact number selects the email wording; otherwise the number
            // wording is used.
            if (conversation?.contactNumber?.email != null && !conversation?.contactNumber?.email.isNullOrEmpty()) {
                _phoneOrEmailStatus?.setPhoneOrEmailText(MainApplication.getMainContext().getString(R.string.this_email_is_not_in_your_contacts))
            } else {
                _phoneOrEmailStatus?.setPhoneOrEmailText(MainApplication.getMainContext().getString(R.string.this_number_is_not_in_your_contacts))
            }
        }

        val paramsToolbar = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            addContactHeight
        )
        // The strip sits directly under the toolbar.
        paramsToolbar.topMargin = appBarHeight
        _phoneOrEmailStatus?.setLayoutParams(paramsToolbar)

        if (toolBarRLayout != null) {
            toolBarRLayout!!.addView(_phoneOrEmailStatus!!)
        }
        _phoneOrEmailStatus?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (contactIsExist) {
                    // Contact info does not open while messages are still loading.
                    if (!conversationScreen!!.isLoadingMessages) {
                        openContactInfo()
                    }
                } else {
                    if (v.id == R.id.tv_close) {
                        _phoneOrEmailStatus!!.visibility = View.GONE
                        contactIsExist = true
                        conversationScreen!!.contactIsExist = true
                        toolBarRLayout?.removeView(_phoneOrEmailStatus)

                    } else {
                        AbstractZangiActivity.startAddContactActivity(activity, conversation?.displayNumber, conversation?.displayEmail, "")
                    }
                }
            }
        })
    }

    /**
     * Starts a search session for this conversation. The listener moves found messages into the
     * adapter and updates the bottom search view's counter and arrows. For contact and date
     * searches it writes the "From: " label and the chosen value into the toolbar field and locks
     * the field against typing. The method then schedules the search-by layout and shows the
     * bottom search view.
     */
    private fun createSearchHolder() {
        chatSearchHolder = ChatSearchHolder(context, conversation?.conversationJid, object : ChatSearchListener {
            override fun setholderItems(items: MutableList<ZangiMessage>?) {
                // Found messages replace the adapter's items.
                setAdapterItems(items, true)
                when (searchBy) {
                    SearchBy.CONTACTS -> {
                        if (!TextUtils.isEmpty(searchedContact?.first)) {
                            searchResultSpannable = SpannableString(searchedContact?.first)
                        } else {
                            searchResultSpannable = SpannableString(searchedContact?.second)
                        }
                    }
                    SearchBy.DATE -> {
                        val calendar = Calendar.getInstance()
                        calendar.timeInMillis = selectedDateInMillis!!

                        val year = calendar.get(Calendar.YEAR)
                        // Calendar's 0-based month is shifted by one for the label, so month index
                        // 2 prints as 3.
                        val month = calendar.get(Calendar.MONTH) + 1
                        val day = calendar.get(Calendar.DAY_OF_MONTH)
                        searchResultSpannable = SpannableString(year.toString() + "." + month.toString() + "." + day.toString())
                    }
                    else -> {}
                }

                if (searchBy == SearchBy.CONTACTS || searchBy == SearchBy.DATE) {
                    // The spans are set on each result; SPAN_EXCLUSIVE_EXCLUSIVE keeps text added
                    // at either edge unstyled.
                    fromSpannable.setSpan(ForegroundColorSpan(Color.WHITE), 0, fromSpannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    toolbarSearchView?.searchEditText?.setText(fromSpannable)
                    if (searchResultSpannable != null) {
                        searchResultSpannable!!.setSpan(ForegroundColorSpan(resources.getColor(R.color.search_view_text_color)), 0, searchResultSpannable!!.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    toolbarSearchView?.searchEditText?.append(searchResultSpannable)
                    toolbarSearchView?.searchEditText?.isCursorVisible = false
                    // The field shows a fixed choice rather than typed text, so it is locked;
                    // opening search from the menu unlocks it.
                    toolbarSearchView?.searchEditText?.enableInput(false)
                }
            }

            override fun setSearchKey(_searchKey: String) {
                // A new key clears the result text before the adapter highlights the key.
                bottomSheet?.getBottomSearchView()?.showSearchResultInfoText("")
                conversationAdapter?.setSearchKey(_searchKey, searchBy)
            }

            // With no hit, the arrows are turned off, the search falls back to an empty text key,
            // the highlight is cleared and the no-results text is shown.
            override fun notFounded() {
                Log.info("CHAT_SEARCH ", "notFounded")
                bottomSheet?.getBottomSearchView()?.disableSearchArrowButtons()
                searchBy = SearchBy.MESSAGE
                chatSearchHolder?.setCurrentSearchKey("", true, searchBy)
                setCurrentSearchedMessageId(-1)
                conversationAdapter?.setSearchKey("", searchBy)
                bottomSheet?.getBottomSearchView()?.disableSearchArrowButtons()
                conversationAdapter?.notifyDataSetChanged()
                context?.let {
                    bottomSheet?.getBottomSearchView()?.showSearchResultInfoText(it.getString(R.string.no_results))
                }
            }

            // The label counts from the opposite end to the position. With 5 results, position 0
            // shows "5 of 5" and turns off the down arrow, and position 4 shows "1 of 5" and turns
            // off the up arrow; positions 1 and 3 turn back on the arrow that the ends turned off.
            override fun goToMessage(msgId: Long, currentSeacrhPos: Int, resultCount: Int) {
                val index = resultCount - currentSeacrhPos

                setCurrentSearchedMessageId(msgId)
                setScrollMsgID(msgId)

                if (currentSeacrhPos == 0){
                    bottomSheet?.getBottomSearchView()?.disableSearchDownButton(searchBy)
                } else if (currentSeacrhPos == 1){
                    bottomSheet?.getBottomSearchView()?.enableSaerchDownButton(searchBy)
                }

                if (currentSeacrhPos == resultCount-1){
                    bottomSheet?.getBottomSearchView()?.disableSearchUpButton(searchBy)
                } else if (currentSeacrhPos == resultCount-2){
                    bottomSheet?.getBottomSearchView()?.enableSearchUpButton(searchBy)
                }

                bottomSheet?.getBottomSearchView()?.showSearchResultInfoText((index).toString() + " of " + resultCount.toString())
                Log.info("CHAT_SEARCH ", "goToMessage " + (index).toString() + " of " + resultCount.toString())

                // The search-by layout is closed before scrolling, so it does not cover the hit.
                closeSearchByLayout(true)
                conversationAdapter?.notifyDataSetChanged()
                // scrollByMsgId scrolls only after setScrollMsgID, which is called above.
                scrollByMsgId(msgId)
            }

            // Shows the hit count. With more than one hit, text search turns on the down arrow,
            // while contact and date searches turn on the up arrow.
            override fun onFound(resultCount: Int) {
                Log.info("CHAT_SEARCH ", "onFound " + resultCount.toString())
                bottomSheet?.getBottomSearchView()?.showSearchResultInfoText(resultCount.toString())
                if (resultCount > 1) {
                    when (searchBy) {
                        SearchBy.MESSAGE -> bottomSheet?.getBottomSearchView()?.enableSearchArrowDownButton()
                        SearchBy.CONTACTS, SearchBy.DATE -> bottomSheet?.getBottomSearchView()?.enableSearchArrowUpButton()
                        else -> {}
                    }
                }
            }
        })
        // The search-by layout opens 300 ms later through openSearchByLayout.
        openSearchByLayout()
        showSearchBottomView()
    }

    /**
     * Makes a new ChatSensor and a new listener on every call, replacing the earlier pair.
     */
    private fun createSensor() {
        this.chatSensor = ChatSensor()
        this.chatSensorListener = ChatSensorListener(this)
    }

    /**
     * Wraps the toolbar in a RelativeLayout that later also takes the status strip, the extended
     * bar and the search bar.
     */
    private fun createToolBarLayout(layout: AppBarLayout) {
        toolBarRLayout = RelativeLayout(context)
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        toolBarRLayout?.layoutParams = params
        createConversationToolBar()
        layout.addView(toolBarRLayout)
    }

    /**
     * Removes, in one call, every NotificationCenter observer that initBroadcastReceiveres
     * registered for this fragment.
     */
    private fun deInitBroadcastReceiveres() {
        NotificationCenter.removeObserver(this)
    }

    private fun getCurrentSearchedMessageId(): Long {
        return _currentSearchedMessageId
    }

    /**
     * Returns early when the fragment is not added. It loads the saved draft into the input
     * without firing text-change callbacks and puts the cursor at the end. The send button shows
     * for outgoing SMS in every case, and otherwise only when the draft is non-empty.
     */
    private fun getIncompleteText(conversation: Conversation?) {
        if (!isAdded) {
            return
        }
        val text = DraftTextManager.getIncompleteText(conversation, context, bottomSheet?.messageInput?.paint?.fontMetricsInt, true)
        bottomSheet?.messageInput?.setNotFireTextChanged(true)
        bottomSheet?.messageInput?.setText(text)
        if (bottomSheet?.isOutgoingSMS ?: false) {
            bottomSheet?.sendAndVoiceButtonsVisibility(true)
        } else {
            bottomSheet?.sendAndVoiceButtonsVisibility(!(bottomSheet?.messageInput?.text.isNullOrEmpty()))
        }


        bottomSheet?.messageInput?.setSelection(text.length)
    }

    /**
     * Reads the chat-sound setting once, defaulting to on, and caches it as 1 or 0 in
     * isTurnChatSounds.
     */
    private fun getIsTurnChatSounds(): Boolean {
        if (isTurnChatSounds == -1) {
            isTurnChatSounds = if (ZangiEngine.getInstance().getMessageStorage().getBooleanSetting("com.upcosystems.upco.CHAT_SOUND", true)) 1 else 0
        }

        return (isTurnChatSounds == 1)
    }

    /**
     * Info map sent with a text message. hasSmile is 1 when emoji parsing finds a smiley and 0
     * otherwise; hasLink is always -1.
     */
    private fun getMessageInfo(s: String): Map<String, Int> {
        val map = HashMap<String, Int>()
        val builder = StringBuilder()
        if (SmileGetterItem.parseEmojisResult(s, builder)) {
            map["hasSmile"] = 1
        } else {
            map["hasSmile"] = 0
        }
        map["hasLink"] = -1
        return map
    }

    /**
     * The values are used as button tags in the extended bar map. They don't follow declaration
     * order, so ordinal can't stand in for value.
     *
     * Callers pass value, not ordinal. The numbers do not follow declaration order (INFO is 2,
     * FORWARD is 3).
     *
     * Tags are matched by value, not by ordinal. The declaration order does not follow the values.
     */
    enum class ConversationViewExtendBarTags constructor(val value: Int) {

        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4),
        REPLY_BUTTON(5)
    }

    /**
     * Tells the adapter the unread count, then loads the newest messages. The limit is 50 unless
     * more than 50 are unread, in which case 3 extra are loaded: 10 unread loads 50, 50 unread
     * loads 50, and 60 unread loads 63.
     */
    private fun getMessages(): List<ZangiMessage> {
        var unreadMessagesCount = if (presenter != null) {
            presenter!!.getUnreadMessagesCount(conversation?.conversationJid)
        } else {
            0
        }
        conversationAdapter?.setUnreadMessagesCount(unreadMessagesCount)
        // Load at least 50 messages, or every unread message plus a few before them
        var limit = 50
        if (unreadMessagesCount > 50) {
            unreadMessagesCount += 3
        }
        if (unreadMessagesCount >= 50) {
            limit = unreadMessagesCount
        }
        if (!isSearchItemLoaded) {
            isSearchItemLoaded = true
        }
        // Reads from offset 0, the newest page, with the computed limit.
        val storageService = ZangiEngine.getInstance().getMessageStorage()
        return storageService.getMessages(conversation?.conversationJid, limit, 0)
    }

    /**
     * Creates the strip on first use, so callers can change it even if it was never shown.
     */
    private fun getPhoneOrEmailStatus(): InChatContactAndGroupStatusView {
        if (_phoneOrEmailStatus == null) {
            createPhoneOrEmailStatusView()
        }
        return _phoneOrEmailStatus!!
    }

    /**
     * Does nothing unless the picker was shown. It finds the picker again by its TAB_CONTACTS tag,
     * removes it and drops its listener. Unless the conversation is optimized, it then starts a
     * profile fetch for the chosen number.
     */
    private fun hideContactList() {
        if (contactsListFragment == null) {
            return
        }
        contactsListFragment = fragmentManager?.findFragmentByTag(BaseScreen.ScreenType.TAB_CONTACTS.toString()) as ScreenTabContacts?
        if (contactsListFragment != null) {
            activity?.supportFragmentManager
                ?.beginTransaction()
                ?.remove(contactsListFragment!!)
                ?.commit()
        }
        contactsListFragment?.setListener(null)
        contactsListFragment = null
        if (!isOptimizedConversation) {
            // The fetch's result callback is empty.
            ZangiProfileServiceImpl.GetUserProfileFromServerAsync(conversation?.e164number) { }
                .executeOnExecutor(MainApplication.getMainExecutor())
        }
    }

    /**
     * Hides the keyboard opened from the message input; every touch-down in the list calls this.
     */
    private fun hideKeyBoardInVideoScreen() {
        hideSoftInput(bottomSheet?.messageInput)
    }

    fun hideNotStoredInfo() {
        conversationScreen?.hideNotStoredInfo()
    }

    /**
     * Only clears the bottom sheet's keyboard-open flag; it always returns true.
     */
    private fun hideOpened(isHideKeyboard: Boolean): Boolean {
        var isOpened = true
        if (bottomSheet?.keyboardIsOpen == true) {
            bottomSheet?.keyboardIsOpen = false
        }
        return isOpened
    }

    /**
     * Hides the visualizer and the lock view, resets the record state and puts the menu bottom
     * view back.
     */
    private fun hideRecordViews() {
        hideRecorderVisualizerView()
        setRecordState(ChatSensor.RECORD_STATE.NONE)
        bottomSheet?.showMenuBottomView()
        hideLockView(true)
    }

    /**
     * Reverses showSearchBottomView. It brings the status strip back for an unknown contact or an
     * open group call, clears the result text and hides the bottom search view. When the group's
     * actual members do not contain the user as MEMBER, the input is made invisible and the kick
     * bar shown; a chat with no group skips this check.
     */
    private fun hideSearchBottomView(){
        if (!contactIsExist || groupCallIsExist){
            hideTvNumberOrEmailTopLine(View.VISIBLE)
        }
        if (conversation?.zangiGroup?.actualMembers?.contains(ChatMember(username, MemberRole.MEMBER)) == false){
            bottomSheet?.visibility = View.INVISIBLE
            conversationScreen?.isVisibleKickBottomLayout(true)
        }
        bottomSheet?._bottomSearchView?.searchResultInfo?.text = ""
        bottomSheet?.hideBottomSearchView()
    }

    /**
     * Places the divider and sets the status strip. When contactIsExist is true, the strip is
     * hidden first, and the divider stays at toolbar height only if the strip was never created
     * and no group call is open; otherwise the visible argument decides. GONE hides the strip and
     * keeps the divider at toolbar height. VISIBLE shows the strip and pushes the divider down by
     * addContactHeight, in GROUP mode for an open group call, else in SINGLE mode with email or
     * number wording. isEmail only sets hasTopLine.
     */
    private fun hideTvNumberOrEmailTopLine(visible: Int, isEmail: Boolean = false) {
        if (!isAdded) {
            return
        }
        // The divider is 3 dp thick, the same as in createConversationToolBar.
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 3.dp)
        if (contactIsExist) {
            params.topMargin = appBarHeight
            getPhoneOrEmailStatus().visibility = View.GONE
            getPhoneOrEmailStatus().hasTopLine = false
        }
        if (_phoneOrEmailStatus == null && contactIsExist && !groupCallIsExist) {
            params.topMargin = appBarHeight
        } else if (visible == View.GONE) {
            params.topMargin = appBarHeight
            getPhoneOrEmailStatus().visibility = visible
            getPhoneOrEmailStatus().hasTopLine = false
        } else {
            params.topMargin = appBarHeight + addContactHeight
            getPhoneOrEmailStatus().visibility = visible
            getPhoneOrEmailStatus().hasTopLine = isEmail
            if (conversation?.isGroup == true && groupCallIsExist){
                if (getPhoneOrEmailStatus().status != InChatContactAndGroupStatusView.ChatStatus.GROUP){
                    getPhoneOrEmailStatus().status = InChatContactAndGroupStatusView.ChatStatus.GROUP
                }
            } else if (conversation!!.displayEmail != null && conversation!!.displayEmail!!.isNotEmpty()){
                getPhoneOrEmailStatus().status = InChatContactAndGroupStatusView.ChatStatus.SINGLE
                getPhoneOrEmailStatus().setPhoneOrEmailText(getString(R.string.this_email_is_not_in_your_contacts))
            } else {
                getPhoneOrEmailStatus().status = InChatContactAndGroupStatusView.ChatStatus.SINGLE
                getPhoneOrEmailStatus().setPhoneOrEmailText(getString(R.string.this_number_is_not_in_your_contacts))
            }
        }
        appBarDivider?.layoutParams = params
    }

    /**
     * Builds the action menu for a chosen message or GIF and handles the clicks on its items.
     */
    private fun initActionMenuFragment(
        actionMenuList: List<Int>?, dataObject: Any?,
        contact: Contact?, zn: ContactNumber?
    ) {
        // No menu opens without a list or an object, while recording, or while another action menu
        // is open.
        if (actionMenuList == null)
            return
        if (recordState != ChatSensor.RECORD_STATE.NONE)
            return
        if (isActionsBottomSheetOpened)
            return
        if (dataObject == null)
            return
        // GIF results from the GIF panel get the GIF actions and messages get the message actions;
        // a ZangiMessage is never treated as a GIF.
        val isZangiMessage = dataObject is ZangiMessage
        val isGiphyResult = !isZangiMessage && dataObject is GiphyResult
        // Messages whose status is at or before pending in MessageStatus order get no menu.
        if (isZangiMessage) {
            val message = dataObject as ZangiMessage?
            if (message!!.status.compareTo(MessageStatus.pending) <= 0) {
                return
            }
        }
        val list = ArrayList<BottomSheetAdapterItem>()
        val zangiGroup = conversation?.zangiGroup
        // True only with exactly one selected message and either no group, or a group whose actual
        // members include the user as OWNER. Edit and reply are left out of the menu while it is
        // true.
        val isGroupOwner = (getCount() == 1 && (conversation == null || zangiGroup == null)) ||
                (getCount() == 1 && zangiGroup!!.actualMembers?.contains(ChatMember(username, MemberRole.OWNER)) == true)
        // The actions actually offered, in the same order as list, so a click position maps back
        // to its action.
        val shownActions = ArrayList<Int>()
        for (i in actionMenuList.indices) {
            val action = actionMenuList[i]
            // An action is recorded only when its case added an item, so skipped actions do not
            // shift the positions.
            val sizeBefore = list.size
            when (action) {
                R.string.edit -> {
                    if (!isGroupOwner) {
                        list.add(BottomSheetAdapterItem(R.drawable.ic_action_edit, action))
                    }
                }
                R.string.delete -> list.add(BottomSheetAdapterItem(R.drawable.ic_action_delete, action))
                R.string.copy_title_message -> list.add(
                    BottomSheetAdapterItem(R.drawable.ic_action_copy, action)
                )
                R.string.reply -> {
                    if (!isGroupOwner) {
                        list.add(BottomSheetAdapterItem(R.drawable.ic_action_reply, action))
                    }
                }
                R.string.save_to_gallery -> list.add(
                    BottomSheetAdapterItem(R.drawable.ic_save_to_gallery, action)
                )
                R.string.forward_title -> list.add(
                    BottomSheetAdapterItem(R.drawable.ic_action_forward, action)
                )
                R.string.save_gif -> list.add(BottomSheetAdapterItem(R.drawable.ic_action_save, action))
                R.string.send_gif -> list.add(BottomSheetAdapterItem(R.drawable.ic_action_send, action))
                R.string.delete_gif -> list.add(
                    BottomSheetAdapterItem(R.drawable.ic_action_delete, action)
                )
                R.string.share_media -> list.add(
                    BottomSheetAdapterItem(R.drawable.ic_share, action)
                )
                R.string.video_call -> list.add(BottomSheetAdapterItem(R.drawable.ic_action_video, action))
                R.string.call_from_message -> list.add(BottomSheetAdapterItem(R.drawable.ic_action_call, action))
                R.string.invite -> list.add(BottomSheetAdapterItem(R.drawable.ic_action_invite, action))
                R.string.call_back_from_message -> {
                    // The call-back item appears only when Constants.IS_CALL_BACK_ENABLED is set.
                    if (Constants.IS_CALL_BACK_ENABLED) {
                        list.add(BottomSheetAdapterItem(R.drawable.ic_action_callback, action))
                    }
                }
                R.string.msg_status_info -> list.add(BottomSheetAdapterItem(R.drawable.ic_action_info, action))
                // The out-call item is offered only when UserInfoHelper reports that the user has
                // no email.
                R.string.call_out -> if (!UserInfoHelper.hasUserEmail()) {
                    list.add(BottomSheetAdapterItem(R.drawable.ic_action_out_call, action))
                }
                R.string.message_from_message -> list.add(BottomSheetAdapterItem(R.drawable.ic_action_chat, action))
                R.string.add_contact -> list.add(BottomSheetAdapterItem(R.drawable.ic_action_contact, action))
            }
            if (list.size > sizeBefore) {
                shownActions.add(action)
            }
        }

        if (Constants.IS_DEBUG && isZangiMessage) {
            // Debug builds show the message id as an extra item; tapping it copies the id
            list.add(BottomSheetAdapterItem(R.drawable.ic_action_invite, (dataObject as ZangiMessage).msgId))
        }
        // The adapter and menu are built only while there is an activity.
        if (activity == null) {
            return
        }
        val adapter = BottomSheetAdapter(activity, list)
        val menu = BottomSheetMenu()
        menu.setAdapter(adapter)
        menu.setOnItemClickListener(object : BottomSheetClickListener {
            override fun onClick(position: Int) {
                // Item clicks are looked up by position in the actions actually shown, in the
                // order of the item list built above. Any position at or past shownActions.size is
                // treated as the debug message-id item, and that message's id is copied to the
                // clipboard.
                if (position >= shownActions.size) {
                    if (conversationAdapter != null) {
                        // The debug item copies this message's id.
                        val messageId = (dataObject as ZangiMessage?)!!.msgId
                        conversationAdapter!!.copyToClipboard(messageId)
                    }
                    return
                }
                val action = shownActions[position]
                when (action) {
                    R.string.edit -> if (isZangiMessage) {
                        closeSerchViewAndBottomSheetBackToFirstState()
                        showKeyPad(getBottomSheet()?.messageInput)
                        if (conversationAdapter != null) {
                            conversationAdapter!!.editSelectedMessage(dataObject as ZangiMessage)
                        }
                    }
                    R.string.copy_title_message -> if (isZangiMessage && conversationAdapter != null) {
                        conversationAdapter!!.copyToClipboard((dataObject as ZangiMessage?)!!.msg)
                    }
                    R.string.share_media -> if (isZangiMessage) {
                        val context = context ?: MainApplication.mainContext
                        ShareHelper.shareMessage(dataObject as ZangiMessage, context)
                    }
                    R.string.delete -> if (isZangiMessage) {
                        closeSerchViewAndBottomSheetBackToFirstState()
                        if (conversationAdapter != null) {
                            conversationAdapter!!.deleteSelectedMessage(dataObject as ZangiMessage, false)
                        }
                    }
                    R.string.forward_title -> if (isZangiMessage) {
                        getBottomSheet()?.editedMessage = null
                        if (conversationAdapter != null) {
                            conversationAdapter!!.finishEdit()
                        }
                        if (conversationAdapter != null) {
                            conversationAdapter!!.forwardSelectedMessage(dataObject as ZangiMessage)
                        }
                    }
                    R.string.reply -> if (dataObject == null) {
                        return
                    } else {
                        closeSerchViewAndBottomSheetBackToFirstState()
                        onManuReplyButtonClick(isZangiMessage, dataObject as ZangiMessage)
                    }
                    R.string.save_to_gallery -> if (isZangiMessage) {
                        ZangiFileUtils.saveFile(dataObject as ZangiMessage)
                    }
                    R.string.video_call -> if (isZangiMessage) {
                        if (contact != null) {
                            // With a saved contact, the call goes to its ppUriSuffix and the
                            // message email; with a contact number, to that number and email;
                            // otherwise to the message text and email. The last argument is true
                            // here and false in the call_from_message branch.
                            CallHelper.call(
                                getActivity(),
                                contact.ppUriSuffix,
                                (dataObject as ZangiMessage?)!!.email,
                                "com.upcosystems.upco.MAKE_CALL_RECIVER",
                                "com.upcosystems.upco.VIDEO_CALL",
                                true
                            )
                        } else if (zn != null) {
                            CallHelper.call(
                                activity,
                                zn.fullNumber,
                                zn.email,
                                "com.upcosystems.upco.MAKE_CALL_RECIVER",
                                "com.upcosystems.upco.VIDEO_CALL",
                                true
                            )
                        } else {
                            val context = activity
                            val msg = (dataObject as ZangiMessage?)!!.msg
                            val email = dataObject.email
                            CallHelper.call(
                                context, msg, email, "com.upcosystems.upco.MAKE_CALL_RECIVER",
                                "com.upcosystems.upco.VIDEO_CALL", true
                            )
                        }
                    }
                    R.string.call_from_message -> if (isZangiMessage) {
                        if (contact != null) {
                            CallHelper.call(
                                activity,
                                contact.ppUriSuffix,
                                (dataObject as ZangiMessage?)!!.email,
                                "com.upcosystems.upco.MAKE_CALL_RECIVER",
                                "com.upcosystems.upco.VIDEO_CALL",
                                false
                            )
                        } else if (zn != null) {
                            CallHelper.call(
                                activity,
                                zn.fullNumber,
                                zn.email,
                                "com.upcosystems.upco.MAKE_CALL_RECIVER",
                                "com.upcosystems.upco.VIDEO_CALL",
                                false
                            )
                        } else {
                            val context = activity
                            val msg = (dataObject as ZangiMessage?)!!.msg
                            val email = dataObject.email
                            CallHelper.call(
                                context, msg, email, "com.upcosystems.upco.MAKE_CALL_RECIVER",
                                "com.upcosystems.upco.VIDEO_CALL", false
                            )
                        }
                    }
                    R.string.invite -> if (isZangiMessage) {
                        val message = dataObject as ZangiMessage?
                        val text = message!!.msg
                        // The message text is used as the phone number to invite.
                        sendInviteBySMS(text!!)
                    }
                    R.string.call_back_from_message -> if (isZangiMessage) {
                        val callNumber = (dataObject as ZangiMessage?)!!.msg
                        // The message text is the number to call back.
                        callBack(callNumber!!)
                    }
                    R.string.call_out -> if (isZangiMessage) {
                        CallHelper.CallOut(
                            activity,
                            (dataObject as ZangiMessage?)!!.msg,
                            (dataObject as ZangiMessage?)!!.email
                        )
                    }
                    R.string.add_contact -> if (isZangiMessage) {
                        var name = (dataObject as ZangiMessage?)!!.msgInfo
                        // msgInfo is the suggested contact name; it is empty when the message has
                        // none.
                        name = if (TextUtils.isEmpty(name)) "" else (dataObject as ZangiMessage?)!!.msgInfo
                        AbstractZangiActivity.startAddContactActivity(
                            activity,
                            (dataObject as ZangiMessage?)!!.msg,
                            (dataObject as ZangiMessage?)!!.email,
                            name
                        )
                    }
                    R.string.message_from_message -> if (isZangiMessage) {
                        if (contact != null) {
                            CallHelper.StartChat(activity, contact.ppUriSuffix, null)
                        } else if (zn != null) {
                            CallHelper.StartChat(activity, zn.fullNumber, zn.email)
                        } else {
                            CallHelper.StartChat(activity, (dataObject as ZangiMessage?)!!.msg, null)
                        }
                    }
                    // A GIF of the GIF panel is sent, dropped from the saved GIFs (the storage's
                    // deleteContact removes the gif_Table row with that id) or saved there.
                    R.string.send_gif -> if (isGiphyResult) {
                        bottomSheet?.sendGif(dataObject as GiphyResult)
                    }
                    R.string.delete_gif -> if (isGiphyResult) {
                        ZangiEngine.getInstance().getMessageStorage().deleteContact((dataObject as GiphyResult).id)
                    }
                    R.string.save_gif -> if (isGiphyResult) {
                        (dataObject as GiphyResult).time = System.currentTimeMillis()
                        // The save time is set on the result before it is inserted.
                        ZangiEngine.getInstance().getMessageStorage().insertGiphy(dataObject)
                    }
                    R.string.msg_status_info -> if (isZangiMessage) {
                        conversationAdapter?.showGroupMessageInfo(dataObject as ZangiMessage)
                    }
                }
            }
        })
        if (menu.isAdded)
            return
        // A fragment manager is needed to show the menu; only in this branch does the open flag
        // get set.
        if (fragmentManager != null) {
            menu.setOnDismissListener(object : BottomSheetMenu.BottomSheetDismissListener {
                override fun onBottomSheetDismiss() {
                    isActionsBottomSheetOpened = false
                }
            })

            if (activity != null && !requireActivity().isFinishing) {
                menu.show(requireFragmentManager(), "asd")
            }
            isActionsBottomSheetOpened = true
        }
    }

    /**
     * Adds the listener that hides the scroll-down button near the end of the list and keeps the
     * floating date footer's label in step with the first visible message. It is added from
     * viewDidAppear's posted block.
     */
    private fun initAdapterScrollListener() {
        if (conversationScreen == null) {
            return
        }
        conversationScreen!!.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager?
                var firstVisibleItem = -1
                var visibleItemCount = 0
                var totalItemCount = 0
                if (layoutManager != null) {
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
                    // Visible span as the last visible position minus the first, one less than the
                    // number of visible rows.
                    visibleItemCount = layoutManager.findLastVisibleItemPosition() - firstVisibleItem
                    totalItemCount = layoutManager.itemCount
                }
                // Within three rows of the end, the button and the new-message hint hide. With 20
                // items, a first row of 14 and a span of 4 gives 18 > 17, hidden; a first row of
                // 10 and a span of 5 gives 15, shown.
                if (firstVisibleItem + visibleItemCount > totalItemCount - POSITION_HIDE_SHOW_SCROLL_BUTTON) {
                    conversationScreen?.mScrollButton?.visibility = View.GONE
                    conversationScreen?.mInfoNewMessage?.visibility = View.GONE
                    showScrollButton = false
                } else if (firstVisibleItem + visibleItemCount <= totalItemCount - POSITION_HIDE_SHOW_SCROLL_BUTTON) {
                    showScrollButton = true
                    // The button stays hidden while recording, which shows its own bottom view.
                    if (BaseScreen.getRecordService().mediaPlayState != MediaRecordAndPlay.MediaState.RECORDING) {
                        conversationScreen?.scrollButton?.visibility = View.VISIBLE
                    }
                }
                // Past the top row, the time of the first visible message becomes the footer
                // label, which is updated only when its text changes.
                if (firstVisibleItem > 0 && totalItemCount > visibleItemCount && (conversationAdapter?.getItemCount() ?: 0) > firstVisibleItem) {
                    val tempdate = DateTimeUtils.getDateForRecentHistory(context, conversationAdapter?.getItem(firstVisibleItem)?.getTime()!!)
                    if (date != tempdate) {
                        if (conversationScreen?.dateFooterView != null) {
                            conversationScreen?.dateFooterView?.text = tempdate
                            date = tempdate
                        }
                    }
                } else if (firstVisibleItem == 0) {
                    // At the top row the footer is cleared and hidden.
                    if (conversationScreen?.dateFooterView != null) {
                        conversationScreen?.dateFooterView!!.visibility = View.INVISIBLE
                        conversationScreen?.dateFooterView!!.text = ""
                        date = ""
                    }
                }
                if (isDataFooterOnDateBubble()) {
                    changeDateFooterVisibility(false)
                }
            }
        })
    }

    /**
     * Registers NotificationCenter observers keyed on this fragment. deInitBroadcastReceiveres
     * removes them together in onDestroyView and onDestroy.
     */
    private fun initBroadcastReceiveres() {
        // A group call starting while this is still a new, unsent conversation closes the screen.
        NotificationCenter.addObserver(this,NotificationType.CHANGE_TABS_WHEN_STARTED_GROUP_CALL) {
            val conversation = getConversation()
            if (conversation != null && conversation.isNew) {
                onBack()
            }
        }
        NotificationCenter.addObserver(this,NotificationType.UPDATE_RECENT_LIST) {
            Log.i(TAG, "recent update")
            // The join strip is refreshed only while a group call is known to be open.
            if (groupCallIsExist) {
                showHideJoinButton()
            }
        }
        // A finished call brings the voice button back to full opacity.
        NotificationCenter.addObserver(this,NotificationType.CALL_CLOSED) { setVoiceButtonTransparentInActiveSesion(true) }
        NotificationCenter.addObserver(this,NotificationType.CONTACT_LIST_CHANGED) {
            updateTitleContactNameAndAvatar()
        }
        NotificationCenter.addObserver(this,NotificationType.UPDATE_GALLERY) {
            val notification = it as Intent
            // The album reloads for new images or videos only while the gallery is open, but for a
            // saved file whatever the gallery's state.
            if ((mIChatGalleryFragmentListener != null && isGalleryOpen && notification.getBooleanExtra("imageAndVideo", false)) || notification.getBooleanExtra("savefile", false)) {
                mIChatGalleryFragmentListener?.updateGalleryAlbom()
            }
        }
        NotificationCenter.addObserver(this,NotificationType.CLEAR_SELECTED_ITEMS) {
            it as Intent
            // When the selection is cleared elsewhere, the voice draft is kept or dropped and the
            // selection menu closes.
            keepAudioMessageDraftOrBackToFirstState()
            conversationAdapter?.onMenuCloseButtonClick()
        }
        NotificationCenter.addObserver(this,NotificationType.GROUP_CHANGED) {
            // Only changes to this conversation's group apply. Both the stored and the received
            // conversation refresh their deleted-group sets, and the kick bar follows the received
            // conversation.
            val conversation = it as Conversation?
            if (conversation?.conversationJid == getConversation()?.conversationJid) {
                if (getConversation() != null && getConversation()?.isGroup!!) {
                    updateTitleContactNameAndAvatar()
                }
                getConversation()?.updateDeletedGroupSet()
                conversation?.updateDeletedGroupSet()
                conversationScreen?.isVisibleKickBottomLayout(conversation?.isKicked() ?: false)
            }
        }
        // Typing notifications go to TypingIntentHandler, which holds this screen.
        NotificationCenter.addObserver(this,NotificationType.SHOW_TYPING, TypingIntentHandler(this))
        NotificationCenter.addObserver(this, NotificationType.REMOVE_UNREAD_MESSAGE_FROM_FORWARD_MESSAGE) {
            conversationAdapter?.removeUnreadMessageFromForwardMessage()
        }
        NotificationCenter.addObserver(this, NotificationType.IMAGE_BROWSER_CLOSE_ANIMATION_END) {
          // The image browser closing counts as the user seeing the chat again.
          sendMessageSeen()
        }
    }

    private fun initFilterableListView() {
        val items = ArrayList<Pair<String, String>>()
        // Null when the conversation has no group; the task then adds no pairs.
        val list = conversation?.zangiGroup?.actualMembers
        MainApplication.mainExecutor.execute(ContactsPairLoader(this, list ?: emptyList(), items))
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initListeners() {
        if (bottomSheet != null && bottomSheet!!.messageInput != null) {
            // Every touch on the input goes to the view's own onTouchEvent, and its result is
            // returned; a null view counts as handled.
            bottomSheet!!.messageInput?.setOnTouchListener { v, event ->
                if (bottomSheet != null && bottomSheet!!.chatSmilesView != null && bottomSheet!!.chatSmilesView?.visibility == View.VISIBLE) {
                }
                v?.onTouchEvent(event) ?: true
            }
        }
    }

    /**
     * Plays the cancel-voice sound when chat sounds are on. The record flow calls it when
     * recording starts, locks and stops.
     */
    private fun initializeAnimSounds() {
        if (getIsTurnChatSounds()) {
            val zangiService = Engine.getInstance()
            zangiService.audioService.playSound(R.raw.cancel_voice_message)
        }
    }

    /**
     * Only a non-empty number goes further. The picker is removed in a posted main-thread task,
     * then the conversation switches to that number, with displayName passed as the email, and
     * presence is requested.
     */
    private fun inputFocusLost(number: String?, displayName: String?) {
        if (number != null && number.isNotEmpty()) {
            Log.i(TAG, "!!!!!Input focus lost$number")
            if (number.isEmpty()) {
                return
            }
            MainApplication.mainHandler.post {
                hideContactList()
            }
            updateConversationWithNumber(number, displayName, null)
            requestOnlineStatus()
        }
    }

    /**
     * Cancels the timer and drops it, so the posted add-contact tasks that check it do nothing.
     */
    private fun invalidateDidApearTimer() {
        if (didAppearTimer != null) {
            didAppearTimer!!.cancel()
            didAppearTimer!!.purge()
            didAppearTimer = null
        }
    }

    /**
     * True when the first visible row is the top of the list, or when it or the row after it shows
     * its own date header; the floating footer would then repeat that date, so callers hide it.
     * Returns false when no row is visible or there is no layout manager.
     */
    private fun isDataFooterOnDateBubble(): Boolean {
        val layoutManager: LinearLayoutManager? = conversationScreen?.recyclerView?.layoutManager as LinearLayoutManager?
        if (layoutManager != null) {
            val position = layoutManager.findFirstVisibleItemPosition()
            if (position == -1) {
                return false
            }
            // Any one of the three conditions is enough.
            val conditions = BooleanArray(3)
            conditions[0] = position == 0
            val nextPosition = position + 1
            if (nextPosition < conversationAdapter?.items!!.size) {
                val currentItem = conversationAdapter?.items!![nextPosition]
                conditions[1] = currentItem?.isShowDate ?: false
            }
            val nextItem: ZangiMessage? = conversationAdapter?.items!![position]
            conditions[2] = nextItem?.isShowDate ?: false
            for (condition in conditions) {
                if (condition) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Before API 20 it reads isScreenOn, later isInteractive; it is false when the power service
     * is missing.
     */
    private fun isScreenAwake(): Boolean {
        val powerManager = context?.getSystemService(Context.POWER_SERVICE) as? PowerManager
        return if (Build.VERSION.SDK_INT < 20) {

            powerManager?.isScreenOn ?: false
        } else {
            powerManager?.isInteractive ?: false
        }
    }

    private fun isSearchViewExpanded(): Boolean {
        return searchItem != null && searchItem!!.isActionViewExpanded
    }

    /**
     * Without ConversationManager.keepVoiceDraft, the voice preview is dropped and the panel
     * reset. With it, the send button stays, the record group is hidden, the draft is stored
     * through onStopAndSaveDraftAudioMessage, and the flag is cleared so it applies only once.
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
     * Starts MessagesLoaderRunnable on a new max-priority thread. mIsLoading allows one load at a
     * time until onRefreshComplete clears it.
     */
    private fun loadMessages() {
        if (!mIsLoading) {
            Log.i(TAG, "loadMessages")
            mIsLoading = true
            val thread1 = Thread(MessagesLoaderRunnable(this))
            thread1.priority = Thread.MAX_PRIORITY
            thread1.start()
        }
    }

    /**
     * Refuses while another call session exists or signaling is disconnected. Otherwise it closes
     * any open calling screen, then places the call to this conversation's number or email.
     */
    private fun makeCall(withvideo: Boolean) {
        if (AVSession.getSessionCount() > 0) {
            showInfoMessage(R.string.is_on_anoter_call)
            return
        }

        val zangiEngine = ZangiEngine.getInstance()
        if (!zangiEngine.signalingService.isConnected()) {
            showInfoMessage(R.string.not_connected_system_error)
            return
        }

        if (CallingFragmentActivity.getInstance() != null) {
            CallingFragmentActivity.getInstance().finish()
        }

        CallHelper.callVideo(withvideo)

        // The number gets exactly one leading plus: 12345 and +12345 both become +12345, and a
        // missing number gives an empty string.
        val identityNumber = if (TextUtils.isEmpty(conversation?.e164number)) {
            ""
        } else {
            "+" + conversation?.e164number!!.replace("+", "")
        }

        CallHelper._makeCall(activity as FragmentActivity?, identityNumber, conversation?.displayEmail)

        // The number is saved under this configuration key only for calls without an email; a call
        // with an email saves an empty value.
        if (!TextUtils.isEmpty(conversation?.displayEmail)) {
            BaseScreen.getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", "")
        } else {
            BaseScreen.getConfigurationService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", identityNumber)
        }
    }

    /**
     * Appends the older page returned by the loader. mIsLoading is cleared only while
     * CallingFragmentActivity.chatScreenButtonsState is false, so no further page loads while that
     * state is true.
     */
    internal fun onRefreshComplete(messageList: List<ZangiMessage?>) {
        if (conversationAdapter != null) {
            conversationAdapter?.addItems(messageList)
        }

        if (!CallingFragmentActivity.chatScreenButtonsState) {
            mIsLoading = false
            if (messageList.size > 0) {
                // Marks as selected the child three positions before the page size; with a page of
                // 50, that is child 47.
                conversationScreen?.recyclerView?.getChildAt(messageList.size - 3)?.isSelected = true

            } else {
                conversationScreen?.recyclerView?.getChildAt(0)?.isSelected = true
            }

            conversationScreen?.recyclerView?.isFocusableInTouchMode = false
        }
    }

    /**
     * Runs on a pool thread: it clears badges, asks for presence, reopens file transfers and sends
     * seen state. It then locks portrait while the chat is maximized inside a video call, and
     * otherwise lifts a portrait lock.
     */
    private fun onResumeAsync() {
        clearBadges()
        requestOnlineStatus()
        FileTransferManager.openAllTransfers()
        sendMessageSeen()
        if (ScreenVideoCall.isChatMaximizedGlobal) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            if (activity?.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }

        }
    }

    /**
     * Puts the conversation and its first contact into ContactsManagerHelper, hides the keyboard
     * if it is open, starts the contact info activity and saves the unsent text as a draft.
     */
    private fun openContactInfo() {
        val intent = Intent(MainApplication.mainContext, BaseFragmentActivitySingle::class.java)
        intent.putExtra("com.upcosystems.upco.CURRENT_CONVERSATION", conversation!!.conversationJid)
        if(getKeypadIsOpen()){
            hideSoftInput(view)
        }
        ContactsManagerHelper.setCurrentConversation(conversation)
        ContactsManagerHelper.setZangiCurrentContact(conversation?.contactNumber?.firstContact)
        AbstractZangiActivity.startContactInfoACtivity(activity, false)
        saveIncompleteAndDraftText(conversation, bottomSheet?.unsendedText.toString(), false)
    }

    /**
     * The reply target is stored in ConversationManager so the preview can still reach it. The
     * app bar is hidden before the preview is put over this screen, in its container, and pushed
     * onto the back stack.
     */
    private fun openGifPreview(result: GiphyResult) {
        val gifPreviewFragment = GifPreviewFragment()
        gifPreviewFragment.delegate = this
        appBar?.hide()
        ConversationManager.replyMessage = bottomSheet?.mReplyMessage
        val bundleItem = Bundle()
        bundleItem.putSerializable("giphyResult", result)
        gifPreviewFragment.arguments = bundleItem
        gifPreviewFragment.setGiphyResult(result)
        // The preview goes into the same container as this screen's view, or into main_layout when
        // the view has no parent View.
        activity?.supportFragmentManager?.beginTransaction()?.add((view?.parent as? View)?.id ?: R.id.main_layout, gifPreviewFragment)?.addToBackStack("")?.commit()
    }

    /**
     * Keeps the unsent text on the conversation in memory only, then opens the group members
     * screen for this jid.
     */
    private fun openGroupInfo() {
        conversation?.incompleteText = bottomSheet?.unsendedText.toString()
        val intent = Intent(MainApplication.mainContext, GroupMembersActivity::class.java)
        intent.putExtra("com.upcosystems.upco.CURRENT_CONVERSATION", conversation!!.conversationJid)
        intent.putExtra("ABC", "FROM_CONVERSATION_ACTIVITY")
        startActivity(intent)
    }

    internal fun openInfoOfNumber(message: ZangiMessage) {
        // Ignore repeated taps within one second
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return
        }
        val conversationTitle = conversationTitleView?.conversationTitle ?: ""
        val newChatString = context?.resources?.getString(R.string.new_chat) ?: ""
        // A screen still titled as a new chat has no one to show.
        if (conversationTitle == newChatString) {
            return
        }
        mLastClickTime = SystemClock.elapsedRealtime()
        openInfoPage(message.from, message.email)
    }

    /**
     * Tag models open the member's info by full number, without an email.
     */
    internal fun openInfoOfTag(model: GroupMemberTagModel?) {
        if (model == null) return
        openInfoPage(model.fullNumber, null)
    }

    /**
     * Returns at once for system-message conversations. For a sender who is not in contacts and
     * has a non-empty number, the info screen gets a recent group: the first recent entry with the
     * same display number, or a new one built for that number with the current time.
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
            if (TextUtils.isEmpty(fromInfo)) return
            // Unknown contact: reuse a matching recent group or build one for the number
            var rg: ZangiRecentGroup? = null
            // Each call wraps the whole recent list in ZangiRecentGroup objects to search it.
            for (recentGroup in ZangiEngine.getInstance().getMessageStorage().getRecentList().map { ZangiRecentGroup(it) }) {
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
        if(getKeypadIsOpen()){
            hideSoftInput(view as View?)
        }
        AbstractZangiActivity.startContactInfoACtivity(activity, false)
    }

    /**
     * Opens shared media for the personal chat's jid.
     */
    private fun openPersonalSharedMedia() {
        val phoneNumberStringArray: Array<String?> = arrayOf(conversation!!.conversationJid!!)
        val intent = Intent(activity, SharedMediaActivity::class.java)
        intent.putExtra(Constants.USER_PHONE_NUMBER_FOR_MEDIA, phoneNumberStringArray as Array<String>)
        startActivity(intent)
    }

    /**
     * Replaces any pending open with one that runs 300 ms from now, so quick repeated calls open
     * the layout once.
     */
    private fun openSearchByLayout() {
        openSearchByHandler.removeCallbacks(openSearchAnimRunnable)
        openSearchByHandler.postDelayed(openSearchAnimRunnable, 300)
    }

    /**
     * On the main executor, off the UI thread, it drops the cached width and rebuilds the
     * message's info.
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
     * Releases the lock only while it is still reachable and held; a failure is logged.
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

    /**
     * Reads layout direction and handedness from OrientationManager.
     */
    private fun reloadSettingsForChat() {
        isRtl = OrientationManager.isRtl
        leftHandedMode = OrientationManager.isLeftHande

    }

    /**
     * Sends seen state, then swaps the old message id for the new message in the adapter.
     */
    private fun replaceItem(oldItemId: String?, message: ZangiMessage) {
        sendMessageSeen()
        conversationAdapter?.let {
            it.replaceMessage(oldItemId, message)
        }
        Log.i(TAG, "!!!!!Replace Message ")
    }

    /**
     * Full cleanup of a recording: it stops the timer and the recorder, releases the wake lock,
     * deletes the output file, hides the record views, and restores the mic and input focus.
     */
    private fun resetRecord() {
        if (recordTimer != null) {
            recordTimer?.cancel()
            recordTimer = null
        }
        BaseScreen.getRecordService().stopRecording(null)
        release()
        BaseScreen.getRecordService().deleteRecord(BaseScreen.getRecordService().outPutFileName)
        hideRecordViews()
        bottomSheet?.mFantasticGroup?.scaleDownMicLayout()
        bottomSheet?.mFantasticGroup?.setCanDrag(true)
        bottomSheet?.messageInput?.requestFocus()
    }

    /**
     * Scrolls to position itemCount, the end of the list, or to 0 when there is no adapter.
     */
    private fun scrollDown() {
        conversationScreen?.recyclerView?.smoothScrollToPosition(conversationAdapter?.itemCount ?: 0)
    }

    /**
     * Trims the input and sends it through the presenter with the reply target and the tag ranges
     * from this conversation's member-tag controller, which onResume registers. The input and its
     * tag are then cleared.
     */
    private fun sendMessage1() {
        val body: String = (bottomSheet?.messageInput?.text?.toString() ?: "").trim()
        val tempo = GroupMemberTagChooseViewController.map[conversation] as GroupMemberTagChooseViewController?
        val tagesRanges = tempo?.getTagRanges()
        presenter?.sendMessage(
                conversation?.conversationJid,
                body,
                conversation?.displayEmail,
                conversation!!.isGroup,
                getMessageInfo(body),
                bottomSheet?.mReplyMessage,
                tagesRanges,
                isOutgoinSMS
        )

        bottomSheet?.setText("")
        bottomSheet?.messageInput?.tag =""
    }

    /**
     * Sends a prepared file message with the current reply; nothing happens without a conversation
     * or a message.
     */
    private fun sendFile(message: ZangiMessage?) {
        if (conversation == null || message == null) {
            return
        }
        presenter?.sendFile(message, null, context!!, bottomSheet?.mReplyMessage)
    }

    /**
     * Drops zero or negative durations. The wave is reduced to 50 amplitudes, kept both as an
     * array and as its text form, and the id gets the msgId prefix, with the current time when no
     * id is given. Touch-up calls this from a pool thread.
     */
    private fun sendAudioMessage(path: String, duration: Int, msgId: String?) {
        if (duration <= 0) {
            return
        }
        val item = conversation ?: return
        val amplitudesList = getRecordService().getWaveList(50)
        val msgInfo = amplitudesList.contentToString()

        val params = VoiceTransferModelParametrs()
        params.path = path
        params.duration = duration.toString()
        if (msgId == null) {
            params.msgId = "msgId" + System.currentTimeMillis()
        } else {
            params.msgId = "msgId" + msgId
        }
        params.amplitudes = amplitudesList
        params.msgInfo = msgInfo
        val m = VoiceTransferModel()
        m.voiceParametrs = params
        m.conversationId = item.conversationJid
        // Reply target is taken from the currently shown conversation screen
        m.replyId = ConversationManager.conversationScreenRef?.get()?.bottomSheet?.mReplyMessage?.msgId
        m.createMessageToDBAndSendFile()
    }

    /**
     * Sends an invite through InviteController with false as the third argument; the dialog in
     * sendSMStoGSM passes true there.
     */
    private fun sendInviteBySMS(phoneNumber: String) {
        InviteController.sendInviteForContact(phoneNumber, null, false, this, null)
    }

    /**
     * Three-button dialog for a number that is not on the service. The first button sends the text
     * as SMS through sendMessageGSM, the second sends an invite, and the third only dismisses.
     */
    private fun sendSMStoGSM(phoneNumber: String, message: String, pinDATA: String) {
        val positiveBtnListener = DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
        }

        DialogUtils.showThreeButtonDialog(activity, R.string.titel_not_zangi_number, R.string.send_GSM_message, R.string.send, R.string.invite_btn, R.string.cancel, DialogInterface.OnClickListener { dialog, which ->
            sendMessageGSM(phoneNumber, message, pinDATA)
        }, DialogInterface.OnClickListener { dialog, which ->
            InviteController.sendInviteForContact(phoneNumber, null, true, this, null)
        }, positiveBtnListener, true)
    }

    /**
     * Sends the SMS on the main executor. A null response shows an error, a body of OK broadcasts
     * the delivered intent, and any other body shows an error; with no body, only the
     * not-enough-credit message gets its own alert.
     */
    private fun sendMessageGSM(phoneNumber: String, message: String, jsonData: String) {
        @SuppressLint("StaticFieldLeak")
        object : AsyncTask<String, String, ServiceResult<String>>() {
            protected override fun onPreExecute() {
                super.onPreExecute()

            }

            override fun doInBackground(vararg params: String): ServiceResult<String>? {
                return ZangiHTTPServices.getInstance().sendSms(phoneNumber, message, false)
            }

            override fun onPostExecute(res: ServiceResult<String>?) {
                super.onPostExecute(res)
                if (res == null) {
                    showInfoMessage(R.string.error_message)
                } else if (res.body != null) {
                    if (res.body == "OK") {
                        activity?.sendBroadcast(Intent("com.upcosystems.upco.XMPP_MESSAGE_IS_DELIVERED"))
                    } else {
                        showInfoMessage(R.string.error_message)
                    }
                } else {
                    if (res.message == "Not enough credit") {
                        showAlert(R.string.not_enough_credit, R.string.titel_zangi)
                    } else {
                        showInfoMessage(R.string.error_message)
                    }
                }
            }
        }.executeOnExecutor(MainApplication.mainExecutor)
    }

    /**
     * The first item becomes the main message, created by the messaging service, and later items
     * become group messages numbered by index. Videos of 314572800 bytes (300 × 1024 × 1024) or
     * more are skipped for non-premium users, with a toast posted to the main thread. Nothing is
     * sent unless there is a main message and at least one more, so a single item, or a skipped
     * first item, sends nothing here.
     */
    private fun sendSeveralMessages(items: MutableList<ObjectType>) {
        val groupMessages: MutableList<ZangiMessage> = arrayListOf()
        var mainMessage: ZangiMessage? = null
        items.forEachIndexed { index, objectType ->
            when (objectType.type) {
                ObjTypesEnum.PHOTO_ENTRY -> {
                    objectType as PhotoEntry
                    if (index == 0) {
                        mainMessage = ZangiMessagingService.createImageMessage(conversation!!.conversationJid, UserInfoHelper.getUserEmail(), objectType.path, "", conversation!!.isGroup)
                    } else {
                        val message = ZangiMessagingService.generateGroupMessage(conversation!!.isGroup, MessageType.image.value, objectType.path, conversation!!.conversationJid, index)
                        presenter?.configureFile(message, objectType.path, context!!)
                        groupMessages.add(message)
                    }
                }
                ObjTypesEnum.VIDEO_ENTRY -> {
                    objectType as VideoEntry
                    val file = File(objectType.path)
                    if (file.length() >= 314572800 && !PremiumManager.isPremium()) {
                        Handler(Looper.getMainLooper()).post(object : Runnable {
                            override fun run() {
                                showToast(getString(R.string.file_size_is_too_big))
                            }
                        })
                    } else {
                        if (index == 0) {
                            mainMessage = ZangiMessagingService.createVideoMessage(conversation!!.conversationJid, UserInfoHelper.getUserEmail(), objectType.path, "", conversation!!.isGroup)
                        } else {
                            val message = ZangiMessagingService.generateGroupMessage(conversation!!.isGroup, MessageType.video.value, objectType.path,  conversation!!.conversationJid, index)
                            presenter?.configureFile(message, objectType.path, context!!)
                            groupMessages.add(message)
                        }
                    }
                }
            }
        }

        if (mainMessage == null || groupMessages.isEmpty()) {
            return
        }

        // The messaging service sends one file per message, so the later items go out as their
        // own messages after the main one, which alone carries the current reply target.
        presenter?.sendFile(mainMessage!!, mainMessage!!.filePath, context!!, bottomSheet?.mReplyMessage)
        groupMessages.forEach { presenter?.sendFile(it, it.filePath, context!!, null) }

        bottomSheet?.deleteReplyView()
    }

    /**
     * Same flow as sendSeveralMessages for transfer models, taking paths from imageUrl; types
     * other than image and video are ignored.
     */
    private fun sendSeveralMessagesMY(items: MutableList<ImageVideoTransferModel>) {
        val groupMessages: MutableList<ZangiMessage> = arrayListOf()
        var mainMessage: ZangiMessage? = null
        items.forEachIndexed { index, objectType ->
            when (objectType.messageType) {
                MessageType.image -> {
                    if (index == 0) {
                        mainMessage = ZangiMessagingService.createImageMessage(conversation!!.conversationJid, UserInfoHelper.getUserEmail(), (objectType as ImageTransferModel).imageUrl, "", conversation!!.isGroup)
                    } else {
                        val message = ZangiMessagingService.generateGroupMessage(conversation!!.isGroup, MessageType.image.value, (objectType as ImageTransferModel).imageUrl, conversation!!.conversationJid, index)
                        presenter?.configureFile(message, (objectType as ImageTransferModel).imageUrl, context!!)
                        groupMessages.add(message)
                    }
                }
                MessageType.video -> {
                    objectType as ImageTransferModel
                    val file = File(objectType.imageUrl)
                    if (file.length() >= 314572800 && !PremiumManager.isPremium()) {
                        Handler(Looper.getMainLooper()).post(object : Runnable {
                            override fun run() {
                                showToast(getString(R.string.file_size_is_too_big))
                            }
                        })
                    } else {
                        if (index == 0) {
                            mainMessage = ZangiMessagingService.createVideoMessage(conversation!!.conversationJid, UserInfoHelper.getUserEmail(), objectType.imageUrl, "", conversation!!.isGroup)
                        } else {
                            val message = ZangiMessagingService.generateGroupMessage(conversation!!.isGroup, MessageType.video.value, objectType.imageUrl, conversation!!.conversationJid, index)
                            presenter?.configureFile(message, objectType.imageUrl, context!!)
                            groupMessages.add(message)
                        }
                    }
                }
                else -> {}
            }
        }

        if (mainMessage == null || groupMessages.isEmpty()) {
            return
        }

        presenter?.sendFile(mainMessage!!, mainMessage!!.filePath, context!!, bottomSheet?.mReplyMessage)
        groupMessages.forEach { presenter?.sendFile(it, it.filePath, context!!, null) }

        bottomSheet?.deleteReplyView()
    }

    /**
     * Each item gets the current reply id, creates its database message and starts its upload, and
     * the reply view is removed after each one.
     */
    private fun sendSingleMessage(list: List<ImageVideoTransferModel>) {
        for (item in list) {
            // The reply id is read from the bottom sheet's current reply before each item.
            item.setReplyId(bottomSheet?.mReplyMessage?.getMsgId())
            item.createMessageToDBAndSendFile()
            bottomSheet?.deleteReplyView()
        }
    }

    /**
     * Takes the reply target from ConversationManager, not from the bottom sheet, and clears it
     * after sending.
     */
    private fun sendSticker(sticker: String) {
        if(conversation == null) {
            return
        }
        presenter?.sendSticker(sticker, conversation?.isGroup ?: false, ConversationManager.replyMessage)
        ConversationManager.replyMessage = null
        bottomSheet?.deleteReplyView()
    }

    /**
     * Sends one picked document. The MIME type comes from the URL extension before KitKat and from
     * the content resolver after. Name and size come from the resolver's openable columns, or from
     * the file path when the query returns no cursor. Any exception is logged and the file is not
     * sent.
     */
    private fun sendUriAsDocument(fileUri : Uri) {
        val newApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
        var mimeType: String
        var sourcePath : String
        var name = ""
        var fileSize = 0L
        try {
            if (!newApi) {
                sourcePath = MimeTypeMap.getFileExtensionFromUrl(fileUri.path)
                // getMimeTypeFromExtension returns null for unknown extensions, and toString then
                // gives the text "null", which matches no media prefix, so the file goes out as a
                // document.
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(sourcePath).toString()
            } else {
                mimeType = context!!.contentResolver.getType(fileUri) ?: ""
                sourcePath = if (mimeType.isNotEmpty()) {
                    MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: ""
                } else {
                    ""
                }
            }
            val path: String
            val returnCursor =
                context?.contentResolver?.query(fileUri, null, null, null, null)
            /*
            * Get the column indexes of the data in the Cursor,
            * move to the first row in the Cursor and get the data.
            */
            if (returnCursor != null) {
                try {
                    val nameIndex: Int = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIndex: Int = returnCursor.getColumnIndex(OpenableColumns.SIZE)
                    if (returnCursor.moveToFirst()) {
                        // Only the first row is read; a cursor with no rows leaves the size at 0.
                        name = returnCursor.getString(nameIndex)
                        fileSize = returnCursor.getLong(sizeIndex)
                    } else {
                        fileSize = 0L
                    }
                } finally {
                    returnCursor.close()
                }
            } else {
                val file = File(fileUri.path)
                name = file.name
                fileSize = file.length()
            }
            // 300 MB limit for non-premium users
            if (fileSize >= 314572800L && !PremiumManager.isPremium()) {
                showToast(getString(R.string.file_size_is_too_big))
                return
            }

            // URIs from the documents provider matched by this prefix are sent by
            // ChatUtils.sendFileFromGoogleDrive straight from the URI, without copying.
            var googleDrive = fileUri.toString().startsWith("content://com.google.android.apps.docs.storage/")
            // Strips the extension from the name: report.pdf with the extension pdf becomes
            // report.
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(sourcePath) && name.endsWith(sourcePath)) {
                name = name.replace("." + sourcePath, "")
            }

            if (googleDrive) {
                ChatUtils.sendFileFromGoogleDrive(context, conversation, fileUri, name, sourcePath, bottomSheet?.mReplyMessage)
                bottomSheet?.deleteReplyView()
                return
            }

            // Other files are copied into app storage when needed and sent by MIME family: image,
            // video, audio, or document for anything else.
            path = ZangiFileUtils.copyFileInAppStorageIfNeededAndReturnPath(fileUri)
            if (mimeType.startsWith("image")) {
                ChatUtils.sendImage(conversation, path)
            } else if (mimeType.startsWith("video")) {
                ChatUtils.sendVideo(conversation, path)
            } else if (mimeType.startsWith("audio")) {
                ChatUtils.sendAudio(conversation, path, name, sourcePath)
            } else {
                ChatUtils.sendDocument(conversation, path, name, sourcePath)
            }
            bottomSheet?.deleteReplyView()

        } catch (e: Exception) {
            e.printStackTrace()
            Log.w("file SHARE", "Can not share the file")
        }
    }

    /**
     * A non-empty list hides the empty-chat info. The adapter is filled only while the fragment is
     * added, and a null list changes nothing.
     */
    internal fun setAdapterItems(messagesList: List<ZangiMessage>?, fromChat: Boolean) {
        if (messagesList != null) {
            if (messagesList.isNotEmpty()) hideNotStoredInfo()
            if (!isAdded) return

            conversationAdapter?.setItems(messagesList, fromChat)
        }
    }

    /**
     * Keeps the highlighted id here and in the adapter in step.
     */
    private fun setCurrentSearchedMessageId(messageId: Long) {
        _currentSearchedMessageId = messageId
        conversationAdapter?.setCurrentSearchedMessageId(messageId)
    }

    /**
     * Only conversations that are not new are filled. The list preloaded in onCreate is used once,
     * together with the conversation's own unread count; otherwise getMessages reads storage.
     */
    private fun setMessagesToAdapter() {
        if (conversation?.isNew == false) {
            val messages = if (msgList != null) {
                conversationAdapter?.setUnreadMessagesCount(conversation?.unreadMsgCount ?: 0)
                msgList
            } else {
                getMessages()
            }
            msgList = null
            setAdapterItems(messages, true)
        }
    }

    /**
     * Skipped for system-message chats. Unavailable shows the tap-for-info hint, and lastActivity
     * 0 means online. Any other value is seconds since last seen, so 120 shows the moment two
     * minutes ago in friendly form.
     */
    private fun setOnlineState(model: LastActivity) {
        if (conversation == null || !conversation!!.isSystemMessage) {
            if (model.status == LastActivityState.unavalabile) {
                conversationTitleView?.setOnlineStatus(OnlineStatusEnum.TAB_FOR_INFO, -1)
                return
            }
            if (model.lastActivity == 0L) {
                conversationTitleView?.setOnlineStatus(OnlineStatusEnum.ONLINE, -1)
            } else {
                val gregorianCalendar = GregorianCalendar()
                gregorianCalendar.time =
                    Date(System.currentTimeMillis() - model.lastActivity * 1000)
                var date =
                    DateTimeUtils.getConversationTitleFriendlyOnlineDateString(MainApplication.mainContext, gregorianCalendar)
                conversationTitleView?.setOnlineStatus(OnlineStatusEnum.LAST_VISIT, date)
            }
        }
    }
    /**
     * LOCK, PROCESS and NONE are mirrored to the bottom sheet, and NONE also lifts any orientation
     * lock and re-enables the input. Other states, such as RECORD, change nothing here;
     * OnRecordTouchDownTask sets RECORD on recordState directly.
     */
    internal fun setRecordState(newState: ChatSensor.RECORD_STATE) {
        when (newState) {
            ChatSensor.RECORD_STATE.LOCK -> {
                recordState = ChatSensor.RECORD_STATE.LOCK
                bottomSheet?.setRecordState(ChatSensor.RECORD_STATE.LOCK)
            }

            ChatSensor.RECORD_STATE.PROCESS -> {
                recordState = ChatSensor.RECORD_STATE.PROCESS
                bottomSheet?.setRecordState(ChatSensor.RECORD_STATE.PROCESS)
            }

            ChatSensor.RECORD_STATE.NONE -> {
                recordState = ChatSensor.RECORD_STATE.NONE
                bottomSheet?.setRecordState(ChatSensor.RECORD_STATE.NONE)

                activity?.requestedOrientation = (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                bottomSheet?.messageInput?.isEnabled = true
            }

            else -> {
            }
        }
    }

    private fun setSearchTheme() {
        activity?.setTheme(R.style.SearchChatTheme)
    }

    /**
     * From API 21, colors the status bar with the given color resource. It does nothing while
     * inVisibleMenuFromImageBrowser is false and sets no color without a context.
     */
    private fun setStatusBarColor(color: Int) {
        if (!inVisibleMenuFromImageBrowser) return
        if (Build.VERSION.SDK_INT >= 21) {
            val window = activity?.window;
            window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            context?.let { window?.statusBarColor = ContextCompat.getColor(it, color) }
        }
    }

    /**
     * 1 shows typing; 0 and any other value restore the previous status.
     */
    internal fun setTypingState(value: Int, typingObject: TypingObject? = null) {
        when (value) {
            0 -> {
                conversationTitleView?.setOnlineStatus(OnlineStatusEnum.PREV, -1,
                        typingObject)
            }
            1 -> {
                conversationTitleView?.setOnlineStatus(OnlineStatusEnum.TYPING, -1,
                        typingObject)
            }
            else -> {
                conversationTitleView?.setOnlineStatus(OnlineStatusEnum.PREV, -1,
                        typingObject)
            }
        }
    }

    /**
     * While a call session or GSM call is active, the voice button is dimmed to 0.4. Otherwise it
     * returns to full opacity only when isActive is true, and the list is redrawn if the voice
     * layout was not fully opaque.
     */
    private fun setVoiceButtonTransparentInActiveSesion(isActive: Boolean) {
        if (!AVSession.hasActiveSession() && !ZangiEngine.getInstance().zangiMediaRoutingService.isInGSMCall) {
            if (isActive) {
                if (bottomSheet?.sendVoiceLayout?.alpha != 1f) {
                    conversationAdapter?.notifyDataSetChanged()
                }
                bottomSheet?.sendImageVoice?.alpha = 1f
                bottomSheet?.sendVoiceLayout?.alpha = 0f
            }
        } else {
            bottomSheet?.sendImageVoice?.alpha = 0.4f
            bottomSheet?.sendVoiceLayout?.alpha = 0f
        }
    }

    /**
     * Shows the recorded draft as a wave with its length, only when the output file exists.
     */
    internal fun showAudioWaveView() {
        if (BaseScreen.getRecordService().outPutFileName == null || !ZangiFileUtils.isFileExist(BaseScreen.getRecordService().outPutFileName)) return
        val time: String = DateTimeUtils.millisToShortDHMS(
                BaseScreen.getRecordService().getRecordDuration(BaseScreen.getRecordService().outPutFileName))
        val waveList = BaseScreen.getRecordService().waveList
        hideRecorderVisualizerView()
        bottomSheet?.showVisualizerBottomView(waveList, time)
    }

    /**
     * The call icon is hidden in search mode and for group and personal chats; otherwise it
     * follows bool. Does nothing before callItem is set.
     */
    private fun showCallIcon(bool: Boolean) {
        if (callItem == null) {
            return
        }

        if (isInSearchMode || (conversation?.isGroup == true) || (conversation?.isPersonal == true)) {
            callItem?.isVisible = false
        } else {
            callItem?.isVisible = bool
        }

    }

    /**
     * Creates the picker in group-call or single-chat mode and puts it in place of
     * conversation_background, only when that view exists on the screen.
     */
    private fun showContactList() {
        synchronized(this) {
            contactsListFragment = ScreenTabContacts()
            contactsListFragment?.registerItemClicksCallBack(mClickCallBacksObj)
            contactsListFragment?.setListener(this)
            if (conversation!!.isGroupCall()) {
                contactsListFragment?.setForWhichScreen(ScreenTabContacts.ForWhichScreen.GROUP_CALL, null)
            } else {
                contactsListFragment?.setForWhichScreen(ScreenTabContacts.ForWhichScreen.SINGLE_CHAT, null)
            }
            conversationScreen?.findViewById<LinearLayout>(R.id.conversation_background)?.let {
                activity?.supportFragmentManager?.beginTransaction()?.replace(R.id.conversation_background, contactsListFragment!!, BaseScreen.ScreenType.TAB_CONTACTS.toString())?.commit()
            }
        }
    }

    /**
     * Decides whether the group has a call to join. There is none when the group has no recent
     * entry or the entry is the current session; the call is open when start time equals end time.
     * groupCallIsExist and the strip follow, then the group UI is refreshed. zangiGroup must be
     * set, because it is dereferenced with !!.
     */
    private fun showHideJoinButton() {
        val zangiGroup = conversation?.getZangiGroup()
        val recentByGroupFieldId = ZangiEngine.getInstance().getMessageStorage().getRecentById(zangiGroup!!.getFiledId())
        if (recentByGroupFieldId != null) {
            val currentAvSession = AVSession.getCurrentSession()
            if (currentAvSession?.getId() == recentByGroupFieldId.getCallId()) {
                groupCallIsExist = false
                this.hideTvNumberOrEmailTopLine(View.GONE)
            } else if (recentByGroupFieldId.getStartTime() - recentByGroupFieldId.getEndTime() == 0L) {
                groupCallIsExist = true
                this.hideTvNumberOrEmailTopLine(View.VISIBLE)
            } else {
                groupCallIsExist = false
                this.hideTvNumberOrEmailTopLine(View.GONE)
            }
        } else {
            groupCallIsExist = false
            this.hideTvNumberOrEmailTopLine(View.GONE)
        }
        if (conversation != null) {
            updateGroupChatUi(conversation!!)
        }
    }

    /**
     * true shows the info for an empty personal chat and false the general empty-chat info;
     * neither is hidden here.
     */
    internal fun showNotStoredInfo(isNotStoredInfo: Boolean) {
        if (isNotStoredInfo) {
            if (conversationScreen != null)
                conversationScreen?.getEmptyPersonalConvInfoContainer()?.visibility = View.VISIBLE
        } else {
            if (conversationScreen != null)
                conversationScreen?.getEmptyConvInfo()?.visibility = View.VISIBLE
        }
    }

    /**
     * Hides the status strip for an unknown contact or an open group call, shows the input unless
     * the conversation comes from the server, hides the kick bar, and brings the bottom search
     * view to the front.
     */
    private fun showSearchBottomView() {
        if (!contactIsExist || groupCallIsExist) {
            this.hideTvNumberOrEmailTopLine(View.GONE)
        }
        if (!conversation!!.isFromServer()) {
            bottomSheet?.visibility = View.VISIBLE
        }
        conversationScreen?.isVisibleKickBottomLayout(false)
        bottomSheet?.showBottomSearchView()
        bottomSheet?.getBottomSearchView()?.bringToFront()
    }

    /**
     * Requests focus before showing the keyboard, then marks the keyboard open on the bottom
     * sheet.
     */
    private fun showSoftKeyboard(view: View?) {
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        view?.requestFocus()
        imm?.showSoftInput(view, 0)
        bottomSheet?.keyboardIsOpen = true
    }

    /**
     * Starts the conference at once when permission is already held, or from the callback once it
     * is granted; both paths set the call screen state in the screen service arguments.
     */
    private fun startConferenceCall(zangiGroup: ZangiGroup) {
        if (ZangiPermissionUtils.hasPermission(context, 1001, true, object : ZangiPermissionUtils.StartCallHasPermission {
                    override fun finishedHasPermission() {
                        ConferenceManager.startCall(zangiGroup, true)
                        Engine.getInstance().getScreenService().getArguments()?.putInt(Constants.CALL_SCREEN_STATE, 4)
                    }

                    override fun finishedHasNoPermission() {}
                })) {
            ConferenceManager.startCall(zangiGroup, true)
            Engine.getInstance().getScreenService().getArguments()?.putInt(Constants.CALL_SCREEN_STATE, 4)
        }
    }

    /**
     * Fades the mic icon from 1 to 0 over 520 ms, reversing forever. Any previous blink is
     * cancelled first, and nothing happens without the icon.
     */
    private fun startRecordBlinking() {
        val recordMicIcon = bottomSheet?.get_recordBottomView()?.getRecordMicIcon() ?: return
        if (recordIconBlinkAnim != null) {
            stopRecordBlinking()
        }

        recordIconBlinkAnim = UIUtils.fadeAnimation(bottomSheet?.get_recordBottomView()?.getRecordMicIcon(), 1.0f, 0f, 520)
        recordIconBlinkAnim?.repeatMode = ObjectAnimator.REVERSE
        recordIconBlinkAnim?.repeatCount = ObjectAnimator.INFINITE
        recordIconBlinkAnim?.start()
    }

    /**
     * Runs a two-hour CountDownTimer that ticks every 100 ms. Elapsed time is 7200000 minus the
     * remaining milliseconds, so 7195000 remaining shows 5000 ms. Each tick updates the label only
     * when its text changes, keeps the screen on while a recorder exists, and feeds the recorder's
     * peak amplitude to the visualizer. Any previous timer is stopped first.
     */
    @Synchronized
    private fun startRecordTimer() {
        stopRecordTimer()
        if (bottomSheet == null || conversationScreen == null) {
            return
        }
        recordTimer = object : CountDownTimer(7200000L, 100) {
            override fun onTick(abc: Long) {
                if (getBottomSheet() == null)
                    return
                val durationTime = DateTimeUtils.millisToShortDHMS(7200000L - abc)
                if (getBottomSheet()?.getRecordBottomView()?.getRecordTimerText() == null)
                    return

                try {
                    if (durationTime != getBottomSheet()?.getRecordBottomView()?.getRecordTimerText()?.text.toString()) {
                        getBottomSheet()?.getRecordBottomView()?.getRecordTimerText()?.text = durationTime
                    }
                } catch (e: Exception) {
                    getBottomSheet()?.getRecordBottomView()?.getRecordTimerText()?.text = durationTime
                }
                var amplitude = 0
                try {
                    // Amplitude stays 0 without a recorder, and a NullPointerException here is
                    // ignored for that tick.
                    if (getRecordService().getMediaRecorder() != null) {
                        val window = activity?.getWindow()
                        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        if (getRecordService().getMediaRecorder() != null) {
                            amplitude = getRecordService().getMediaRecorder()!!.getMaxAmplitude()
                        }
                    }
                } catch (e: NullPointerException) {
                }
                getConversationScreen()?.getVisualizerView()?.update(amplitude)
            }

            override fun onFinish() {

            }
        }.start()
        // Blinking starts on the main thread once the timer exists.
        currentHandler.post(object : Runnable {
            override fun run() {
                startRecordBlinking()
            }
        })
    }

    private fun stopRecordBlinking() {
        if (recordIconBlinkAnim == null)
            return
        recordIconBlinkAnim?.cancel()
        recordIconBlinkAnim = null
    }

    /**
     * Clears keep-screen-on and cancels the timer, then, in a post on the label, resets the label
     * to zero time and stops the blinking.
     */
    @Synchronized
    private fun stopRecordTimer() {
        val window = activity?.window
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (recordTimer != null) {
            recordTimer?.cancel()
            recordTimer = null
        }
        if (bottomSheet?.getRecordBottomView()?.getRecordTimerText() != null) {
            val textView = bottomSheet?.getRecordBottomView()?.getRecordTimerText() as TextView
            textView.post(object : Runnable {
                override fun run() {
                    val durationTime = DateTimeUtils.millisToShortDHMS(0)
                    if (getBottomSheet() != null) {
                        if (getBottomSheet()?.getRecordBottomView()?.getRecordTimerText() != null) {
                            getBottomSheet()?.getRecordBottomView()?.getRecordTimerText()?.text = durationTime
                        }
                    }
                    stopRecordBlinking()
                }
            })
        }
    }

    /**
     * Finds the conversation by the raw number, then by the cleaned one, or else creates and
     * stores a new single chat, built with the contact when one is known. A display email is
     * applied in both cases, and the screen then switches to the conversation. Returns false when
     * the number is null or cleans to null.
     */
    private fun updateConversationWithNumber(number: String?, emailDisplay: String?, contact: Contact?): Boolean {
        var conv: Conversation?

        if (number == null) return false

        val cleanNumber = checkNumber(number)

        if (cleanNumber != null) {
            conv = presenter?.getConversationByNumber(number)
            if (conv == null)
                conv = presenter?.getConversationByNumber(cleanNumber)

            if (conv != null && !TextUtils.isEmpty(emailDisplay)) {
                conv.setDisplayEmail(emailDisplay)
            }
            if (conv == null) {
                // A new single chat is stored, with the current time as its last update, before
                // the screen switches to it.
                conv = Conversation()
                if (!TextUtils.isEmpty(emailDisplay)) {
                    conv.setDisplayEmail(emailDisplay)
                }
                if (contact != null) {
                    conv.createSingleChatWithContact(contact, cleanNumber)
                } else {
                    conv.createSingleChat(cleanNumber)
                }
                conv.setLastUpdateDate(System.currentTimeMillis())
                ZangiEngine.getInstance().getMessageStorage().insertConversation(conv)
            }
            updateUIWithConversation(conv, false)
            return true
        }
        return false
    }

    /**
     * onOptionsItemSelected matches item ids against these ordinals, so reordering or inserting
     * entries changes which action each menu item triggers.
     *
     * Ordinals serve as menu item ids, so reordering the entries changes the ids.
     */
    enum class MenuIds {
        CALL_MENU_ID, ADD_CONTACT_MENU_ID, SEARCH_MENU_ID, SHARED_MEDIA_MENU_ID, ARROW_UP_MENU_ID, ARROW_DOWN_MENU_ID, VIDEO_CALL_MENU_ID
    }

    /**
     * Applies the given conversation's group on the main thread: member subtitle, kick bar and
     * keyboard hide. isAdded is checked before the post and again inside it, because the fragment
     * can detach in between.
     */
    private fun updateGroupChatUi(conversation: Conversation) {
        if (!this.isAdded) {
            return
        }
        Handler(Looper.getMainLooper()).post(Runnable {
            if (!this@ConversationView.isAdded) {
                return@Runnable
            }
            // Only the group is copied into the shown conversation, not the whole object.
            this@ConversationView.conversation?.zangiGroup = conversation.zangiGroup
            this@ConversationView.conversationTitleView?.setOnlineStatus(ConversationTitleView.OnlineStatusEnum.GROUP, conversation.getConversationMembersString(this@ConversationView.getString(R.string.members_lowercase_text), this@ConversationView.getString(R.string.group_delete_title)))
            conversationScreen?.isVisibleKickBottomLayout(conversation.isKicked)
            if (this@ConversationView.bottomSheet != null && !this@ConversationView.bottomSheet!!.keyboardIsOpen) {
                hideSoftInput(bottomSheet?.messageInput)
            }
        })
    }

    /**
     * With a jid, sets the avatar and the title, using a fixed label for personal chats; groups go
     * to showHideJoinButton and stop there. For single chats, a known contact hides the strip and
     * removes the add-contact item. An unknown one shows the strip, outside search and system
     * chats, and adds the item. Without a jid, the title reads new chat.
     */
    private fun updateTitleContactNameAndAvatar() {
        if (conversation?.getConversationJid() != null && conversation?.getConversationJid()!!.length != 0) {
            conversationTitleView?.configureAvatar(conversation)
            if (conversation != null && conversation?.isPersonal() == true) {
                conversationTitleView?.setConversationTitle(MainApplication.getMainContext().getString(R.string.personal_messages))
            } else {
                conversationTitleView?.setConversationTitle(conversation?.getName())
            }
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
                if (conversation != null && conversation?.isPersonal() == false && !isInSearchMode &&
                        conversation != null && conversation?.isSystemMessage() == false) {
                    contactIsExist = false
                    // The strip's top line follows whether the extended bar is visible.
                    hideTvNumberOrEmailTopLine(View.VISIBLE, if (_extandedBar != null) extandedBar?.getVisibility() == View.VISIBLE else false)
                }
                addContactItem(true)
            }
        } else {
            conversationTitleView?.setConversationTitle(this.context?.resources?.getString(R.string.new_chat))
        }
    }

    /**
     * Adds or removes the add-to-contacts overflow item, keyed by the ordinal of
     * ADD_CONTACT_MENU_ID. Server, personal, system and new conversations leave the menu as it is.
     * menu is captured by onPrepareOptionsMenu, so this does nothing before that.
     */
    fun addContactItem(isAddContact: Boolean) {
        val context = getContext() ?: MainApplication.getMainContext()

        // isFromServer is read through conversation!!, so conversation must be non-null here.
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

    /**
     * For date search the arrows are swapped, so down steps to the previous result.
     */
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

    /**
     * Mirror of arrowDownClick: next for dates, previous otherwise.
     */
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

    /**
     * Swaps the play and pause icons by whether the draft is paused, then plays or toggles the
     * draft file under MSG_ID. An IOException is only logged.
     */
    override fun audioWaveViewClick(audioWaveView: AudioWaveView) {
        try {
            val file = File(getRecordService().getOutPutFileName())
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

    /**
     * id 0 is the close button; the other ids are ConversationViewExtendBarTags values. Reply and
     * delete close search mode first.
     */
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
            bottomSheet?.editedMessage = null
        } else if (id == ConversationViewExtendBarTags.DELETE_BUTTON.value) {
            if (isInSearchMode) {
                closeSerchViewAndBottomSheetBackToFirstState()
            }
            conversationAdapter?.onMenuDeleteButtonClick()
        }
    }

    /**
     * A blocked number gets the alert. Otherwise the progress layout shows, and it is hidden again
     * if makeCallBack returns false.
     */
    fun callBack(callBackOrSendMessageNumber: String) {
        if (!ZangiEngine.getInstance().getMessageStorage().isBlocked(callBackOrSendMessageNumber)) {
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

    /**
     * Empty input shows the mic, white while editing and gray otherwise; non-empty input shows the
     * blue send icon. The background turns blue while editing. sendVoiceLayout must exist, because
     * it is dereferenced with !!.
     */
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
            bottomSheet?.sendVoiceLayout!!.setBackgroundResource(R.drawable.send_and_mic_icon_background_blue)
        } else {
            bottomSheet?.sendVoiceLayout!!.setBackgroundResource(R.drawable.send_and_mic_icon_background_white)
        }
    }

    fun checkUserBackground() {
        conversationScreen?.checkUserBackground(conversation, true)
    }

    fun cleareFocuse() {
        bottomSheet?.messageInput?.clearFocus()
    }

    fun closeImageBrowser() {
        this.clearBadges()
    }

    /**
     * Returns true only when search mode was closed. In that case it also resets the bottom sheet
     * or keeps the voice draft, and clears keepVoiceDraft.
     */
    fun closeSerchViewAndBottomSheetBackToFirstState(): Boolean {
        if (backFromSearchMode()) {
            keepAudioMessageDraftOrBackToFirstState()
            ConversationManager.keepVoiceDraft = false
            return true
        }
        return false
    }

    /**
     * Only groups fill the filter list used by contact search.
     */
    override fun contactListViewCreated() {
        if (conversation != null && conversation?.isGroup == true) {
            initFilterableListView()
        }
    }

    fun deleteMessage(msg: ZangiMessage) {
        conversationAdapter?.deleteMessage(msg)
    }

    /**
     * Stops playback of the draft first, then cancels the record process.
     */
    override fun deleteRecord() {
        if (getRecordService().getMediaPlayState() === MediaRecordAndPlay.MediaState.IN_PLAY) {
            getRecordService().stopMedia()
        }
        cancelVoiceRecordeProcess()
    }

    /**
     * Removes the unread marker when this was the last message; the preloaded list size, or -1
     * when there is none, is passed for that check.
     */
    override fun deleteSelectedMessage(msg: ZangiMessage?, b: Boolean) {
        msg ?: return
        conversationAdapter?.deleteUnreadInfoMessageIfLastMessageIsDeleted(msg!!.getId(), msgList?.size ?: -1)
        conversationAdapter?.deleteSelectedMessage(msg, b)
    }

    override fun didTyping(isTyping: Boolean) {
        // the presenter takes the group flag as 1 or 0
        var isGroup = if (conversation != null && conversation?.isGroup == true) 1 else 0
        presenter?.sendTyping(isTyping, conversation?.getConversationJid(), isGroup)
    }

    override fun getConversation(): Conversation? {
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

    override fun getGifLayout(): GifLinearLayout {
        return conversationScreen!!.gifsLinearLayout
    }

    override fun gifPreviewDestroyed() {
        appBar?.show()
    }

    override fun hideKeyPadFromBottomSheet(v: View) {
        hideSoftInput(v)
    }

    override fun hideConversationTitleContactAvatar() {
        conversationTitleView?.setShowOrHideContactAvatar(false)
    }

    /**
     * The keyboard counts as open when the visible frame ends more than 15% of the root height
     * above the bottom. A root height of 2000 with a frame bottom of 1400 gives 600 > 300, so it
     * is open.
     */
    fun getKeypadIsOpen(): Boolean {
        var isKeypadOpen = false
        if (conversationScreen != null) {

            val r = Rect()
            conversationScreen!!.getWindowVisibleDisplayFrame(r)
            val screenHeight: Int = conversationScreen!!.rootView.height

            // r.bottom is the position above soft keypad or device button.
            // if keypad is shown, the r.bottom is smaller than that before.
            val keypadHeight = (screenHeight - r.bottom).toDouble()

            if (keypadHeight > screenHeight * 0.15) {
                isKeypadOpen = true
            }
        }
        return isKeypadOpen
    }

    /**
     * Cancels the record timer, slides the visualizer 100 dp down over 100 ms, then hides and
     * recreates it, and re-enables other conversations through ConversationManager.
     */
    fun hideRecorderVisualizerView() {
        if (recordTimer != null) {
            recordTimer!!.cancel()
        }
        recordTimer = null
        conversationScreen?.visualizerBackground?.animate()
            ?.setDuration(100)?.translationY(ProjectUtils.dpToPx(100).toFloat())?.setInterpolator(AccelerateDecelerateInterpolator())
            ?.setListener(object : AnimatorListenerAdapter()
            {
                override fun onAnimationEnd(animation: Animator)
                {
                    super.onAnimationEnd(animation)
                    conversationScreen?.visualizerBackground?.setVisibility(View.GONE)
                    conversationScreen?.visualizerView?.recreate()
                }
            })?.start()

        ConversationManager.isConversationsEnabled = true
    }

    /**
     * True only when this fragment is found under the tag of the top back-stack entry and is in
     * front; an empty back stack gives false.
     */
    fun isFragmentVisible(): Boolean {
        val activity = activity ?: return false
        val fm: FragmentManager = activity.getSupportFragmentManager() ?: return false

        if (fm.backStackEntryCount == 0) {
            return false
        }
        val lastTag: String? = fm.getBackStackEntryAt(fm.backStackEntryCount - 1).name
        var isVisible: Boolean = (fm.findFragmentByTag(lastTag) == this && isInFront)
        return isVisible
    }

    override fun hasInputText(): Boolean {
        val text = bottomSheet?.messageInput?.text
        var textCount: Int = 0
        if (text != null) {
            textCount = text.length
        }
        return textCount > 0
    }

    /**
     * Hides and rewinds the lock animation and sets whether the record group can be dragged. It
     * restores child clipping 200 ms later, which showLockView had turned off.
     */
    fun hideLockView(canDrag: Boolean) {
        lottieAnimationView?.setVisibility(View.GONE)
        lottieAnimationView?.cancelAnimation()
        lottieAnimationView?.setFrame(0)
        bottomSheet?.mFantasticGroup?.setCanDrag(canDrag)
        Handler().postDelayed({ bottomSheet?.setClipChildren(true) }, 200)
    }

    /**
     * Hides the call-back progress and re-enables the tab layout and this screen's views.
     */
    protected fun hideCallBackProgress() {
        if (conversationScreen != null) {
            val layout = conversationScreen!!.getCallBackProgressLayout()
            if (layout != null) {
                layout.setVisibility(View.GONE)
            }
        }
        HomeActivity.tabLayout.setEnabled(true)
        setEnabledRecursive(conversationScreen, true)
    }

    /**
     * Requires the app bar, because the extended bar is attached to its toolbar layout.
     */
    fun isShowCopyButton(isShow: Boolean) {
        if (appBar == null) {
            return
        }
        extandedBar.isShowInfoOrCopyOrReplyButton(isShow, ConversationViewExtendBarTags.COPY_BUTTON.value)
    }

    fun isShowReplyButton(isShow: Boolean) {
        if (appBar == null) {
            return
        }
        extandedBar.isShowInfoOrCopyOrReplyButton(isShow, ConversationViewExtendBarTags.REPLY_BUTTON.value)
    }

    fun isShowInfoButton(isShow: Boolean) {
        if (appBar == null) {
            return
        }
        extandedBar.isShowInfoOrCopyOrReplyButton(isShow, ConversationViewExtendBarTags.INFO_BUTTON.value)
    }

    /**
     * Runs on the main thread. Join, kick and leave actions for the same group id refresh the
     * group UI.
     */
    override fun groupEvent(conversation: Conversation, action: String) {
        val mainHandler = Handler(Looper.getMainLooper())

        mainHandler.post(object : Runnable {
            override fun run() {
                this@ConversationView.conversation ?: return
                if (this@ConversationView.conversation?.conversationFildId == conversation.conversationFildId) {
                    when (action) {
                        "com.upcosystems.upco.GROUP_CHAT_JOIN_ROOM" -> updateGroupChatUi(conversation)
                        "com.upcosystems.upco.GROUP_CHAT_KICK_USER" -> updateGroupChatUi(conversation)
                        "com.upcosystems.upco.GROUP_CHAT_LEAVE_ROOM" -> {
                            updateGroupChatUi(conversation)
                        }
                    }
                }
            }
        })
    }

    /**
     * Confirmation dialog for a removed member: OK posts CONVERSATION_DELETED, deletes the
     * conversation through the presenter and leaves the screen.
     */
    override fun kickBottomonClick() {
        val alertDialog = DialogUtils.createAlertDialogBuilder(context)
        alertDialog.setMessage(getString(R.string.deleted_from_group_text))
        alertDialog.setCancelable(true)
        val cancel = getString(R.string.cancel).uppercase()
        alertDialog.setNegativeButton(cancel) { dialog, _ -> dialog.dismiss() }

        val ok = getString(R.string.deleted_from_group_button_action_text).uppercase()
        alertDialog.setPositiveButton(ok) { arg0, arg1 ->
            NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONVERSATION_DELETED, conversation?.conversationJid)

            if (presenter != null) {
                presenter!!.deleteConversation(conversation)
            }
            onBack()
        }

        val alert = alertDialog.create()
        alert.show()
        val window: Window = alert.window!!
        window.setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
        DialogUtils.applyDialogStyle(alert)
    }

    /**
     * The kick bar is hidden when the user is OWNER among the actual members and shown otherwise;
     * a chat with no group or member list leaves it as it is.
     */
    override fun leavedFromConversation() {
        if (conversation != null) {
            if (conversation!!.getZangiGroup() != null && conversation!!.getZangiGroup()!!.getActualMembers() != null) {
                if (conversation!!.getZangiGroup()!!.getActualMembers().contains(ChatMember(username, MemberRole.OWNER))) {
                    if (conversationScreen != null) {
                        conversationScreen!!.isVisibleKickBottomLayout(false)
                    }
                } else {
                    if (conversationScreen != null) {
                        conversationScreen!!.isVisibleKickBottomLayout(true)
                    }
                }
            }
        }
    }

    /**
     * Compression progress goes to the adapter on the main thread.
     */
    override fun mediaFileConverte(state: MessagingService.FileCompressState, progress: Int, msgId: String, parentId: Long) {
        val mainHandler = Handler(Looper.getMainLooper())

        mainHandler.post {
            if (conversationAdapter != null) {
                conversationAdapter!!.updateVideoCompressionItem(msgId, state, progress, parentId)
            }
        }
    }

    override fun isConversationInSearchMode(): Boolean {
        return isInSearchMode
    }

    /**
     * After release, the footer stays visible for 800 ms, fades over 500 ms, then is hidden.
     */
    fun initAlphaAnimationDateFooter() {
        alphaAnimationHideDateFooter = AlphaAnimation(1.0f, 0.0f)
        alphaAnimationHideDateFooter.duration = 500
        alphaAnimationHideDateFooter.startOffset = 800
        alphaAnimationHideDateFooter.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}

            override fun onAnimationEnd(animation: Animation?) {
                if (conversationScreen != null) {
                    if (conversationScreen!!.getDateFooterView() != null) {
                        conversationScreen!!.getDateFooterView()!!.setVisibility(View.GONE)
                    }
                }
            }

            override fun onAnimationRepeat(animation: Animation?) {}
        })
    }

    override fun isChangeWithAnimation(isWithAnimation: Boolean) {
        conversationTitleView?.setChangeWithAnimation(isWithAnimation)
    }

    override fun memoryIsFull() {
        val mainHandler = Handler(Looper.getMainLooper())

        mainHandler.post {
            Toast.makeText(context, R.string.not_enough_memory, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Opens the security link only when some activity can handle it.
     */
    override fun infoLinkClick() {
        var url = getString(R.string.security_link)
        var i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (i.resolveActivity(MainApplication.getMainContext().getPackageManager()) != null) {
            startActivity(i)
        }
    }

    // No image browser is opened from this screen, so this only pops the top back stack entry.
    fun imageBrowserIsOpen(activity: FragmentActivity?): Boolean {
        activity?.let {
            if (activity.getSupportFragmentManager().backStackEntryCount > 1) {
                activity.getSupportFragmentManager().popBackStack()
            }
        }
        return false
    }

    /**
     * Hides the view and detaches it from the toolbar layout; toolBarRLayout must exist, because
     * it is dereferenced with !!.
     */
    fun hideToolbarSearchView(v: View?) {
        v?.setVisibility(View.GONE)
        toolBarRLayout!!.removeView(v)
    }

    /**
     * Rebuilds the deleted message's width and info in the background, then updates its row.
     */
    override fun messageDeleted(msgId: String) {
        val task = RecalculateMessageWidthTask(this)
        task.executeOnExecutor(MainApplication.mainExecutor, presenter?.getMessageById(msgId))
    }

    /**
     * Drops the cached width and emoji text so the row is measured again, then redraws on the main
     * thread.
     */
    override fun messageEdited(message: ZangiMessage) {
        Handler(Looper.getMainLooper()).post {
            conversationAdapter?.dynamicWidthMap?.remove(message.msgId)
            conversationAdapter?.smiliesMap?.remove(message.msgId)
            conversationAdapter?.updateItem(message)
            conversationAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Clears the sender's typing state, then adds the message if it belongs to this chat.
     * Otherwise, while the call screen shows chat buttons, it broadcasts that the chat inside the
     * video call should be hidden for that chat.
     */
    override fun messageRecived(message: ZangiMessage) {
        MainApplication.mainHandler.post {
            if (!isAdded) {
                return@post
            }
            val from = message.from ?: ""
            val jid = message.from ?: ""
            setTypingState(-1, TypingObject(from, jid, conversation?.conversationJid, conversation?.isGroup == true))
            if (message.chat == conversation?.conversationJid && conversation != null) {
                conversationAdapter?.addItem(message)
            } else if (CallingFragmentActivity.chatScreenButtonsState && activity != null) {
                activity?.sendBroadcast(Intent(Constants.SHOW_CHAT_IN_VIDEO_CALL)
                        .putExtra("com.upcosystems.upco.c_jid", message.chat)
                        .putExtra("show", false))
                Log.i("SHOW_CHAT_IN_VIDEO_CALL  ", "CHATfalse")
            }
        }
    }

    /**
     * Clears an open reply in both the bottom sheet and ConversationManager, hides the empty-chat
     * info and appends the sent message.
     */
    override fun messageSent(message: ZangiMessage) {
        Handler(Looper.getMainLooper()).post {
            if (activity != null) {
                if (bottomSheet?.mReplyView != null) {
                    bottomSheet?.deleteReplyView()
                    bottomSheet?.mReplyMessage = null
                    ConversationManager.replyMessage = null
                }
                hideNotStoredInfo()
                conversationAdapter?.addItem(message)
            }
        }
    }

    /**
     * The file browser returns one URI in data or several in clipData, and each is sent as a
     * document. A map pick sends its coordinates, with 0.0 for a missing extra.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultData)
        if (requestCode == BaseScreen.REQUEST_CODE_BROWS_FILE && resultCode == Activity.RESULT_OK) {
            if (resultData?.data != null) {
                resultData.data?.let { sendUriAsDocument(it) }
            } else {
                resultData?.clipData?.let { clipData ->
                    for (index in 0 until clipData.itemCount) {
                        val uri = clipData.getItemAt(index).uri
                        sendUriAsDocument(uri)
                    }
                }
            }
        }
        if (requestCode == Constants.MAP_RESULT_CODE && resultCode == Activity.RESULT_OK && resultData != null) {
            sendLocation(resultData.getDoubleExtra(MapLocationPicker.EXTRA_LATITUDE, 0.0), resultData.getDoubleExtra(MapLocationPicker.EXTRA_LONGITUDE, 0.0))
        }
    }

    /**
     * A recording in progress is deleted first. An open emoji panel uses up the press, and so does
     * closing search mode, unless the screen is being swiped away. Otherwise the panel is cleared,
     * the picker removed, the screen reference dropped and the activity's back press run.
     */
    fun onBack() {
        UrlDetectManager.ressetUrlDetectManager()
        activity?.let { activity ->
            if (imageBrowserIsOpen(activity)) {
                return
            }
            if (conversation != null && conversation!!.isPersonal) {
                // && binds tighter than ||: the home screen scrolls to chats when it exists and is
                // not on item 0; the safe call also covers the case where it does not exist.
                if (HomeActivity.getInstance() != null && HomeActivity.getInstance().itemPosition != 0 || HomeActivity.getInstance() == null) {
                    HomeActivity.getInstance()?.scrollToChatScreen()
                }
            }
            if (BaseScreen.getRecordService().mediaPlayState === MediaRecordAndPlay.MediaState.RECORDING) {
                deleteRecord()
            }
            if (!isMoveClosetConversation && bottomSheet?.chatSmilesView != null && bottomSheet?.chatSmilesView?.visibility == View.VISIBLE) {
                bottomSheet?.backToFirstState()
                return
            }
            hideSoftInput(bottomSheet?.messageInput)
            if (!closeSerchViewAndBottomSheetBackToFirstState() || isMoveClosetConversation) {
                bottomSheet?.deleteAll()
                hideContactList()
                ConversationManager.conversationScreenRef = null
                activity.onBackPressed()
            }
        }
    }

    /**
     * Clearing the field returns to text search.
     */
    override fun onClearButtonClik() {
        searchBy = SearchBy.MESSAGE
        Log.info("CHAT_SEARCH ", "onClearButtonClik ")
    }

    /**
     * Posts DEVICE_WAS_ROTATED, then asks to show the status strip in portrait and hide it in
     * landscape; hideTvNumberOrEmailTopLine still applies its own contact checks.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.DEVICE_WAS_ROTATED, null)
        val rotation = activity?.windowManager?.defaultDisplay?.rotation
        if (rotation != Surface.ROTATION_270 && rotation != Surface.ROTATION_90) {
            hideTvNumberOrEmailTopLine(View.VISIBLE)
        } else {
            hideTvNumberOrEmailTopLine(View.GONE)
        }
        bottomSheet?.changeConfiguration()
    }

    /**
     * Creates the presenter, links it to this view through a weak reference, and registers it with
     * the messaging service.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val presenter = ConversationPresenter()
        presenter.view = WeakReference<IConversationView>(this)
        this.presenter = presenter
        BaseScreen.getMessagingService().setChatPresenter(presenter)

        // A new or missing conversation is reloaded by the jid that onSaveInstanceState stored,
        // and the activity reference is refreshed.
        if (conversation == null || conversation!!.isNew) {
            val conversationId = savedInstanceState?.getSerializable("conversationId") as? String
            val conversation = ZangiEngine.getInstance().getMessageStorage().getConversationByJid(conversationId)
            if (conversation != null) {
                if (activity != null) {
                    ConversationManager.fragmentActivityRef = WeakReference(activity)
                }
                changeConversation(conversation)
            }
        }
        // Messages are read before onCreateView, so the list can be filled as soon as the adapter
        // exists.
        if (conversation != null && !conversation!!.isNew) {
            msgList = getMessages()
        }
        if (mSearchedMsgId != null) {
            isSearchItemLoaded = false
        }
        if (activity is EmptyActivity) {
            notScrollBack = true
        }
        val manager = ConversationManager
        manager.fragmentActivityRef = WeakReference(requireActivity())

        // Both flags come from the fragment arguments; outgoing SMS can also come from the
        // conversation.
        withoutAnimator = arguments?.getBoolean("com.upcosystems.upco.conv_without_animator", false) ?: false
        isOutgoinSMS = arguments?.getBoolean("com.upcosystems.upco.is_outgoing_sms") == true
                || conversation?.isOutgoingSMS == true

        // Resets the shared keyboard-checked flag, then reads the saved keyboard height with 0 as
        // the default.
        Constants.KEYBOARD_HEIGHT_HAS_CHECKED = false
        keyBoardHeightFromShared = BaseScreen.getConfigurationService().getInt(Constants.KEYBOARD_HEIGHT, 0)
    }

    /**
     * On enter, unless disabled, slides the screen from one drawer width to the right back to 0
     * over 250 ms, using a hardware layer that is removed at the end. Other transitions return
     * null, for no animator.
     */
    override fun onCreateAnimator(transit: Int, enter: Boolean, nextAnim: Int): Animator? {
        val activity = activity
        if (enter && !withoutAnimator) {
            val animator = ValueAnimator.ofFloat(1f, 0f)
            if (conversationScreen != null) {
                conversationScreen?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            }
            animator.interpolator = FastOutSlowInInterpolator()
            val duration = 250

            val width = activity?.findViewById<View>(R.id.drawer_layout)?.width ?: 0
            // Slides the screen in from the side over the drawer width
            animator.addUpdateListener { animation ->
                conversationScreen?.translationX = width * (animation.animatedValue as Float)
            }
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(p0: Animator) {
                    conversationScreen?.setLayerType(View.LAYER_TYPE_NONE, null)
                }

                override fun onAnimationCancel(p0: Animator) {
                }

                override fun onAnimationRepeat(p0: Animator) {
                }

                override fun onAnimationStart(p0: Animator) {
                }
            })
            animator.duration = duration.toLong()
            return animator
        } else {
            return null
        }
    }

    /**
     * Builds the screen in order: input panel, screen view, adapter, then the app bar unless
     * ConversationManager asks to skip it once. A new conversation shows the contact picker and
     * hides the input. The method then fills the list, adds paging and swipe-to-delete, wires
     * touch for swipe-back, and starts the keyboard height provider after the first layout.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        mContext = context ?: MainApplication.mainContext
        ConversationManager.conversationScreenRef = WeakReference<ConversationView>(this)
        // This conversation gets no input panel
        if (conversation?.conversationJid.equals("12025550143")) {
            bottomSheet?.visibility = View.GONE
        } else {
            createBottomSheet()
        }
        createConversationScreen()
        createConversationAdapter()

        val manager = ConversationManager
        if (!manager.notShowAppBar) {
            createAppBarLayout()
        } else {
            manager.notShowAppBar = false
        }

        initBroadcastReceiveres()
        conversationScreen?.checkUserBackground(conversation, false)
        if (conversation?.isNew == true) {
            showContactList()
            bottomSheet?.visibility = View.GONE
        } else {
            hideContactList()
        }
        setMessagesToAdapter()
        initListeners()
        // Scrolling up (dy < 0) with the first visible row within 30 of the top loads the next
        // older page.
        conversationScreen?.recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (!mIsLoading && dy < 0) {
                    val linearLayoutManager = conversationScreen?.linearLayoutManager
                    val firstVisibleItem = linearLayoutManager?.findFirstVisibleItemPosition() ?: 0
                    if (firstVisibleItem <= 30) {
                        loadMessages()
                    }
                }
            }
        })
        // Swiping a row left triggers the delete handling of ZSimpleCallBack.
        val walkToDeleteCallback = ZSimpleCallBack(context!!, conversationAdapter, this, 0, ItemTouchHelper.LEFT)
        val itemTouchHelper = ItemTouchHelper(walkToDeleteCallback)
        itemTouchHelper.attachToRecyclerView(conversationScreen?.recyclerView)
        conversationScreen?.recyclerView?.setOnTouchListener(object : View.OnTouchListener{
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                return onTouchSwipeRefreshConversationListFragment(view, event)
            }
        })
        mLastUpdate = SystemClock.elapsedRealtime()
        updateTitleContactNameAndAvatar()
        LastActivityManager.addModel(this)
        // An earlier provider is closed before a new one replaces it.
        keyboardHeightProvider?.close()
        keyboardHeightProvider = ZKeyboardHeightProvider(activity, conversationScreen)
        // Started in a post, after the view has been laid out.
        conversationScreen?.post {
            keyboardHeightProvider?.start()
        }
        return conversationScreen
    }

    /**
     * Clears shared state that only applies while this screen lives: the reply target, the room
     * conversation and the voice-draft flag. It also closes the keyboard provider and cancels the
     * appear timer.
     */
    override fun onDestroy() {
        super.onDestroy()
        keyboardHeightProvider?.close()
        Constants.SHOW_MENU = true
        invalidateDidApearTimer()
        deInitBroadcastReceiveres()
        ConversationManager.replyMessage = null
        RoomManager.conversation = null
        ConversationManager.hasVoiceDraft = false
    }

    /**
     * Unregisters the broadcast receivers and from LastActivityManager once the view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // The contact picker sits in the activity beside this screen: it leaves with it, and its
        // confirm leaves the toolbar.
        contactsListFragment?.let { activity?.supportFragmentManager?.beginTransaction()?.remove(it)?.commitAllowingStateLoss() }
        deInitBroadcastReceiveres()
        LastActivityManager.removeModel(this)
    }

    override fun onGifLongPress(result: GiphyResult) {
        if (result != null) {
            openGifPreview(result)
        }
    }

    override fun onGifLongPressFromGifLinearLayout(giphyResult: GiphyResult) {
        openGifPreview(giphyResult)
    }

    /**
     * Only the height is used; the orientation is ignored.
     */
    override fun onKeyboardHeightChanged(height: Int, orientation: Int) {
        changeFloatingActionButtonPosition(height)
    }

    /**
     * Opens the reply view for a message, unless conversations are disabled during recording. Any
     * draft preview is deleted and the old reply removed. With checkSmile, the preview text is the
     * plain message when it has no smiley, freshly rendered emoji when none is cached, or the
     * adapter's cached text. The input then gets focus.
     */
    fun onManuReplyButtonClick(checkSmile: Boolean, message: ZangiMessage?) {
        if (message == null) return
        if (ConversationManager.isConversationsEnabled) {
            if (bottomSheet != null && bottomSheet!!.get_audioWaveView() != null && bottomSheet!!.get_audioWaveView()!!.visibility == View.VISIBLE) {
                deleteRecord()
            }
            hideOpened(false)
            if (bottomSheet != null) {
                bottomSheet!!.deleteReplyView()
            }

            if (checkSmile) {
                if (message.getZangiMessageInfo() != null && message.getZangiMessageInfo()!!.hasSmile == 0) {
                    if (bottomSheet != null) {
                        bottomSheet!!.initReplyView(context!!, message, message.msg!!)
                    }
                } else if (conversationAdapter != null && conversationAdapter!!.smiliesMap != null && !conversationAdapter!!.smiliesMap!!.containsKey(message.msgId)) {
                    val str = message.msg
                    val builder = StringBuilder()
                    val ret = SmileGetterItem.parseEmojisResult(str, builder)
                    if (ret) {
                        val emoji: Spanned? =
                            Html.fromHtml(builder.toString(), SmileGetterItem(context!!.resources, false), null)
                        UIUtils.setCentredSpan(builder.length, emoji)
                        if (bottomSheet != null) {
                            bottomSheet!!.initReplyView(context!!, message, emoji ?: "")
                        }
                    } else {
                        if (bottomSheet != null) {
                            bottomSheet!!.initReplyView(context!!, message, str!!)
                        }
                    }
                } else {
                    if (bottomSheet != null) {
                        bottomSheet!!.initReplyView(context!!, message, (conversationAdapter!!.smiliesMap!![message.msgId] as CharSequence?)!!)
                    }
                }
            }
            if (bottomSheet != null) {
                bottomSheet!!.setReplyViewShow(true)
            }
            if (bottomSheet != null && bottomSheet!!.messageInput != null) {
                val editText: EditText? = bottomSheet!!.messageInput
                editText?.requestFocus()
            }
        }
    }

    /**
     * Outgoing SMS chats open no message menu.
     */
    override fun onMessageClick(actionMenuList: List<Int>?, dataObject: Any?, contact: Contact?, zn: ContactNumber?) {
        if (isOutgoinSMS) {
            return
        }
        hideKeyBoardInConversationViewClick()
        initActionMenuFragment(actionMenuList, dataObject, contact, zn)

    }

    /**
     * Dispatches on MenuIds ordinals, and home acts like back. Returns false only when a group
     * call is refused because of an existing session or no connection; every other path returns
     * true.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == android.R.id.home) {
            onBack()
        } else if (id == MenuIds.CALL_MENU_ID.ordinal) {
            if (conversation?.isGroup!!) {
                val zangiGroup = conversation?.zangiGroup
                if (zangiGroup != null) {
                    // Groups of up to 4 actual members start a conference call; bigger groups open
                    // the member list.
                    if (zangiGroup.actualMembers.size <= 4) {
                        if (AVSession.getSessionCount() > 0) {
                            showInfoMessage(R.string.is_on_anoter_call)
                            return false
                        }

                        val eng = ZangiEngine.getInstance()
                        if (!eng.signalingService.isConnected()) {
                            showInfoMessage(R.string.not_connected_system_error)
                            return false
                        }

                        startConferenceCall(zangiGroup)
                    } else {
                        if (activity != null) {
                            val membersFragment = GroupMembersFragment().apply {
                                isParentIsHome = true
                                setList(zangiGroup.allMembers)
                            }
                            activity?.supportFragmentManager?.beginTransaction()?.addToBackStack(null)
                                    ?.replace(R.id.drawer_layout, membersFragment, GroupMembersFragment.TAG)?.commit()
                        }

                    }
                }

            } else {
                // Makes the call at once when permission is held, or from the callback after the
                // grant.
                if (ZangiPermissionUtils.hasPermission(activity, 1001, true, object: ZangiPermissionUtils.OnPermissionResult{
                            override fun onResult(permissions: ArrayList<Pair<String, Boolean>>, granted: Boolean) {
                                if (granted) {
                                    makeCall(false)
                                }
                            }
                        }
                )) {
                    makeCall(false)
                }
            }
        } else if (id == MenuIds.VIDEO_CALL_MENU_ID.ordinal) {
            if (ZangiPermissionUtils.hasPermission(activity, 1009, true, object: ZangiPermissionUtils.OnPermissionResult{
                        override fun onResult(permissions: ArrayList<Pair<String, Boolean>>, granted: Boolean) {
                            if (granted) {
                                makeCall(true)
                            }
                        }

                    }
            )) {
                makeCall(true)
            }
        }
        else if (id == MenuIds.SHARED_MEDIA_MENU_ID.ordinal) {
            var phoneNumber = arrayOf(conversation!!.conversationJid!!)
            val intent = Intent(activity, SharedMediaActivity::class.java)
            intent.putExtra(Constants.USER_PHONE_NUMBER_FOR_MEDIA, phoneNumber)
            startActivity(intent)

        } else if (id == MenuIds.ADD_CONTACT_MENU_ID.ordinal) {
            if (ZangiPermissionUtils.hasPermission(activity, 1010, true, object : ZangiPermissionUtils.OnPermissionResult{
                        override fun onResult(permissions: ArrayList<Pair<String, Boolean>>, granted: Boolean) {
                            if (granted) {
                                AbstractZangiActivity.startAddContactActivity(activity, getConversation()?.displayNumber, getConversation()?.displayEmail, "")
                            }
                        }
                    }
            )) {
                AbstractZangiActivity.startAddContactActivity(activity, conversation?.displayNumber, conversation?.displayEmail, "")
            }

        } else if (id == MenuIds.ARROW_UP_MENU_ID.ordinal) {
            chatSearchHolder?.goToPrev()
        } else if (id == MenuIds.ARROW_DOWN_MENU_ID.ordinal) {
            chatSearchHolder?.goToNext()
        } else if (id == MenuIds.SEARCH_MENU_ID.ordinal) {
            // Enters search mode: sets the theme, reuses the toolbar search view after its first
            // creation, builds a fresh search holder and shows the bottom search view. A visible
            // voice preview is kept as a draft, the member tag picker closes, and the keyboard
            // opens on the search field.
            isInSearchMode = true

            setSearchTheme()
            if (toolbarSearchView == null) {
                this.toolbarSearchView = ToolbarSearchView(context!!)
                this.toolbarSearchView!!.delegate = this
            }
            // The search bar is only attached while ConversationManager.fragmentActivityRef is set.
            if (ConversationManager.fragmentActivityRef != null) {
                toolbarSearchView!!.searchEditText.enableInput(true)
                this.toolbarSearchView!!.searchEditText.setText("")
                ConversationManager.setSearchView(this.toolbarSearchView!!.searchBar)
            }
            if (bottomSheet != null) {
                if (bottomSheet!!.isVoiceViewVisible()) {
                    ConversationManager?.keepVoiceDraft = true
                    onStopAndSaveDraftAudioMessage()
                }
            }

            createSearchHolder()
            showSearchBottomView()
            (GroupMemberTagChooseViewController.map!![conversation] as GroupMemberTagChooseViewController?)?.let {
                it.closeGroupMemberPicker()
            }


            showKeyPad(toolbarSearchView?.searchEditText)
        }
        return true
    }

    /**
     * Leaving the screen detaches the keyboard observer, stops the title animation, hides the
     * keyboard, and restores a hidden search bar while leaving search. A click-started recording
     * in an existing chat is kept as a draft. Phones lock portrait and tablets are unlocked.
     */
    override fun onPause() {
        super.onPause()
        keyboardHeightProvider?.setKeyboardHeightObserver(null)

        isInFront = false

        if (conversationTitleView != null) {
            conversationTitleView!!.setChangeWithAnimation(false)
        }

        if (conversationTitleView != null) {
            conversationTitleView!!.cancelAnimation()
        }

        hideSoftInput(bottomSheet?.messageInput)
        hideOpened(true)

        if (searchView != null && searchView != null && searchView!!.visibility == View.GONE) {
            if (searchView != null) {
                searchView!!.visibility = View.VISIBLE
            }
            backFromSearchMode()
        }

        if (conversationScreen != null && conversationScreen!!.recyclerView != null) {
            conversationScreen!!.recyclerView!!.clearDisappearingChildren()
        }

        if (conversation != null && !conversation!!.isNew) {
            if (chatSensor != null) {
                if (!chatSensor!!.isNear()) {
                    // The raise-to-ear sensors keep running while the phone is near the ear.
                    chatSensor?.stopRaiseToEarSensors()
                }
                if (BaseScreen.getRecordService().mediaRecordState === MediaRecordAndPlay.MediaState.RECORDING && recordFrom === ChatSensor.RECORD_FROM.CLICK) {
                    onStopAndSaveDraftAudioMessage()
                }
            }
        }

        if (chatSensor != null) {
            if (!chatSensor!!.isNear()) {
                if (BaseScreen.getRecordService().mediaPlayState === MediaRecordAndPlay.MediaState.IN_PLAY) {
                    isScreenAwake()
                }
            }
        }

        if (isTablet(context)) {
            ConversationManager.fragmentActivityRef?.get()?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            ConversationManager.fragmentActivityRef?.get()?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /**
     * Rebuilds the menu from scratch, unless the conversation comes from the server or the image
     * browser hid the menu. Call and video items appear only for single chats that are not
     * personal, not outgoing SMS and not the fixed jid; video also needs
     * Constants.IS_VIDEO_ENABLED. Add-contact appears for single chats that are not in contacts.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        if (!conversation?.isFromServer!!) {
            if (!inVisibleMenuFromImageBrowser) {
                return
            }
            this.menu = menu
            menu?.clear()
            if (conversation?.isGroup != true && conversation?.isPersonal != true && !isOutgoinSMS && !conversation?.conversationJid.equals("15550000000")) {
                callMenuItem = menu?.add(Menu.NONE, ConversationView.MenuIds.CALL_MENU_ID.ordinal, 0, getString(R.string.free_call))?.setIcon(R.drawable.chat_phone)
                callMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                if (Constants.IS_VIDEO_ENABLED && conversation != null && conversation?.isGroup == false) {
                    videoCallMenuItem = menu?.add(Menu.NONE, ConversationView.MenuIds.VIDEO_CALL_MENU_ID.ordinal, 0, getString(R.string.video_call))?.setIcon(R.drawable.video)
                    videoCallMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                }
            }
            menu?.add(Menu.NONE, ConversationView.MenuIds.SEARCH_MENU_ID.ordinal, 0, getString(R.string.search))
                    ?.setIcon(R.drawable.search_button)
                    ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
            if (!isOutgoinSMS && !conversation?.conversationJid.equals("15550000000")) {
                shareMenuItem = menu?.add(Menu.NONE, ConversationView.MenuIds.SHARED_MEDIA_MENU_ID.ordinal, 0, getString(R.string.shared_media_text))
                shareMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
            }

            val c = ContactList.getContactByFullNumberOrEmail(conversation?.conversationJid, conversation?.displayEmail)
            if (c == null) {
                if (conversation?.isGroup != true) {
                    addContactItem(true)
                } else {
                    addContactItem(false)
                }
            } else {
                addContactItem(false)
            }
        }
        super.onPrepareOptionsMenu(menu)
    }

    /**
     * Handles text typed into the toolbar search. An empty query with upDown >= 0 is a close:
     * search returns to text with an empty key and the highlight is cleared. An empty query with a
     * negative upDown is ignored. Text search feeds the holder, and contact search filters the
     * contact list.
     */
    override fun onQueryTextChanged(query: String, upDown: Int) {
        Log.info("CHAT_SEARCH ", "onQueryTextChanged $query, searchBy $searchBy")
        var isCloseCall = false
        if (query.isEmpty() && upDown >= query.length) {
            isCloseCall = true
        }
        if (query.isEmpty() && !isCloseCall) return
        if (query.isEmpty() || isCloseCall) {
            this.searchBy = SearchBy.MESSAGE
        }
        if (searchBy == SearchBy.MESSAGE) {
            if (chatSearchHolder != null) {
                bottomSheet?.showBottomSearchView()
                chatSearchHolder?.setCurrentSearchKey(if (isCloseCall) "" else query, true, searchBy)
            }

        } else if (searchBy == SearchBy.CONTACTS) {
            conversationScreen?.contactFilterListView?.visibility = View.VISIBLE
            if (filterableContactsAdapter != null && filterableContactsAdapter != null) {
                filterableContactsAdapter?.filter?.filter(query)

            }
        }
        // Typed text shows the clear button and closes the search-by layout; a cleared field hides
        // the button and opens the layout again.
        if (!query.isEmpty() && !isCloseCall) {
            toolbarSearchView?.clearButton?.visibility = View.VISIBLE
            closeSearchByLayout(true)
        } else {
            if (toolbarSearchView?.clearButton != null) {
                toolbarSearchView?.clearButton!!.visibility = View.GONE
            }
            setCurrentSearchedMessageId(-1)
            conversationAdapter?.setSearchKey("", searchBy)
            bottomSheet?.getBottomSearchView()?.disableSearchArrowButtons()
            conversationAdapter?.notifyDataSetChanged()
            openSearchByLayout()
        }
    }

    /**
     * Ignored for personal chats, for a detached screen and for blocked numbers. Entries are
     * matched to this chat by number; a match updates the title on the UI thread only while the
     * screen is in front, and turns off outgoing-SMS mode.
     */
    override fun onReciveStatus(activities: ArrayList<LastActivity>) {
        var actList = activities
        if (conversation?.isPersonal == true || activity == null) return
        if (ZangiEngine.getInstance().getMessageStorage().isBlocked(conversation?.e164number)) return

        for (lastActivity in actList) {
            if (conversation?.e164number == ZangiEngineUtils.getNumberFromJid(lastActivity.id)) {
                conversationScreen?.post {
                    if (isInFront) {
                        if (isOutgoinSMS) {
                            conversation?.setOutgoingSMS(false)
                            isOutgoinSMS = false
                        }
                        setOnlineState(lastActivity)
                        Log.i(TAG, "!!!!!isOnline=${lastActivity.id}")
                    }
                }
            }
        }
    }

    /**
     * Restores the mic, cancels the record process and fully resets the recording.
     */
    override fun onRecordCancel() {
        changesendImageVoiceItemBAckgroundAndImage(true, false)
        cancelVoiceRecordeProcess()
        resetRecord()
    }

    /**
     * Locks hands-free recording: dragging is turned off, the state becomes LOCK, the send icon
     * follows the layout direction, the cancel view is set, the keyboard and emoji panel are
     * hidden and the input is disabled.
     */
    override fun onRecordLocked() {
        bottomSheet?.mFantasticGroup?.setCanDrag(false)
        setRecordState(ChatSensor.RECORD_STATE.LOCK)
        initializeAnimSounds()
        if (isRtl) {
            bottomSheet?.sendImageVoice?.setImageResource(R.drawable.ic_send_left)
        } else {
            bottomSheet?.sendImageVoice?.setImageResource(R.drawable.ic_send_white)
        }
        bottomSheet?.configureRecordCancelView()
        bottomSheet?.hideKeyboardAndChatSmileView()
        bottomSheet?.messageInput?.isEnabled = false
        bottomSheet?.mFantasticGroup?.createTransparentLayout()
    }

    /**
     * Stops a locked recording and keeps it as a draft.
     */
    override fun onRecordStopButtonClick(stopRecord: LottieAnimationView) {
        changesendImageVoiceItemBAckgroundAndImage(true, false)
        onStopAndSaveDraftAudioMessage()
        bottomSheet?.mFantasticGroup?.removeTransparentLayout()
    }

    /**
     * Refuses when storage is full. Recording starts only when the number is usable, no call
     * session or GSM call is active, the mic permission is held, nothing is already recording and
     * no start is in progress. From NONE it shows the visualizer and the lock view, marks the
     * source as CLICK and starts the recorder on the pool.
     */
    override fun onRecordTouchDown() {
        if (ZangiFileUtils.isMemoryFull()) {
            memoryIsFull()
            return
        }
        isBlocked = checkNumberIsBlocked(conversation!!.e164number)
        if (isBlocked && !AVSession.hasActiveSession() && !ZangiEngine.getInstance().zangiMediaRoutingService.isInGSMCall) {
            if (!ZangiPermissionUtils.hasPermission(Engine.getInstance().currentActivity, 1012, true, null)) {
                bottomSheet?.mFantasticGroup?.setCanDrag(false)
                return
            }
            changesendImageVoiceItemBAckgroundAndImage(true, true)
            val mediaRecordAndPlayService: IMediaRecordAndPlayService = getRecordService()
            if (mediaRecordAndPlayService.mediaRecordState === MediaRecordAndPlay.MediaState.RECORDING) {
                return
            }
            if (recordState == ChatSensor.RECORD_STATE.PROCESS) {
                bottomSheet?.mFantasticGroup?.setCanDrag(false)
                return
            }
            conversationScreen?.mScrollButton?.visibility = View.GONE

            if (bottomSheet?.mFantasticGroup?.canDrag() == true) {
                bottomSheet?.mFantasticGroup?.scaleUpMicLayout()
            }

            if (recordState == ChatSensor.RECORD_STATE.NONE) {
                showVisualizerView()
                bottomSheet?.configureRecordCancelView()
                bottomSheet?.showRecordBottomView()
                if (bottomSheet?.sendVoiceLayout != null && bottomSheet?.sendVoiceLayout?.visibility != View.VISIBLE) {
                    bottomSheet?.sendVoiceLayout?.visibility = View.VISIBLE
                }

                if (bottomSheet?.sendVoiceLayout != null && bottomSheet?.sendVoiceLayout?.alpha == 0f) {
                    bottomSheet?.sendVoiceLayout?.alpha = 1f
                }

                showLockView()
                recordFrom = ChatSensor.RECORD_FROM.CLICK
                getRecordService()
                AsyncTask.THREAD_POOL_EXECUTOR.execute(OnRecordTouchDownTask(this))
            }
            bottomSheet?.mFantasticGroup?.bringToFront()

        }
    }

    /**
     * Starts the recorder off the main thread, holding the screen weakly. The state moves to
     * PROCESS on the UI thread, then to RECORD once a path comes back; a missing service, jid or
     * path cancels the recording on the UI thread instead.
     */
    private class OnRecordTouchDownTask constructor(conversationView: ConversationView) : Runnable {
        var conversationViewWeakReference: WeakReference<ConversationView?>

        init {
            conversationViewWeakReference = WeakReference(conversationView)
        }

        override fun run() {
            val conversationView: ConversationView? = conversationViewWeakReference.get()
            if (conversationView == null) {
                return
            }
            conversationView.conversationScreen?.post {
                conversationView.recordState = ChatSensor.RECORD_STATE.PROCESS
            }
            val mediaRecordAndPlayService: IMediaRecordAndPlayService? = BaseScreen.getRecordService()
            conversationView.initializeAnimSounds()
            if (mediaRecordAndPlayService == null) {
                conversationView.conversationScreen?.post(Runnable {
                    conversationView.onRecordCancel()
                })
                return
            }
            if (conversationView.conversation?.conversationJid == null) {
                conversationView.conversationScreen?.post(Runnable {
                    conversationView.onRecordCancel()
                })
                return
            }
            val path: String? = mediaRecordAndPlayService.record(conversationView.conversation?.conversationJid)
            if (path == null || path == "") {
                conversationView.conversationScreen?.post(Runnable {
                    conversationView.onRecordCancel()
                })
                return
            }
            // This screen moves to RECORD on the UI thread; its chat sensor reads the state from it.
            conversationView.conversationScreen?.post(Runnable {
                conversationView.recordState = ChatSensor.RECORD_STATE.RECORD
            })
        }
    }

    override fun onRecordTouchUp() {
        // The recording is finished only when it is held (record state NONE or RECORD, not locked
        // or kept as a draft), no audio or video session is active and no GSM call is in
        // progress, besides the isBlocked check.
        if (isBlocked &&
            (recordState == ChatSensor.RECORD_STATE.NONE || recordState == ChatSensor.RECORD_STATE.RECORD) &&
            !AVSession.hasActiveSession() &&
            !ZangiEngine.getInstance().zangiMediaRoutingService.isInGSMCall) {
            // Without the permission nothing is stopped, and the group becomes draggable again.
            if (!ZangiPermissionUtils.hasPermission(Engine.getInstance().currentActivity, 1012, false, null)) {
                bottomSheet?.mFantasticGroup?.setCanDrag(true)
                return
            }
            if (bottomSheet?.mFantasticGroup?.canDrag() == true) {
                changesendImageVoiceItemBAckgroundAndImage(true, false)
            }
            bottomSheet!!.mFantasticGroup?.scaleDownMicLayout()
            setRecordState(ChatSensor.RECORD_STATE.NONE)
            initializeAnimSounds()
            // Stopping and sending run on the pool. The duration is rounded by ProjectUtils, and
            // sendAudioMessage drops a result of 0.
            AsyncTask.THREAD_POOL_EXECUTOR.execute {
                BaseScreen.getRecordService().stopRecording(null)
                release()
                if (BaseScreen.getRecordService().outPutFileName != null) {
                    val roundDuration = ProjectUtils.roundDuration(BaseScreen.getRecordService().getRecordDuration(BaseScreen.getRecordService().outPutFileName))
                    sendAudioMessage(BaseScreen.getRecordService().outPutFileName, roundDuration, null)
                }
            }
            lottieAnimationView?.visibility = View.GONE
            hideRecorderVisualizerView()
            bottomSheet?.showMenuBottomView()
            // The scroll button comes back if the list position calls for it.
            if (showScrollButton) {
                conversationScreen?.scrollButton?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Cancel from the record view: full reset, mic icon restored, dragging allowed and the mic
     * layout shrunk.
     */
    override fun onRecordViewCanceled() {
        resetRecord()
        changesendImageVoiceItemBAckgroundAndImage(true, false)
        bottomSheet?.mFantasticGroup?.setCanDrag(true)
        bottomSheet?.mFantasticGroup?.scaleDownMicLayout()
        bottomSheet?.mFantasticGroup?.removeTransparentLayout()
    }

    /**
     * On return, the keyboard observer, the chat presenter and the ConversationManager references
     * point back at this screen, a pending reload or notification scroll is handled, and
     * viewDidAppear is scheduled 600 ms later. The member-tag controller map is emptied and
     * refilled with one controller for this conversation, configured for groups. The status strip
     * and the GIF layout are restored by contact state and search mode.
     */
    override fun onResume() {
        super.onResume()

        RegistrationService.setInBackground(false)
        keyboardHeightProvider?.setKeyboardHeightObserver(this)
        // A screen opened from a notification starts at the newest message.
        if (ConversationManager.openWithNotification) {
            scrollDown()
            ConversationManager.openWithNotification = false
        }

        Constants.SHOW_MENU = false
        ConversationManager.replyMessage = null
        conversationScreen?.recyclerView?.clipChildren = false

        isViewAppeard = false
        isInFront = true

        conversationTitleView?.setChangeWithAnimation(true)

        setVoiceButtonTransparentInActiveSesion(false)
        // Skipped within 3000 ms of creation, because onCreateView has already drawn the title.
        if (SystemClock.elapsedRealtime() - mLastUpdate > 3000) {
            updateTitleContactNameAndAvatar()
        }

        BaseScreen.getMessagingService().setChatPresenter(presenter)
        ConversationManager.conversationScreenRef = WeakReference<ConversationView>(this)
        ConversationManager.fragmentActivityRef = WeakReference(activity!!)

        // A reload requested while this screen was away runs once here.
        if (ConversationManager.reloadPending) {
            ConversationManager.reloadPending = false
            setMessagesToAdapter()
        }

        if (mSearchedMsgId != null) {
            conversationScreen?.searchMsgProgressLayout?.visibility = View.VISIBLE
        }

        invalidateDidApearTimer()
        didAppearTimer = Timer()
        didAppearTimer?.schedule(object : TimerTask() {
            override fun run() {
                viewDidAppear()
            }
        }, 600)

        // Existing chats handle badges, presence, transfers and seen state on a pool thread.
        if (conversation != null && conversation?.isNew == false) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute {
                onResumeAsync()
            }
        }

        conversationScreen?.isVisibleKickBottomLayout((conversation?.isKicked == true))

        if (conversation?.isGroup == true) {
            conversationTitleView?.setOnlineStatus(ConversationTitleView.OnlineStatusEnum.GROUP, conversation?.getConversationMembersString(getString(R.string.members_lowercase_text), getString(R.string.group_delete_title)) ?: "")
        }

        // Conversations from the server get no input panel; isFromServer is read with !!.
        if (conversation?.isFromServer!!) {
            bottomSheet?.visibility = View.GONE
        }

        if (bottomSheet?.conversation != conversation) {
            bottomSheet?.conversation = this@ConversationView.conversation
        }

        // Every controller in the shared map is reset and dropped, leaving only the one created
        // for this conversation.
        val iterator = GroupMemberTagChooseViewController.map.keys.iterator()
        while (iterator.hasNext()) {
            val objectType = iterator.next()
            (GroupMemberTagChooseViewController.map[objectType] as? GroupMemberTagChooseViewController)?.ressetController()
        }
        GroupMemberTagChooseViewController.map.clear()
        GroupMemberTagChooseViewController.map[conversation] =
            GroupMemberTagChooseViewController(R.color.color_white, R.color.color_white, R.color.color_black)
        (GroupMemberTagChooseViewController.map[conversation] as? GroupMemberTagChooseViewController)?.ressetController()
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

            // For an unknown contact, a chat without a jid or a group chat stops here and skips
            // the GIF and keyboard steps.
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
        // The keyboard comes back if it was open when the screen was left.
        if (bottomSheet?.keyboardIsOpen == true) {
            bottomSheet?.messageInput?.isFocusable = true
            showKeyPad(bottomSheet?.messageInput)
        }
        // Voice input is off while the chat is maximized inside a video call.
        bottomSheet?.isVoiceEnable = !ScreenVideoCall.isChatMaximizedGlobal
        conversationScreen?.dateFooterView?.visibility = View.GONE
        bottomSheet?.sendVoiceLayout?.setBackgroundResource(R.drawable.send_and_mic_icon_background_white)
    }

    /**
     * Only the jid is saved; onCreate reloads the conversation from it.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (conversation != null) {
            outState.putSerializable("conversationId", conversation?.conversationJid)
        }
    }

    /**
     * The search button steps to the previous result.
     */
    override fun onSearchButtonClik() {
        Log.info("CHAT_SEARCH ", "onSearchButtonClik ")
        chatSearchHolder?.goToPrev()
    }

    /**
     * Picking a contact hides the list and searches by that contact's jid.
     */
    override fun onSearchContactClick(jid: String?) {
        if (chatSearchHolder != null) {
            conversationScreen?.contactFilterListView?.visibility = View.GONE
            chatSearchHolder?.setCurrentSearchKey(jid ?: "", true, searchBy)
        }
    }

    /**
     * Stored only while a search is running; a value that is not a Pair becomes null.
     */
    override fun onSetSearchedContact(contact: Any) {
        if (chatSearchHolder != null) {
            searchedContact = contact as? Pair<String, String>
        }
    }

    /**
     * Saves the typed text as a draft, remembers a GIF search in progress, and removes this
     * conversation's member-tag controller.
     */
    override fun onStop() {
        super.onStop()

        saveIncompleteAndDraftText(conversation, bottomSheet?.messageInput?.text.toString(), false)

        if (bottomSheet != null && !bottomSheet!!.isVoiceViewVisible()) {
            if (!isInSearchMode) {
                isScreenAwake()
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
        GroupMemberTagChooseViewController.map.remove(conversation)
        bottomSheet?.mFantasticGroup?.removeTransparentLayout()

    }

    /**
     * Stops the recorder and moves to PROCESS; a long enough recording becomes a draft with its
     * wave shown, and a shorter one is reset. hasVoiceDraft is set in either case.
     */
    fun onStopAndSaveDraftAudioMessage() {
        hideLockView(false)
        setRecordState(ChatSensor.RECORD_STATE.PROCESS)
        bottomSheet?.showMenuBottomView()
        BaseScreen.getRecordService().stopRecording(null)
        release()
        val recordService: IMediaRecordAndPlayService = BaseScreen.getRecordService()
        // keep the recording as a draft only if it lasts at least one second
        if (ProjectUtils.roundDuration(BaseScreen.getRecordService().getRecordDuration(BaseScreen.getRecordService().outPutFileName)) >= 1) {
            showAudioWaveView()
            hideRecorderVisualizerView()
        } else {
            resetRecord()
            bottomSheet?.mFantasticGroup?.setCanDrag(true)
        }
        bottomSheet?.mFantasticGroup?.scaleDownMicLayout()
        ConversationManager.hasVoiceDraft = true
    }

    /**
     * Debounced to one tap per second, and ignored for server, system and new chats. Groups open
     * group info, personal chats open shared media, and others open contact info.
     */
    override fun onToolBarLayoutClick() {
        if (conversation!!.isFromServer) return
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return
        }
        if (conversationTitleView?.conversationTitle?.equals(getString(R.string.new_chat))!!) return
        mLastClickTime = SystemClock.elapsedRealtime()

        if (conversation?.isSystemMessage == true) {
            return
        }

        if (conversation!!.isGroup) {
            openGroupInfo()
        } else if (conversation!!.isPersonal) {
            openPersonalSharedMedia()
        } else {
            openContactInfo()
        }
    }

    /**
     * Touch handler for the list. Every touch-down hides the keyboard. Unless the chat is
     * maximized in a video call or the host turned it off, a horizontal drag moves the whole
     * screen right; on release the screen slides out and goes back when dragged past a quarter of
     * the remaining width, and otherwise snaps back. Returns false so the list still scrolls.
     */
    fun onTouchSwipeRefreshConversationListFragment(view: View?, event: MotionEvent?): Boolean {
        var dateFooterLabel: TextView
        if (event?.action == MotionEvent.ACTION_DOWN) {
            hideOpened(false)
            hideKeyBoardInVideoScreen()
        }
        if (!ScreenVideoCall.isChatMaximizedGlobal && !notScrollBack) {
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
                        // deltaY > deltaX also cancels, so a drag must stay more horizontal than
                        // downward.
                        if (deltaY > deltaX || deltaY > MAX_DELTA_FOR_SCROLL_Y || deltaY < -MAX_DELTA_FOR_SCROLL_Y) {
                            scrollStart = false
                            xStart = conversationScreen!!.width.toFloat()
                            if (conversationScreen != null) {
                                conversationScreen?.animate()
                                    ?.translationXBy(-conversationScreen!!.x)?.setDuration(200)?.start()
                            }
                            return false
                        } else {
                            conversationScreen!!.x = event.rawX - xStart
                        }
                    } else if (deltaX > DELTA_FOR_SCROLL_START) {
                        xStart = event.rawX
                        yStart = event.rawY
                        scrollStart = true
                    }
                    val currentX = conversationScreen!!.x
                    if (currentX < 0) {
                        // The screen never moves left of its resting place.
                        conversationScreen!!.x = 0f
                    }
                }

                MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // On release, the date footer fades out after its delay unless a date bubble
                    // is visible.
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

                    if (!scrollStart) {
                        xStart = 0f
                        yStart = 0f
                        return false
                    }
                    scrollStart = false
                    // Width 1080 with a drag start at 100 gives a threshold of 245 px: released at
                    // 300 the screen slides out, at 200 it snaps back.
                    if (conversationScreen!!.x < (conversationScreen!!.width - xStart) / 4) {
                        if (conversationScreen != null) {
                            conversationScreen?.animate()
                                ?.translationXBy(-conversationScreen!!.x)?.setDuration(200)?.start()
                        }
                    } else {
                        if (conversationScreen != null) {
                            // The listener implements both listener types, but
                            // ViewPropertyAnimator calls only the Animator callbacks.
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

    /**
     * Opens the system document picker, OPEN_DOCUMENT from KitKat on, with multiple selection
     * where supported and any file type; results arrive in onActivityResult.
     */
    override fun openNativeFiles() {
        val intent: Intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent(Intent.ACTION_OPEN_DOCUMENT)
        } else {
            Intent(Intent.ACTION_GET_CONTENT)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        intent.type = "*/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, false)
        startActivityForResult(intent, BaseScreen.REQUEST_CODE_BROWS_FILE)
    }

    override fun openPhotoCamera() {
        takePhotoWithPermission()
    }

    override fun openVideoCamera() {
        recordVideoWithPermission()
    }

    override fun profileChanged(phoneNumber: String?) {
        Handler(Looper.getMainLooper()).post {
            updateTitleContactNameAndAvatar()
            conversationAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Connection loss or unregistration marks the title offline. Registration marks it online,
     * sends seen state and asks for presence, all on the main handler.
     */
    override fun registrationEvent(args: RegistrationEventArgs?) {
        if (args == null) {
            Log.e(TAG, "Invalid event args")
            return
        }
        Log.i(TAG, "ScreenChat Signal Receive " + args.eventType + "!!!!!!!!!!")
        when (args.eventType) {
            RegistrationEventTypes.REGISTRATION_NOK, RegistrationEventTypes.CONNECTION_NOK, RegistrationEventTypes.UNREGISTRATION_OK -> MainApplication.mainHandler.post {
                Log.i("ConversationTitleView",
                    "connectionStatusChanged -> REGISTRATION_NOK")
                getConversationTitleView()?.connectionStatusChanged(false)
            }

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

    /**
     * Called on record service state changes. RECORDING from a CLICK source starts the timer.
     * Stop, play, pause and stopped-play show the scroll button if it is wanted and, for CLICK,
     * stop the timer; a stop during a call presses the group's stop button, and play or pause hide
     * the record views and cancel.
     */
    fun recordStateChanged(type: MediaRecordAndPlay.MediaState) {
        when (type) {
            MediaRecordAndPlay.MediaState.RECORDING -> {
                if (recordFrom == ChatSensor.RECORD_FROM.CLICK) {
                    startRecordTimer()
                }
            }
            MediaRecordAndPlay.MediaState.STOP_RECORDING, MediaRecordAndPlay.MediaState.PLAYING, MediaRecordAndPlay.MediaState.PAUSED, MediaRecordAndPlay.MediaState.STOPED_PLAY-> {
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

    fun setBottomSheet(bottomSheet: BottomSheet?) {
        this.bottomSheet = bottomSheet
    }

    fun setConversation(conversation: Conversation?) {
        this.conversation = conversation
    }

    fun setConversationTitleView(conversationTitleView: ConversationTitleView?) {
        this.conversationTitleView = conversationTitleView
    }

    fun setConversationScreen(conversationScreen: ConversationScreen?) {
        this.conversationScreen = conversationScreen
    }

    /**
     * Only for this chat, replaces msgId1 with the stored message for msgId2 on the main thread.
     */
    override fun replaceMessage(jid: String?, msgId1: String, msgId2: String) {
        if (jid == null || conversation?.conversationJid == null) return

        if (conversation?.conversationJid == jid) {
            val m = presenter?.getMessageById(msgId2)
            m?.let { msgWith ->
                MainApplication.mainHandler.post {
                    replaceItem(msgId1, msgWith)
                }
            }
        }
    }

    /**
     * Presence is requested only for single chats with a jid.
     */
    fun requestOnlineStatus() {
        if (conversation?.isGroup == false) {
            conversation?.conversationJid?.let {
                val arrayList = ArrayList<String>()
                arrayList.add(conversation?.conversationJid!!)
                MessagingService.requestUsersOnlineStatuses(arrayList)
            }
        }
    }

    /**
     * Saves the current input as a draft once the view has appeared, then refreshes this chat's
     * last message in the list.
     */
    override fun saveIncompleteAndDraftText() {
        if (!isViewAppeard) return
        val text = bottomSheet?.messageInput?.text
        DraftTextManager.saveIncompleteAndDraftText(text, conversation, presenter)
        updateConversationWithMessage(null, conversation?.conversationJid)
    }

    override fun scrollButtonClick() {
        scrollDown()
    }

    /**
     * Scrolls only when an id was set with setScrollMsgID. The scroll is posted to the recycler
     * view, and the id is cleared at once.
     */
    fun scrollByMsgId(msgId: Long) {
        if (mScrollMsgID >= 0) {
            conversationScreen?.apply {
                recyclerView.post {
                    conversationAdapter?.getPositionByMsgId(msgId)?.let { recyclerView.scrollToPosition(it) }
                }
            }
            mScrollMsgID = -1
        }
    }

    /**
     * Consumes the search target from ConversationManager once.
     */
    fun scrollToMsgId() {
        if (mSearchedMsgId == null) {
            return
        }

        setScrollMsgID(mSearchedMsgId!!)
        scrollByMsgId(mSearchedMsgId!!)
        mSearchedMsgId = null
    }

    /**
     * Switches to contact search with a fresh filter list; the pending open of the search-by
     * layout is cancelled.
     */
    override fun searchByContactClick() {
        conversationScreen?.destroyOldContactFilterListView()
        closeSearchByLayout(false)
        searchBy = SearchBy.CONTACTS

        conversationScreen?.contactFilterListView?.visibility = View.VISIBLE
        conversationScreen?.searchByContactLayout?.visibility = if (conversation?.isGroup == true) View.VISIBLE else View.GONE

    }

    /**
     * Opens a date picker set to today. The positive button reads jump to date, and the dialog
     * handles that button itself, which ends in onDateSetListener.
     */
    override fun searchByDateClick() {
        searchBy = SearchBy.DATE

        val c = Calendar.getInstance()
        val datePickerDialog = DatePickerDialog(context!!, R.style.DatePickerDialogStyle, onDateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
        datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, resources.getString(R.string.jump_to_date), datePickerDialog)
        datePickerDialog.setOnShowListener(datePickerDialogShowListener)
        datePickerDialog.setOnCancelListener(datePickerDialogCancelListener)
        datePickerDialog.show()
    }

    /**
     * Seeks the draft to the wave view's progress.
     */
    override fun seekTo(audioWaveView: AudioWaveView) {
        getRecordService().seekToPos(getRecordService().outPutFileName, MSG_ID, audioWaveView, audioWaveView.progress.toInt())
    }

    /**
     * Returns only when both the conversation and the items are missing.
     */
    override fun sendButtonClick(selectedItems: List<ImageVideoTransferModel>) {
        if (conversation == null && selectedItems.isEmpty()) return
        sendSingleMessage(selectedItems)
    }

    /**
     * Requires bottomSheet.editedMessage to be set.
     */
    override fun sendEditedMessage() {
        sendEditedMessage(bottomSheet?.editedMessage!!, bottomSheet?.messageInput?.text.toString())
    }

    // messageType: -1 SMS to a GSM number, 0 text, 1 file, 2 audio, 3 sticker, 4 location
    fun sendMessageFromChatScreen(messageType: Int, message: ZangiMessage?, filePath: String, duration: Int, msgId: String, key: String, latitude: Double, longitude: Double) {
        when (messageType) {
            0 -> {
                // Text over 15000 characters is not sent and a toast is shown; in edit mode an
                // edit is sent instead of a new message.
                if ((bottomSheet?.messageInput?.length() ?: 0) <= 15000) {
                    if (bottomSheet!=null&& bottomSheet!!.isEditMode() && bottomSheet?.editedMessage != null){
                        sendEditedMessage(bottomSheet?.editedMessage!!, bottomSheet?.messageInput?.text.toString())
                    }else{
                        sendMessage1()
                    }
                } else {
                    Toast.makeText(context, resources.getString(R.string.character_limit), Toast.LENGTH_SHORT).show()
                }
            }
            1 -> sendFile(message)
            2 -> sendAudioMessage(filePath, duration, msgId)
            3 -> sendSticker(key)
            4 -> sendLocation(latitude, longitude)
            -1 -> sendSMStoGSM(ZangiEngineUtils.getNumberFromJid(message!!.to), message.msg!!, message.msgId!!)
        }
    }

    /**
     * The location text is latitude*longitude, so 40.1 and 44.5 give "40.1*44.5". The reply is
     * taken from ConversationManager and cleared. The message returned by the presenter is
     * appended, or null when there is no presenter.
     */
    fun sendLocation(latitude: Double, longitude: Double) {
        var zangiMessage: ZangiMessage? = null
        if (presenter != null) {
            zangiMessage = presenter!!.sendLocation("$latitude*$longitude", conversation!!.isGroup, "", ConversationManager.replyMessage)
        }

        ConversationManager.replyMessage = null
        conversationAdapter?.addItem(zangiMessage)
    }

    /**
     * Marks this chat's messages as seen through the presenter.
     */
    override fun sendMessageSeen() {
        conversation?.conversationJid?.let {
            presenter?.sendMessagesSeen(it)
        }
    }

    override fun sendStickerMessage(name: String) {
        sendMessageFromChatScreen(3, null, "", 0, "", name, 0.0, 0.0)
    }

    override fun sendTextMessage() {
        sendMessage1()
    }

    /**
     * Sends a locked or kept recording. It stops draft playback, resets the record UI and stops
     * the recorder, then sends when the recording lasts at least one second after rounding.
     */
    override fun sendVoiceButtonClick() {
        if (getRecordService().getMediaPlayState() == MediaRecordAndPlay.MediaState.IN_PLAY) {
            getRecordService().stopMedia()
        }
        if (this.recordState === ChatSensor.RECORD_STATE.LOCK || this.recordState === ChatSensor.RECORD_STATE.PROCESS) {
            setRecordState(ChatSensor.RECORD_STATE.NONE)
            hideRecorderVisualizerView()
            lottieAnimationView?.visibility = View.GONE
            bottomSheet?.hideVoicePlayView()
            bottomSheet?.sendImageVoice?.setImageBitmap(DrawableManager.bottomSheetMicIconGray)
            bottomSheet?.sendVoiceLayout?.alpha = 0f

            if (getRecordService().outPutFileName != null && getRecordService().outPutFileName.isNotEmpty()) {
                getRecordService().stopRecording(null)
                release()
                val duration = getRecordService().getRecordDuration(getRecordService().outPutFileName)
                if (ProjectUtils.roundDuration(duration) < 1) return
                sendAudioMessage(getRecordService().outPutFileName, ProjectUtils.roundDuration(duration), null)
            }
        }
    }

    fun setForceDeleteReplyView(forceDeleteReplyView: Boolean) {
        this.isForceDeleteReplyView = forceDeleteReplyView
    }

    /**
     * Re-adds the view as the last child of the toolbar layout, so it draws above the toolbar.
     */
    fun showToolbarSearchView(view: View) {
        searchView = view
        toolBarRLayout!!.removeView(view)
        view.visibility = View.VISIBLE
        toolBarRLayout!!.addView(view)
    }

    fun setInVisibleMenuFromImageBrowser(inVisibleMenuFromImageBrowser: Boolean) {
        this.inVisibleMenuFromImageBrowser = inVisibleMenuFromImageBrowser
    }

    fun setInvisiblyConversationViewMenu(inVisible: Boolean) {
        inVisibleMenuFromImageBrowser = inVisible
    }

    fun setInSearchMode(inSearchMode: Boolean) {
        isInSearchMode = inSearchMode
    }

    fun setLeftHandedMode(leftHandedMode: Boolean) {
        this.leftHandedMode = leftHandedMode
    }

    fun setXStart(x: Float) {
        xStart = x
    }

    fun setYStart(y: Float) {
        yStart = y
    }

    fun setScrollMsgID(mScrollMsgID: Long) {
        this.mScrollMsgID = mScrollMsgID
    }

    fun setScrollStart(scrollStart: Boolean) {
        this.scrollStart = scrollStart
    }

    /**
     * Called with the selection count; needs the app bar. Above 0, the search bar is hidden, the
     * extended bar shown (animated when the title was visible), the title hidden and the status
     * bar turned gray. Reply is allowed for one message outside groups, or for one message when
     * the user is group owner. At 0 the reverse happens.
     */
    fun setCount(count: Int) {
        _count = count

        if (appBar == null) {
            return
        }

        if (_count > 0) {
            searchView?.let {
                it.visibility = View.GONE
            }
            extandedBar.show()
            if (!contactIsExist) {
                conversationScreen?.let {
                    val searchLayout = it.searchLayout

                    if (searchLayout?.visibility == View.VISIBLE)
                        hideTvNumberOrEmailTopLine(View.GONE)
                    else
                        hideTvNumberOrEmailTopLine(View.VISIBLE, true)
                } ?: hideTvNumberOrEmailTopLine(View.VISIBLE, true)

            }
            // The same test as the owner check in the action menu: one message with no group, or
            // one message as OWNER.
            if ((getCount() == 1 && conversation?.zangiGroup == null)) {
                isShowReplyButton(true)
            } else {
                val list = conversation?.zangiGroup?.actualMembers
                if (getCount() == 1 && list != null && list.contains(ChatMember(username, MemberRole.OWNER))) {
                    isShowReplyButton(true)
                } else {
                    isShowReplyButton(false)
                }
            }
            if (conversationTitleView?.visibility == View.VISIBLE) {
                val context: Context = context ?: MainApplication.mainContext
                val animation = AnimationUtils.loadAnimation(context, R.anim.alpha_swipe)
                extandedBar.startAnimation(animation)
            }

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                conversationTitleView?.hide()
            } else {
                conversationTitleView?.visibility = View.GONE
            }
            setStatusBarColor(R.color.status_bar_gray_color)
        } else {
            if (!contactIsExist && !isInSearchMode && conversation?.isPersonal != true)
                hideTvNumberOrEmailTopLine(View.VISIBLE)
            extandedBar.hide()
            conversationTitleView?.visibility = View.VISIBLE
            searchView?.let {
                if (it.visibility == View.GONE && isInSearchMode) {
                    it.visibility = View.VISIBLE
                }
            }
            setStatusBarColor(R.color.status_bar_color)
        }
        extandedBar.count = _count.toString()
    }

    /**
     * For an incoming message in a single chat that has no email, the sender's email becomes the
     * chat's display email and is stored.
     */
    fun updateItem(message: ZangiMessage?) {
        if (message != null) {
            conversation?.let {
                if (!it.isGroup && conversation?.displayEmail.isNullOrEmpty() && !message.email.isNullOrEmpty() && message.isIncoming) {
                    it.displayEmail = message.email
                    ZangiEngine.getInstance().getMessageStorage().updateConversationDetails(conversation)
                }
            }

            conversationAdapter?.updateItem(message)
        } else {
            Log.i(tag, "!!!!!Update Message is null")
        }
    }

    fun updateItemStatus(message: ZangiMessage?) {
        if (message != null) {
            conversationAdapter?.updateItemStatus(message)
        } else {
            Log.i(tag, "!!!!!Update Message is null")
        }
    }

    override fun singleStickerDownloaded(result: Boolean, message: ZangiMessage) {
        if (result) {
            Handler(Looper.getMainLooper()).post(object : Runnable {
                override fun run() {
                    updateItem(message)
                }
            })
        }
    }

    override fun tarnsferIdCreated(newId: String, zangiMessage: ZangiMessage) {
        conversation?.getConversationJid()?.equals(newId, false)
    }

    /**
     * A non-empty title is shown when there is a context; otherwise the title view is hidden.
     */
    override fun setTitle(title: String?) {
        title?.let {
            if (it.isNotEmpty() && context != null) {
                conversationTitleView?.setConversationTitle(it)
                conversationTitleView?.titleView?.visibility = View.VISIBLE
                isRtl = OrientationManager.isRtl
                return
            }
        }
        conversationTitleView?.titleView?.visibility = View.GONE
    }

    /**
     * Waiting for network (true) shows disconnected; false or null shows connected.
     */
    override fun showWaitingNetwork(showWaitningNetworkStaus: Boolean?) {
        conversationTitleView?.connectionStatusChanged(showWaitningNetworkStaus != true)
    }

    /**
     * Both values must be non-null for the status to change.
     */
    override fun setOnlineStatus(onlineStatus: ConversationTitleView.OnlineStatusEnum?, statusObject: Any?) {
        onlineStatus?.let { status ->
            statusObject?.let {
                conversationTitleView?.setOnlineStatus(status, it)
            }
        }
    }

    fun setRtl(isRtl: Boolean) {
        this.isRtl = isRtl
    }

    override fun showKeyPadFromBottomSheet(v: View) {
        showKeyPad(v)
    }

    /**
     * Only for this chat, on the main thread. An image child of a grouped message posts
     * UPDATE_CHILDE_MESSAGE and refreshes its parent by row id; other messages are refreshed by
     * message id.
     */
    override fun updateConversationWithMessage(message: ZangiMessage?, conversationJid: String?) {
        if (conversation?.getConversationJid().equals(conversationJid)) {
            Handler(Looper.getMainLooper()).post(object : Runnable {
                override fun run() {
                    var msg: ZangiMessage? = null
                    if (message != null && message.parentId > 0 && message.messageType == MessageType.image && !message.isGif) {
                        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.UPDATE_CHILDE_MESSAGE, message)
                        msg = ZangiEngine.getInstance().getMessageStorage().getMessageByRowId(message.parentId)
                    } else {
                        msg = ZangiEngine.getInstance().getMessageStorage().getMessageById(message?.msgId)
                    }
                    updateItem(msg)
                }
            })
        }
    }

    /**
     * Updates one row on the main thread.
     */
    override fun updateMessageItem(message: ZangiMessage) {
        Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run() {
                updateItem(message)
            }
        })
    }

    override fun updateMessageStatus(message: ZangiMessage?, conversationJid: String?) {
        if (conversation?.getConversationJid().equals(conversationJid)) updateItemStatus(message)
    }

    override fun startRecording() {
        conversationAdapter?.updatePlayItems()
    }

    /**
     * A non-empty file is sent as audio, with the current time as its id.
     */
    override fun stopRecording(fileName: String?, duration: Long) {
        conversationAdapter?.updatePlayItems()

        if (fileName != null && fileName.isNotEmpty()) sendMessageFromChatScreen(2, null, fileName, duration.toInt(), "" + System.currentTimeMillis().toString(), "", 0.0, 0.0)

    }

    /**
     * Disables conversations in ConversationManager, then slides the visualizer up into place over
     * 100 ms, making it visible as the slide starts.
     */
    fun showVisualizerView() {

        ConversationManager.isConversationsEnabled = (false)
        conversationScreen?.visualizerBackground?.animate()?.setDuration(100)?.translationY(0f)?.setInterpolator(AccelerateDecelerateInterpolator())?.setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                conversationScreen?.visualizerBackground?.visibility = View.VISIBLE
            }
        })?.start();

    }

    /**
     * Turns off child clipping so the lock icon can rise out of the panel, then moves it from a
     * translation of 100 to 0 over 100.
     */
    fun showLockView() {
        bottomSheet?.let {
            it.clipChildren = false
        }
        lottieAnimationView?.visibility = View.VISIBLE
        UIUtils.translateYAnimation(lottieAnimationView, 100f, 0f, 100).start()
    }

    override fun showGifLayout() {
        conversationScreen?.showGifLayout()
    }

    /**
     * Parses emoji, then inserts a fresh info row or updates the existing one, with the smiley
     * flag set and the widths reset to -1, and stores the message's links. Its callers run it off
     * the UI thread.
     */
    fun updateOrAddMessageInfo(message: ZangiMessage) {
        val adress = StringBuilder()
        val hasSmile = SmileGetterItem.parseEmojisResult(message.msg, adress)
        val spanned = Html.fromHtml(adress.toString(), SmileGetterItem(resources, false), null)
        UIUtils.setCentredSpan(adress.length, spanned)
        if (message.zangiMessageInfo == null) {
            val messageInfo: ZangiMessageInfo? = ZangiMessageInfo()
            if (hasSmile) messageInfo?.setHasSmile(1) else messageInfo?.setHasSmile(0)
            messageInfo?.setHasLink(-1)
            messageInfo?.setWidth(-1f)
            messageInfo?.setlWidth(-1f)
            messageInfo?.setMsgId(message.msgId)
            ZangiEngine.getInstance().getMessageStorage().insertMessageInfo(messageInfo)
            message.zangiMessageInfo = (messageInfo)
            ZangiEngine.getInstance().getMessageStorage().updateMessageDetails(message)
        } else {
            if (hasSmile) message.zangiMessageInfo?.setHasSmile(1) else message.zangiMessageInfo?.setHasSmile(0)
            message.zangiMessageInfo?.setHasLink(-1)
            message.zangiMessageInfo?.setWidth(-1f)
            message.zangiMessageInfo?.setlWidth(-1f)
            ZangiEngine.getInstance().getMessageStorage().updateMessageInfo(message.zangiMessageInfo)
        }
        ZangiEngine.getInstance().getMessageStorage().saveMessageLinks(message)
    }

    /**
     * Updates the draft play controls only in PROCESS state. While the draft plays, it shows a
     * light wave, the pause icon and the current time; otherwise the play icon, with a dark wave
     * once playback has stopped.
     */
    fun updateRecordedAudio() {
        Log.i("TTTTTTTTTTTTTTTT", "updateRecordedAudio")
        if (activity == null) {
            return
        }
        if (recordState !== ChatSensor.RECORD_STATE.PROCESS) {
            return
        }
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

    /**
     * Switches the screen to another conversation. It saves the old draft first, then loads the
     * edit, draft and reply of the new one. It also sets visibility, picker, title, subtitle,
     * orientation, sensors, messages and kick bar, and scrolls to the end. isChanged also hides
     * the keyboard and resets the panel.
     */
    fun updateUIWithConversation(data: Conversation?, isChanged: Boolean) {
        saveIncompleteAndDraftText()
        changeConversation(data)
        checkHasEditOrNo(data)
        getIncompleteText(data)
        checkHasReplyOrNo(data)
        checkUserBackground()
        if (!isChanged) {
            if (data != null && !data.isFromServer) {
                bottomSheet?.visibility = View.VISIBLE
            }
        } else {
            if (data != null && !data.isFromServer) {
                bottomSheet?.visibility = View.VISIBLE
            }
            hideSoftInput(bottomSheet?.messageInput)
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

        if (ScreenVideoCall.isChatMaximizedGlobal) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            activity?.let {
                if (it.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    it.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                }
            }
        }
        if (conversation?.isGroup != true && conversation?.isPersonal != true) {
            // Posted only while the appear timer is alive, so an unknown number gets the
            // add-contact item.
            if (didAppearTimer != null && data?.contactNumber?.firstContact == null) {
                Handler(Looper.getMainLooper()).post(object : Runnable {
                    override fun run() {
                        if (didAppearTimer != null) {
                            addContactItem(true)
                        }
                    }
                })
            }
        }
        // Existing chats start the raise-to-ear sensor and the async resume work.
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
        // The kick bar shows when the user is not OWNER among the group's actual members; chats
        // without a group hide it.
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

        // The switched-to chat starts with no recording in progress.
        recordState = ChatSensor.RECORD_STATE.NONE
        scrollDown()
    }

    /**
     * Runs on the Timer thread 600 ms after onResume, and all view work is posted to the main
     * thread. It adds the add-contact item for unknown numbers and starts the raise-to-ear sensor
     * unless an outgoing video session is active. It then restores edit, draft and reply, adds the
     * scroll listener, marks the view as appeared and jumps to a pending search hit.
     */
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
        // An outgoing video session keeps the sensor off; any other active session, or none,
        // starts it for existing chats.
        if (AVSession.getFirstActiveSession() != null && conversation != null && !conversation?.isNew!!) {
            val session = AVSession.getFirstActiveSession()
            if (!session!!.isOutgoingVideo) {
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

        // isViewAppeard is set only after the draft is restored, so draft saving cannot overwrite
        // it first.
        Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run() {
                val cv = conversation
                bottomSheet?.configureFantasticGroup()
                checkHasEditOrNo(cv)
                getIncompleteText(cv)
                if (isForceDeleteReplyView) {
                    bottomSheet?.replyCancelButtonClick()
                    setForceDeleteReplyView(false)
                } else
                    checkHasReplyOrNo(cv)
                initAdapterScrollListener()
                isViewAppeard = true
                conversationTitleView?.connectionStatusChanged(
                    ZangiEngine.getInstance().signalingService.isRegistered()
                )
                scrollToMsgId()
            }
        })
        // The profile fetch is skipped for optimized and personal chats.
        if (!isOptimizedConversation) {
            if (conversation == null || conversation?.isPersonal == null || !conversation?.isPersonal!!) {
                ZangiProfileServiceImpl.GetUserProfileFromServerAsync(
                    conversation?.e164number,
                    EmptyProfileUpdatedListener()
                ).executeOnExecutor(MainApplication.mainExecutor)
            }
        }
        if (conversation?.isKicked == false && conversation?.lastMessage != null) {
            if (conversation != null && conversation?.isGroup != null && conversation?.isGroup!!) {
                // markRead asks the server for the group's info.
                ZangiEngine.getInstance().getMessageService().markRead(conversation?.conversationJid)
            }
        }

        // Featured stickers load only when the sticker market is enabled.
        if (Constants.IS_STICKER_MARKET_ENABLED) {
            BaseScreen.getStickerService().loadFeaturedStickers()
        }
    }

    private fun hideKeyBoardInConversationViewClick() {}

    override fun notZangiUser(message: ZangiMessage?) {}

    override fun onRecordViewDragStateChanged(state: Int) {}

    override fun setSwipingEnabled(enabled: Boolean) {}

    override fun stopButtonClick() {}

    /**
     * Collects every number of the matching contact, or just the given number. One number switches
     * directly; several open a choice dialog that lists all numbers for a new conversation and
     * only service numbers otherwise.
     */
    private fun contactItemClickFunctional(number: String, email: String?) {
        val finalContact = ContactsManager.findContactByNumber(number)
        val phoneNumber = ArrayList<String>()
        if (finalContact != null) {
            for (i in finalContact.contactNumbers) {
                val num = i.number!!
                phoneNumber.add(num)
            }
        } else {
            phoneNumber.add(number)
        }

        if (phoneNumber.isEmpty()) return
        if (phoneNumber.size == 1) {
            if (updateConversationWithNumber(phoneNumber[0], email, finalContact)) {
                hideContactList()
            }
            return
        }

        val adapter = AledtDialogAdapter(activity, finalContact, if (conversation != null && conversation!!.isNew) AledtDialogAdapter.DisplayMode.ALL else AledtDialogAdapter.DisplayMode.ZANGI)
        val alertDialog = DialogUtils.createAlertDialogBuilder(activity)
        alertDialog.setTitle(R.string.choose_number)
        alertDialog.setAdapter(adapter) { _: DialogInterface?, which: Int ->
            if (updateConversationWithNumber(adapter.getItem(which)!!.number!!, email, finalContact)) {
                hideContactList()
                requestOnlineStatus()
            }
        }
        val dialog = alertDialog.create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
        val window = dialog.window
        window!!.setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
        DialogUtils.applyDialogStyle(dialog)
    }

    /**
     * Skipped before the view has appeared, and while the GIF tab is open unless this is for
     * rotation. Stores the reply and edit ids as text on the conversation, which checkHasReplyOrNo
     * and checkHasEditOrNo read back.
     */
    private fun saveIncompleteAndDraftText(conv: Conversation?, text: CharSequence?, forRotation: Boolean) {
        if (!isViewAppeard) return
        if (bottomSheet?.chatSmilesView?.bottomBar?.getBottomBarState() == BottomBar.BottomBarState.GIF && !forRotation) return
        conversation?.replyMessageId = bottomSheet?.mReplyMessage?.id?.toString()
        conversation?.editMessageId = bottomSheet?.editedMessage?.id?.toString()
        DraftTextManager.saveIncompleteAndDraftText(text, conv, presenter)
        updateConversationWithMessage(null, conv?.conversationJid)
    }

    /**
     * Holds the screen weakly. In the background it drops the cached width and rebuilds the
     * message info; afterwards it stops playback of that message if it is playing and updates the
     * row.
     */
    private class RecalculateMessageWidthTask(cv: ConversationView) : AsyncTask<ZangiMessage?, Void?, ZangiMessage?>() {
        private val conversationViewReference: WeakReference<ConversationView>

        override fun doInBackground(vararg params: ZangiMessage?): ZangiMessage? {
            val message = params[0]
            val conversationView = conversationViewReference.get()
            if (conversationView == null || !conversationView.isAdded || message == null) {
                return null
            }

            if (conversationView.conversationAdapter != null && conversationView.conversationAdapter!!.dynamicWidthMap != null) {
                conversationView.conversationAdapter!!.dynamicWidthMap!!.remove(message!!.msgId)
            }
            conversationView.updateOrAddMessageInfo(message)
            return message
        }

        override fun onPostExecute(message: ZangiMessage?) {
            if (BaseScreen.getRecordService().currentVoiceId == message?.msgId && BaseScreen.getRecordService().mediaPlayState == MediaRecordAndPlay.MediaState.IN_PLAY) {
                BaseScreen.getRecordService().stopMedia()
            }
            val conversationView = conversationViewReference.get()
            if (conversationView != null && conversationView.conversationAdapter != null) {
                conversationView.conversationAdapter!!.updateItem(message)
            }
        }

        init {
            conversationViewReference = WeakReference(cv)
        }
    }

    interface blockNumberCallback {
        fun callback(isBlocked: Boolean)
    }

    /**
     * Unchanged text only ends edit mode. Otherwise the message is changed locally, its info
     * reset, its cached emoji text and sync entry removed, and a new edit-type message with rel
     * set to the original id is stored for encryption and sent unless personal. If the edited
     * message is the last one, the conversation's preview is updated too.
     */
    private fun sendEditedMessage(message: ZangiMessage, s: String?) {
        var textMessageText: String? = s
        if (s != null) {
            textMessageText = s.trim { it <= ' ' }
        }

        bottomSheet?.setText("")
        bottomSheet?.changeSendButtonVisability(false)
        bottomSheet?.editedMessage = null

        if (textMessageText == message.msg) {
            if (conversationAdapter != null) {
                conversationAdapter!!.finishEdit()
            }
            return
        }

        message.msg = textMessageText ?: ""
        message.isEdited = true
        val info = message.getZangiMessageInfo()
        info?.width = -1f
        info?.setlWidth(-1f)
        info?.setHasSmile(-1)
        info?.setHasLink(0)

        ZangiEngine.getInstance().getMessageStorage().updateMessageInfo(info)
        message.imageUrl = null
        message.extra = ""
        if (conversationAdapter != null && conversationAdapter!!.smiliesMap != null) {
            val map = conversationAdapter!!.smiliesMap
            map?.remove(message.msgId)
        }
        ZangiEngine.getInstance().getMessageStorage().removeSyncEntry(message.msgId)
        if (conversationAdapter != null) {
            conversationAdapter!!.updateItem(message)
        }

        ZangiEngine.getInstance().getMessageStorage().updateMessageContent(message)
        val zangiMessage = ZangiMessage()
        zangiMessage.to = conversation!!.conversationJid
        zangiMessage.chat = conversation!!.conversationJid
        zangiMessage.from = username
        zangiMessage.isIncoming = false
        zangiMessage.isGroup = conversation!!.isGroup
        zangiMessage.msg = textMessageText ?: ""
        zangiMessage.messageType = MessageType.edit
        zangiMessage.msgInfo = ""
        zangiMessage.rel = message.msgId
        zangiMessage.msgId = "msgId" + System.currentTimeMillis()
        zangiMessage.time = message.time
        zangiMessage.convId = message.convId

        // Personal means that the chat jid is the user's own id.
        val isPersonal = conversation!!.conversationJid == username
        zangiMessage.isPersonal = isPersonal
        zangiMessage.imageUrl = null

        recalculateWidthMessage(message!!)

        getMessagingService().storeOutgoingMessage(zangiMessage!!, CryptType.NEED_TO_ENCRYPT)
        if (!zangiMessage.isPersonal) {
            getMessagingService().sendMessagePacket(zangiMessage, zangiMessage.to)
        }
        if (conversationAdapter != null) {
            conversationAdapter!!.finishEdit()
        }
        val lastMessage = ZangiEngine.getInstance().getMessageStorage().getLastMessage(conversation!!.conversationJid)
        if (lastMessage != null && lastMessage.id == message.id) {
            val instance = Engine.getInstance()
            conversation?.lastMessage = message.msg
            ZangiEngine.getInstance().getMessageStorage().updateConversationDetails(conversation)
            updateConversationWithMessage(message, message.chat)
            val intent = Intent()
            intent.putExtra("com.upcosystems.upco.c_jid", conversation!!.conversationJid)
            NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONVERSATION_CHANGED, intent)
        }
    }
}
