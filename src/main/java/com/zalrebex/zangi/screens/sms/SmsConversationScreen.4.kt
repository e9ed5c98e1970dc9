package com.zalrebex.zangi.screens.sms

import android.graphics.Color
import android.os.Build
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.bottomPanel.BottomSheet
import com.zalrebex.zangi.core.enums.MessageFilterType
import com.zalrebex.zangi.core.i.ContactActionListener
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.ChatController
import com.zalrebex.zangi.core.services.impl.ProfileService
import com.zalrebex.zangi.core.utils.EventBus
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.mediabrowser.MediaBrowserFragment
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ConversationPresenter
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationTitleProvider
import com.zalrebex.zangi.screens.ConversationTitleView
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.InChatContactAndGroupStatusView
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment
import com.zalrebex.zangi.screens.gifs.GifPicker
import com.zalrebex.zangi.screens.widget.SearchBar
import com.zalrebex.zangi.t.ChatViewListener
import com.zalrebex.zangi.t.InputModeListener
import com.zalrebex.zangi.t.ServiceListener
import com.upcosystems.upco.R
import java.util.Calendar

class SmsConversationScreen : BaseScreenFragment(),
    ConversationTitleView.Listener,
    ConversationTitleProvider,
    ConversationScreen.Listener,
    SearchBar.Delegate,
    ChatViewListener,
    GifPicker.Listener,
    ServiceListener,
    ExtendedBar.Delegate,
    ContactsTabFragment.TitleController,
    FilterableContactsAdapter.Listener,
    MediaBrowserFragment.Listener,
    BottomSheet.Listener,
    ContactActionListener {
    /**
     * Buttons are keyed by value, not ordinal, and values do not follow declaration order:
     * INFO_BUTTON is 2 while FORWARD_BUTTON is 3.
     */
    enum class MessageAction(private val value: Int) {
        COPY_BUTTON(1), FORWARD_BUTTON(3), INFO_BUTTON(2), DELETE_BUTTON(4), REPLY_BUTTON(5);

        fun getValue(): Int {
            return value;
        }
    }

    enum class MenuId {
        CALL_MENU_ID, ADD_CONTACT_MENU_ID, SEARCH_MENU_ID, SHARED_MEDIA_MENU_ID, ARROW_UP_MENU_ID, ARROW_DOWN_MENU_ID, VIDEO_CALL_MENU_ID,
    }

    private var isFullScreen: Boolean = false
    private var isFirstLoad: Boolean = false

    private var conversation: Conversation? = null

    private var menuItem: MenuItem? = null
    private var searchController: ChatSearch? = null
    private var rootLayout: RelativeLayout? = null
    private var bottomSheet: BottomSheet? = null
    private var conversationScreen: ConversationScreen? = null
    private var hasContact = false

    private var isEnabled = false

    private lateinit var uiHandler: MessageHandler

    private var statusView: InChatContactAndGroupStatusView? = null

    private var messageAdapter: ConversationAdapter? = null

    private var editingState: Boolean = false

    private var groupVisible: Boolean = false

    private var extendedBar: ExtendedBar? = null

    private var isCompactTitle = false

    private var conversationPresenter: ConversationPresenter? = null

    private var chatService: ChatController? = null

    private var lottieView: LottieAnimationView? = null

    interface VisibilityListener {
        fun onStateChanged(visible: Boolean)
    }

    private var contactsFragment: ContactsTabFragment? = null

    private var messageLoader: InputModeListener? = null

    private var isEditable: Boolean = false

    // -1 until the chat sound preference has been read, then 1 (on) or 0 (off)
    private var chatSoundState: Int = -1

    private var isBackPressed: Boolean = false

    private fun setupSearchListener() {
        val actionCallback = object : ChatSearchCallback {
            override fun onMessagesLoaded(messageArrayList: List<ZangiMessage>) {
                applyMessages(messageArrayList, true)
                when (getFilterType(this@SmsConversationScreen)) {
                    MessageFilterType.CONTACTS -> {
                        // The first element of the search pair is shown when non-empty, otherwise
                        // the second.
                        if (!TextUtils.isEmpty(getSearchPair(this@SmsConversationScreen)?.first as String?)) {
                            setIncompleteSpannable(this@SmsConversationScreen, SpannableString(getSearchPair(this@SmsConversationScreen)?.first as String?))
                        } else {
                            setIncompleteSpannable(this@SmsConversationScreen, SpannableString(getSearchPair(this@SmsConversationScreen)?.second as String?))
                        }
                    }
                    MessageFilterType.DATE -> {
                        val cal = Calendar.getInstance()
                        // A DATE filter must come with a search date set, otherwise !! throws
                        // here.
                        cal.timeInMillis = getSearchDate(this@SmsConversationScreen)!!
                        val year = cal.get(Calendar.YEAR)
                        // Calendar.MONTH is zero-based, hence + 1. The parts are joined unpadded,
                        // so month 3, day 5 end in ".3.5".
                        val month = cal.get(Calendar.MONTH) + 1
                        val day = cal.get(Calendar.DAY_OF_MONTH)
                        setIncompleteSpannable(this@SmsConversationScreen, SpannableString(
                            year.toString() + "." + month.toString() + "." + day.toString()))
                    }
                    else -> {
                    }
                }
                if ((getFilterType(this@SmsConversationScreen) == MessageFilterType.CONTACTS)
                    || (getFilterType(this@SmsConversationScreen) == MessageFilterType.DATE)) {
                    // The draft text is painted white over its full length, then the search text
                    // is appended in the search color. Input is then disabled so this composed
                    // label cannot be edited.
                    getDraftText(this@SmsConversationScreen).setSpan(ForegroundColorSpan(Color.WHITE), 0, getDraftText(this@SmsConversationScreen).length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    getSearchView(this@SmsConversationScreen)?.getEditText()?.setText(getDraftText(this@SmsConversationScreen))
                    getSearchText(this@SmsConversationScreen)?.setSpan(ForegroundColorSpan(resources.getColor(R.color.search_view_text_color)), 0, getSearchText(this@SmsConversationScreen)!!.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    getSearchView(this@SmsConversationScreen)?.getEditText()?.append(getSearchText(this@SmsConversationScreen))
                    getSearchView(this@SmsConversationScreen)?.getEditText()?.setCursorVisible(false)
                    getSearchView(this@SmsConversationScreen)?.getEditText()?.enableInput(false)
                }
            }

            override fun onGoToMessage(searchPosition: Long, position: Int, size: Int) {
                // viewPosition counts from the other end, so with size 10, position 0 shows "10 of
                // 10" and position 9 shows "1 of 10".
                val viewPosition = size - position
                setSearchPosition(this@SmsConversationScreen, searchPosition)
                setConversationId(searchPosition)
                // Arrow buttons only change at the edges: 0 disables down, and 1 re-enables it
                // after leaving 0. A jump that skips position 1 leaves down disabled; the up
                // button works the same way at size - 1 and size - 2.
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
                hideKeyboardFor(this@SmsConversationScreen, true)
                getChatAdapter(this@SmsConversationScreen)?.g()
                scrollToMessage(searchPosition)
            }

            override fun onSearchKeyChanged(searchKey: String) {
                currentBottomSheet()?.bottomSearchView?.showSearchResultInfoText("")
                getChatAdapter(this@SmsConversationScreen)?.setSearchKey(searchKey, getFilterType(this@SmsConversationScreen))
            }

            override fun onNotFound() {
                Logger.log("CHAT_SEARCH ", "notFounded")
                currentBottomSheet()?.bottomSearchView?.disableSearchArrowButtons()
                // The filter is reset to MESSAGE before the empty search, so that search and the
                // cleared adapter key both run with MESSAGE. A search position of -1 marks no
                // current match.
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
                // Arrows are enabled only for more than one result. DATE results start with down
                // enabled, while MESSAGE and CONTACTS start with up.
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

        // The search is bound to the current conversation jid, and the callback above drives the
        // bottom search view.
        searchController = ConversationChatSearch(context, conversation?.conversationJid, actionCallback)
        startSearch()
        showSearchView()
    }

    private fun setupSelectionListener() {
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
                if (currentBottomSheet()?.keyboardIsOpen == true) {
                    currentBottomSheet()?.keyboardIsOpen = false
                    hideSoftInput(currentBottomSheet()?.messageInput)
                }
            }

            override fun onAdapterRefreshRequested() {
                // Refresh is posted to the UI handler rather than run on the caller's thread.
                getUiHandler(this@SmsConversationScreen).post { getChatAdapter(this@SmsConversationScreen)?.refresh() }
            }
        }
    }

    private fun registerBus() {
        EventBus.EventDispatcher.register(this)
    }

    private fun getExtendedBar(): ExtendedBar {
        if (extendedBar == null) {
            // LinkedHashMap keeps insertion order, so button order follows isCompactTitle. Compact
            // puts forward first and reply last, the other layout swaps them, and delete, copy and
            // info always stay in the middle.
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
            // Falls back to the application context when the fragment has no activity.
            extendedBar = activity?.let { act ->
                ExtendedBar(act, buttons)
            } ?: ExtendedBar(MainApplication.getAppContext(), buttons)

            extendedBar?.setDelegate(this)
            // Needs rootLayout to be set; the bar is built and added only once, then cached.
            rootLayout!!.addView(extendedBar)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val params = extendedBar!!.layoutParams as RelativeLayout.LayoutParams
                extendedBar!!.layoutParams = params
            }
        }
        return extendedBar!!
    }

    private fun isChatSoundEnabled(): Boolean {
        // The preference is read once per screen instance, and a missing key counts as on. Later
        // changes to the setting are not seen until a new screen reads it again.
        if (chatSoundState == -1) {
            val newState = if (BaseScreenFragment.getConversationService().getBoolean("com.upcosystems.upco.CHAT_SOUND", true)) 1 else 0
            chatSoundState = newState
            return newState == 1
        }
        return chatSoundState == 1
    }

    private fun getLottieAnimationView(): LottieAnimationView? {
        if (lottieView == null) {
            // The view comes from conversationScreen and is handed to the group as its lock view.
            // If conversationScreen is null it stays null, and the next call tries again.
            lottieView = conversationScreen?.lottieAnimationView
            bottomSheet?.mFantasticGroup?.setLockView(lottieView)
        }
        return lottieView
    }

    // Loads at least 50 messages; with more than 50 unread, all unread plus three more
    private fun loadMessages(): List<ZangiMessage> {
        // Falls back to 0 unread when the service or conversation is missing, which gives the
        // 50-message page.
        val currUnreadCount = chatService?.getUnreadCountFor(conversation?.conversationJid) ?: 0
        messageAdapter?.setUnreadCount(currUnreadCount)
        // With 80 unread this asks for 83 messages; with 50 or fewer unread it always asks for 50.
        // Offset 0 starts at the first page.
        val size = if (currUnreadCount > 50) currUnreadCount + 3 else 50
        // Set on the first load and never cleared here.
        if (!isFirstLoad) {
            isFirstLoad = true
        }
        return BaseScreenFragment.getConversationService().getMessagesPage(conversation?.conversationJid, size, 0)
    }

    private fun getStatusView(): InChatContactAndGroupStatusView {
        if (statusView == null) {
            // setupStatusView must assign statusView, otherwise the !! below throws.
            setupStatusView()
        }
        return statusView!!
    }

    private fun removeContactsFragment() {
        if (contactsFragment == null) return

        // The cached reference is replaced by whatever is currently registered under the contacts
        // tab tag; if nothing is found, removal is skipped.
        contactsFragment = fragmentManager?.findFragmentByTag(BaseScreenFragment.ScreenType.TAB_CONTACTS.toString()) as ContactsTabFragment?
        contactsFragment?.let {
            val transaction = activity?.supportFragmentManager?.beginTransaction()
            transaction?.c(it)
            transaction?.b()
        }
        contactsFragment?.setTitleController(null)
        contactsFragment = null

        // Only when not enabled, a profile fetch for the conversation number runs on the app
        // executor; its result is ignored through a no-op callback.
        if (!isEnabled) {
            val task = ProfileService.ProfileFetchTask(conversation?.e164number, NoOpCompletionCallback())
            task.executeOnExecutor(MainApplication.getExecutor())
        }
    }

    private fun resetToMenuState() {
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
        // Jumps to list position 0 when there is no contact or the group view is visible.
        if (!hasContact || groupVisible) {
            setMessageListPosition(0)
        }

        conversation?.zangiGroup?.let {
            val actualMembers = it.actualMembers
            // Hides the input and shows the kick layout when actualMembers lacks a MEMBER entry
            // for the current identity. A null member list skips the check.
            if (actualMembers != null && !actualMembers.contains(ChatMember(identityUsername, MemberRole.MEMBER))) {
                bottomSheet?.setVisibility(View.INVISIBLE)
                conversationScreen?.isVisibleKickBottomLayout(true)
            }
        }

        // Clears the result text first so stale "x of y" text does not show when the view appears
        // again.
        bottomSheet?._bottomSearchView?.searchResultInfo?.text = ""
        bottomSheet?.hideBottomSearchView()
    }

    companion object {
        fun acquireWakeLockFor(s2: SmsConversationScreen) = s2.acquireWakeLock()
        fun attachLayoutListenerFor(s2: SmsConversationScreen) = s2.attachLayoutListener()
        fun handleBackPressFor(s2: SmsConversationScreen): Boolean = s2.handleBackPress()
        fun getSearchController(s2: SmsConversationScreen): ChatSearch? = s2.searchController
        fun getChatAdapter(s2: SmsConversationScreen): ConversationAdapter? = s2.messageAdapter
        fun getUiHandler(s2: SmsConversationScreen): MessageHandler = s2.uiHandler
    }
}
