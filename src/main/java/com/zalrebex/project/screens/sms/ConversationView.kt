package com.zalrebex.project.screens.sms

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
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
import android.view.animation.AlphaAnimation
import android.widget.DatePicker
import android.widget.RelativeLayout
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.project.R
import com.zalrebex.project.getDp
import com.zalrebex.project.adapter.ConversationAdapter
import com.zalrebex.project.adapter.FilterableContactsAdapter
import com.zalrebex.project.bottomPanel.BottomSheet
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.enums.SearchBy
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.IConversationPresenter
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.interfaces.ChatGalleryFragmentListener
import com.zalrebex.project.interfaces.ChatSensorPresenterListener
import com.zalrebex.project.interfaces.ChatStateListener
import com.zalrebex.project.interfaces.ClickCallBacksObj
import com.zalrebex.project.interfaces.MessageClickHandler
import com.zalrebex.project.keypadUtils.ZKeyboardHeightObserver
import com.zalrebex.project.keypadUtils.ZKeyboardHeightProvider
import com.zalrebex.project.mediabrowser.ImageBrowser
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ChatSensor
import com.zalrebex.project.screens.ConversationScreen
import com.zalrebex.project.screens.ConversationTitleView
import com.zalrebex.project.screens.ExtendedBar
import com.zalrebex.project.screens.IConversationView
import com.zalrebex.project.screens.InChatContactAndGroupStatusView
import com.zalrebex.project.screens.contacts.ScreenTabContacts
import com.zalrebex.project.screens.gifs.GifPreviewFragment
import com.zalrebex.project.screens.widget.ToolbarSearchView
import com.zalrebex.project.utils.UIUtils
import com.google.android.material.appbar.AppBarLayout
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Timer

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
    ImageBrowser.BrowserCloseListener,
    BottomSheet.BottomSheetDelegate,
    LastActivityModel, ZKeyboardHeightObserver {

    private var actionMenuButton: Action? = null
    private var mLastUpdate: Long = 0
    private var withoutAnimator = false
    private var isViewAppeard = false
    private var isMoveClosetConversation = false
    private var bottomSheet: BottomSheet? = null
    private var mContext: Context? = null
    val TAG: String = "ConversationView"
    private var keypadMaxHeight: Int = 0
    private var _extandedBar: ExtendedBar? = null
    private var scrollStart = false
    private var xStart: Float = 0f
    private var yStart: Float = 0f
    private var _closeWithContactList: Boolean = false
    private var _phoneOrEmailStatus: InChatContactAndGroupStatusView? = null
    internal var presenter: IConversationPresenter? = null
    private var searchItem: MenuItem? = null
    private var appBar: AppBarLayout? = null
    private var appBarDivider: View? = null
    private var negativeHeight: Int? = null
    internal var mIsLoading = false
    private var _count = 0
    private var menu: Menu? = null
    private var isRtl = false
    private var isGalleryOpen = false
    private var appBarHeight: Int = 0
    private var didAppearTimer: Timer? = null
    private var isInFront: Boolean = false
    private var isInSearchMode = false
    private var notScrollBack = false
    var mLastClickTime: Long = 0
    private var chatSearchHolder: IChatSearchHolder? = null
    internal var mIChatGalleryFragmentListener: ChatGalleryFragmentListener? = null
    private var alphaAnimationHideDateFooter: AlphaAnimation? = null
    private var contactIsExist = false
    private var isActionsBottomSheetOpened = false
    private var isOutgoinSMS = false
    private var leftHandedMode = false
    private var recordIconBlinkAnim: ObjectAnimator? = null
    private var recordTimer: CountDownTimer? = null
    private var searchView: View? = null
    private var showScrollButton = false

    @SuppressLint("WakelockTimeout")
    fun acquire() {
        val powerManager = activity?.getSystemService(Context.POWER_SERVICE) as PowerManager?
        if (powerManager != null) {
            // Acquired with no timeout (the lint warning is suppressed), so the screen stays on,
            // dimmed, until this lock is released. The field holds it only through a
            // WeakReference.
            wakeLock = WeakReference(powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "by record"))
            if (wakeLock != null && wakeLock!!.get() != null && wakeLock!!.get()!!.isHeld) {
                return
            }
            wakeLock?.get()?.acquire()
        }
    }

    /**
     * Returns true only if the search bar was visible or search mode was on, after tearing search
     * down. False means there was nothing to close.
     */
    private fun backFromSearchMode(): Boolean {
        val isSearchBarVisible = toolbarSearchView?.searchBar?.visibility == View.VISIBLE
        if (isSearchBarVisible || isInSearchMode) {
            isInSearchMode = false
            hideSearchBottomView()
            hideToolbarSearchView(toolbarSearchView?.searchBar)
            closeSearchByLayout(true)
            // -1 marks that no message is the current search hit, matching the field's initial
            // value.
            currentSearchedMessageId = -1L
            searchBy = SearchBy.MESSAGE
            val searchBy = searchBy
            searchBy.let {
                // An empty key with MESSAGE mode clears the adapter's search state. The full
                // refresh below then redraws every row.
                conversationAdapter?.setSearchKey("", it)
            }
            conversationAdapter?.notifyDataSetChanged()
            activity?.setTheme(R.style.AppTheme)
            return true
        }
        return false
    }

    private var isOptimizedConversation = false
    var conversationAdapter: ConversationAdapter? = null
    /**
     * Both thresholds are converted from dp once, when the screen is constructed, e.g. 20 dp
     * becomes 60 px at 3x density.
     */
    private val DELTA_FOR_SCROLL_START = getDp(20).toFloat()
    private val MAX_DELTA_FOR_SCROLL_Y = getDp(30).toFloat()

    private var callMenuItem: MenuItem? = null
    private var videoCallMenuItem: MenuItem? = null
    private var shareMenuItem: MenuItem? = null
    private var callItem: MenuItem? = null
    private var conversation: Conversation? = null
    private var _lottieAnimationView: LottieAnimationView? = null
    private val closeSearchByHandler = Handler(Looper.getMainLooper())
    private var toolBarRLayout: RelativeLayout? = null

    private var keyboardHeightProvider: ZKeyboardHeightProvider? = null
    private var keyBoardHeightFromShared = 0
    private var conversationScreen: ConversationScreen? = null

    internal var chatSensorListener: ChatSensorPresenterListener? = null
    private var callIconVisibility = false
    private var filterableContactsAdapter: FilterableContactsAdapter? = null
    internal var imageBrowser: ImageBrowser? = null
    private var contactsListFragment: ScreenTabContacts? = null

    /**
     * This is the default page size. The init block raises it to 100 on API levels above LOLLIPOP.
     */
    internal var loadMessagesCount: Int = 50
    internal var imageBrowserClickTime: Long = 0
    internal var inVisibleMenuFromImageBrowser: Boolean = true

    private val PLAY_OPEN = 1001
    private val PLAY_SWITH = 1002
    private val PLAY_CLOSE = 1003
    private var toolbarSearchView: ToolbarSearchView? = null
    private var isBlocked = false
    private var wakeLock: WeakReference<PowerManager.WakeLock>? = null

    private var isTurnChatSounds: Int = -1
    private var mScrollMsgID: Long = -1L
    private var recordState: ChatSensor.RECORD_STATE = ChatSensor.RECORD_STATE.NONE
    private var addContactHeight = getDp(30)
    private var searchBy: SearchBy = SearchBy.MESSAGE
    private var chatSensor: ChatSensor? = null
    private var gifSearchText: String? = null

    private var selectedDateInMillis: Long? = null
    private var searchedContact: Pair<String, String>? = null
    private val onDateSetListener: DatePickerDialog.OnDateSetListener = object : DatePickerDialog.OnDateSetListener {
        // The date is read from the picker view rather than the callback arguments. Calendar.MONTH
        // is zero-based like DatePicker's month, so it is copied unchanged.
        override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
            // Only year, month and day are overwritten, so the hour, minute and second stay those
            // of the moment the date was picked.
            val calendar = Calendar.getInstance()
            calendar.set(Calendar.YEAR, view.year)
            calendar.set(Calendar. MONTH, view.month)
            calendar.set(Calendar.DAY_OF_MONTH, view.dayOfMonth)
            // The date is stored even when there is no search holder yet. The key is passed as a
            // string of epoch milliseconds.
            selectedDateInMillis = calendar.timeInMillis
            if (chatSearchHolder == null) {
                return
            }
            chatSearchHolder?.setCurrentSearchKey(selectedDateInMillis.toString(), true, searchBy)
        }
    }
    internal var recordFrom: ChatSensor.RECORD_FROM = ChatSensor.RECORD_FROM.NONE
    private var searchResultSpannable: Spannable? = null
    private var fromSpannable: Spannable = SpannableString("From: ")
    private val datePickerDialogCancelListener = object : DialogInterface.OnCancelListener {
        // Cancelling the picker brings the bottom search view back and falls back to searching by
        // message text.
        override fun onCancel(dialog: DialogInterface) {
            getBottomSheet()?.showBottomSearchView()
            searchBy = SearchBy.MESSAGE
        }
    }

    private val datePickerDialogShowListener = DatePickerDialogShowListener(this)

    internal var groupCallIsExist = false

    private var _currentSearchedMessageId: Long = -1L
    private var searchLayoutHeight: Int = -1
    private var isSearchItemLoaded = true

    private var date: String = ""
    private val POSITION_HIDE_SHOW_SCROLL_BUTTON = 3
    private val MSG_ID = "withoutMsgId"

    private val closeSearchBarRunnable = CloseSearchBarRunnable(this)

    private val openSearchByHandler = Handler(Looper.getMainLooper())

    // Shows the search layout (with the search-by-contact row only for groups) and slides it in
    private val openSearchAnimRunnable = object : Runnable {
        override fun run() {
            // Stops any running or pending slide first, so a previous hide animation cannot finish
            // after this one and move the layout back.
            getConversationScreen()?.searchLayout?.clearAnimation()
            getConversationScreen()?.searchLayout?.animate()?.cancel()
            val isGroup = getConversation()?.isGroup == true
            if (isGroup) {
                getConversationScreen()?.searchByContactLayout?.visibility = View.VISIBLE
            } else {
                getConversationScreen()?.searchByContactLayout?.visibility = View.GONE
            }
            // Recomputed on every run from the current toolbar height. The layout slides down by
            // exactly that distance.
            searchLayoutHeight = UIUtils.getToolbarHeight(context)
            getConversationScreen()?.searchLayout?.visibility = View.VISIBLE
            getConversationScreen()?.searchLayout?.animate()
                ?.setDuration(150L)
                ?.translationY(searchLayoutHeight.toFloat())
                ?.setListener(null)
        }
    }

    private var conversationTitleView: ConversationTitleView? = null
    private var msgList: List<ZangiMessage>? = null

    internal val currentHandler = CurrentHandler(Looper.getMainLooper())

    /**
     * Reads the hand-off values stored in ConversationManager before this screen's first use.
     * changeConversation must run before reloadSettingsForChat so that the settings apply to the
     * new conversation.
     */
    init {
        initAlphaAnimationDateFooter()
        mSearchedMsgId = com.zalrebex.project.screens.ConversationManager.searchMsgId
        isOptimizedConversation = com.zalrebex.project.screens.ConversationManager.isOptimizedConversation
        val conversation = com.zalrebex.project.screens.ConversationManager.conversationForTransferToFragment
        changeConversation(conversation)
        reloadSettingsForChat()
        // The condition is strictly greater than, so API 21 itself keeps 50 messages per load.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            loadMessagesCount = 100
        }
    }

    private var isForceDeleteReplyView = false

    private var mSearchedMsgId: Long? = null

    internal class CurrentHandler constructor(looper: Looper) : Handler(looper)

    private val mClickCallBacksObj = object : ClickCallBacksObj {
        /**
         * The click is handled first and logged afterwards. Both the clicked object and the
         * optional second object may be of any type.
         */
        override fun onClick(clickedObject: Any, secondOptionalObject: Any?) {
            contactItemClickFunctional(clickedObject, secondOptionalObject)
            Log.d(TAG, "ClickCallBacksObj = $clickedObject")
            Log.d(TAG, "ClickCallBacksObj = $secondOptionalObject")
        }

        /**
         * Long clicks on contact items are ignored.
         */
        override fun onLongClick(longLickObj: Any) {
        }
    }

    /**
     * The next action for the input area: show the keyboard, show the emoji panel, or close both.
     */
    enum class Action {
        OPEN_KEYBOARD, OPEN_EMOTIONS, CLOSE
    }

    companion object {
        const val REQUEST_CODE_FOR_APPLICATION_GALLERY_BROWSER = 500
        /**
         * Message type codes. GSM text is -1, below ordinary text at 0.
         */
        const val TEXT_GSM_MESSAGE = -1
        const val TEXT_MESSAGE = 0
        const val FILE_MESSAGE = 1
        const val AUDIO_MESSAGE = 2
        const val STICKER_MESSAGE = 3
        const val LOCATION_MESSAGE = 4
    }

}
