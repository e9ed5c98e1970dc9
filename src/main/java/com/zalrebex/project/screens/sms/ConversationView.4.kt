package com.zalrebex.project.screens.sms

import android.graphics.Color
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.Pair
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.adapter.ConversationAdapter
import com.zalrebex.project.adapter.FilterableContactsAdapter
import com.zalrebex.project.bottomPanel.BottomSheet
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.enums.SearchBy
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.SmileGetterItem
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.interfaces.ChatSensorPresenterListener
import com.zalrebex.project.interfaces.ChatStateListener
import com.zalrebex.project.interfaces.MessageClickHandler
import com.zalrebex.project.keypadUtils.ZKeyboardHeightObserver
import com.zalrebex.project.mediabrowser.ImageBrowser
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ChatSensor
import com.zalrebex.project.screens.ConversationScreen
import com.zalrebex.project.screens.ConversationTitleView
import com.zalrebex.project.screens.ExtendedBar
import com.zalrebex.project.screens.IConversationView
import com.zalrebex.project.screens.contacts.ScreenTabContacts
import com.zalrebex.project.screens.gifs.GifPreviewFragment
import com.zalrebex.project.screens.widget.ToolbarSearchView
import com.google.android.material.appbar.AppBarLayout
import java.util.Calendar
import java.util.HashMap
import java.util.LinkedHashMap

class ConversationView : BaseScreen(),
    ConversationTitleView.ConversationToolBarDelegate,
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
    LastActivityModel,
    ZKeyboardHeightObserver {

    private lateinit var fromSpannable: Spannable

    private var conversation: Conversation? = null

    private var chatSearchHolder: IChatSearchHolder? = null

    internal var toolbarSearchView: ToolbarSearchView? = null

    private var searchedContact: Pair<String, String>? = null

    private var selectedDateInMillis: Long? = null

    /**
     * Set to -1 when a search finds nothing.
     */
    private var _currentSearchedMessageId: Long = 0

    private lateinit var searchBy: SearchBy

    internal var conversationAdapter: ConversationAdapter? = null

    private var searchResultSpannable: Spannable? = null

    private var toolBarRLayout: RelativeLayout? = null

    private var conversationScreen: ConversationScreen? = null

    private var isRtl = false

    // -1 until read from settings, then 1 (on) or 0 (off)
    private var isTurnChatSounds = -1

    private var chatSensor: ChatSensor? = null
    private var chatSensorListener: ChatSensorPresenterListener? = null

    private fun createSearchHolder() {
        chatSearchHolder = ChatSearchHolder(context, conversation?.conversationJid, object : ChatSearchListener {
            override fun setholderItems(items: MutableList<ZangiMessage>?) {
                setAdapterItems(items, true)
                when (searchBy) {
                    SearchBy.CONTACTS -> {
                        // Falls back to the pair's second value when the first is empty.
                        if (!TextUtils.isEmpty(searchedContact?.first)) {
                            searchResultSpannable = SpannableString(searchedContact?.first)
                        } else {
                            searchResultSpannable = SpannableString(searchedContact?.second)
                        }
                    }
                    // selectedDateInMillis must be set before a DATE search returns, or this
                    // throws.
                    SearchBy.DATE -> {
                        val calendar = Calendar.getInstance()
                        calendar.timeInMillis = selectedDateInMillis!!

                        val year = calendar.get(Calendar.YEAR)
                        // Calendar.MONTH is zero-based, so February (1) is shown as 2. The parts
                        // are joined with dots and have no zero padding.
                        val month = calendar.get(Calendar.MONTH) + 1
                        val day = calendar.get(Calendar.DAY_OF_MONTH)
                        searchResultSpannable = SpannableString(year.toString() + "." + month.toString() + "." + day.toString())
                    }
                }

                // fromSpannable must be initialized before a CONTACTS or DATE result arrives. The
                // white prefix and the coloured result are written into the search field, and
                // input is then disabled so this label can't be edited.
                if (searchBy == SearchBy.CONTACTS || searchBy == SearchBy.DATE) {
                    fromSpannable.setSpan(ForegroundColorSpan(Color.WHITE), 0, fromSpannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    toolbarSearchView?.searchEditText?.setText(fromSpannable)
                    if (searchResultSpannable != null) {
                        searchResultSpannable!!.setSpan(ForegroundColorSpan(resources.getColor(R.color.search_view_text_color)), 0, searchResultSpannable!!.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    toolbarSearchView?.searchEditText?.append(searchResultSpannable)
                    toolbarSearchView?.searchEditText?.isCursorVisible = false
                    toolbarSearchView?.searchEditText?.enableInput(false)
                }
            }

            override fun setSearchKey(_searchKey: String) {
                bottomSheet?.bottomSearchView?.showSearchResultInfoText("")
                conversationAdapter?.setSearchKey(_searchKey, searchBy)
            }

            // Resets to a MESSAGE search with an empty key. The id -1 matches no message, so
            // nothing stays highlighted. The "no results" text is shown last so it isn't cleared
            // by the reset.
            override fun notFounded() {
                Log.info("CHAT_SEARCH ", "notFounded")
                bottomSheet?.bottomSearchView?.disableSearchArrowButtons()
                searchBy = SearchBy.MESSAGE
                chatSearchHolder?.setCurrentSearchKey("", true, searchBy)
                setCurrentSearchedMessageId(-1)
                conversationAdapter?.setSearchKey("", searchBy)
                bottomSheet?.bottomSearchView?.disableSearchArrowButtons()
                conversationAdapter?.notifyDataSetChanged()
                context?.let {
                    bottomSheet?.bottomSearchView?.showSearchResultInfoText(it.getString(R.string.no_results))
                }
            }

            // Positions count from 0, but the label counts down from resultCount. With 5 results,
            // position 0 shows "5 of 5" and position 4 shows "1 of 5".
            override fun goToMessage(msgId: Long, currentSeacrhPos: Int, resultCount: Int) {
                val index = resultCount - currentSeacrhPos

                setCurrentSearchedMessageId(msgId)
                setScrollMsgID(msgId)

                // Buttons are toggled only at the edges. Position 0 disables down, and position 1
                // re-enables it after stepping back. The last position disables up, and the one
                // before it re-enables it. With a single result, both are disabled.
                if (currentSeacrhPos == 0){
                    bottomSheet?.bottomSearchView?.disableSearchDownButton(searchBy)
                } else if (currentSeacrhPos == 1){
                    bottomSheet?.bottomSearchView?.enableSaerchDownButton(searchBy)
                }

                if (currentSeacrhPos == resultCount-1){
                    bottomSheet?.bottomSearchView?.disableSearchUpButton(searchBy)
                } else if (currentSeacrhPos == resultCount-2){
                    bottomSheet?.bottomSearchView?.enableSearchUpButton(searchBy)
                }

                bottomSheet?.bottomSearchView?.showSearchResultInfoText((index).toString() + " of " + resultCount.toString())
                Log.info("CHAT_SEARCH ", "goToMessage", (index).toString() + " of " + resultCount.toString())

                closeSearchByLayout(true)
                conversationAdapter?.notifyDataSetChanged()
                scrollByMsgId(msgId)
            }

            override fun onFound(resultCount: Int) {
                Log.info("CHAT_SEARCH ", "onFound", resultCount.toString() )
                bottomSheet?.bottomSearchView?.showSearchResultInfoText(resultCount.toString())
                // Arrows are enabled only when there is more than one result. MESSAGE mode starts
                // with the down arrow, while CONTACTS and DATE start with the up arrow.
                if (resultCount > 1) {
                    when (searchBy) {
                        SearchBy.MESSAGE -> bottomSheet?.bottomSearchView?.enableSearchArrowDownButton()
                        SearchBy.CONTACTS, SearchBy.DATE -> bottomSheet?.bottomSearchView?.enableSearchArrowUpButton()
                    }
                }
            }
        })
        openSearchByLayout()
        showSearchBottomView()
    }

    private fun createSensor() {
        this.chatSensor = ChatSensor()
        this.chatSensorListener = CreateSensorListener(this)
    }

    private fun createToolBarLayout(layout: AppBarLayout) {
        toolBarRLayout = RelativeLayout(context)
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        toolBarRLayout?.layoutParams = params
        createConversationToolBar()
        layout.addView(toolBarRLayout)
    }

    private fun deInitBroadcastReceiveres() {
        NotificationCenter.removeObserver(this)
    }

    private fun getCurrentSearchedMessageId(): Long {
        return _currentSearchedMessageId
    }

    /**
     * Built once on first access and attached to toolBarRLayout, which must already exist. The
     * LinkedHashMap keeps insertion order, and that order is the on-screen order of the buttons.
     */
    private val extandedBar: ExtendedBar
        get() {
            if (_extandedBar == null) {
                val buttons = LinkedHashMap<Int?, Int?>()
                // RTL swaps the ends: forward comes first and reply last, while LTR puts reply
                // first and forward last. The middle three keep the same order either way.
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

    private fun getIncompleteText(conversation: Conversation?) {
        if (!isAdded) {
            return
        }
        // Returns early while the screen isn't added, because the draft lookup needs the context.
        val text = DraftTextManager.getIncompleteText(conversation, context, bottomSheet?.messageInput?.paint?.fontMetricsInt, true)
        // Set before setText so that restoring the draft isn't treated as user typing.
        bottomSheet?.messageInput?.setNotFireTextChanged(true)
        bottomSheet?.messageInput?.setText(text)
        // Outgoing SMS always shows the send/voice buttons. Otherwise they show only when the
        // restored draft is non-empty.
        if (bottomSheet?.isOutgoingSMS ?: false) {
            bottomSheet?.sendAndVoiceButtonsVisibility(true)
        } else {
            bottomSheet?.sendAndVoiceButtonsVisibility(!(bottomSheet?.messageInput?.text.isNullOrEmpty()))
        }


        // Places the cursor at the end of the restored draft.
        bottomSheet?.messageInput?.setSelection(text.length)
    }

    /**
     * Reads the setting only on the first call, defaulting to on, and caches it as 1 or 0 after
     * that.
     */
    private fun getIsTurnChatSounds(): Boolean {
        if (isTurnChatSounds == -1) {
            isTurnChatSounds = if (BaseScreen.getStorageService().getBooleanSetting("com.upcosystems.upco.CHAT_SOUND", true)) 1 else 0
        }

        return (isTurnChatSounds == 1)
    }

    private var _lottieAnimationView: LottieAnimationView? = null
    private var _extandedBar: ExtendedBar? = null
    private var bottomSheet: BottomSheet? = null

    /**
     * Stays null, and is retried on the next access, while conversationScreen has no view. The
     * lock view is set each time until a non-null view is obtained.
     */
    private val lottieAnimationView: LottieAnimationView?
        get() {
            if (_lottieAnimationView == null) {
                _lottieAnimationView = conversationScreen?.lottieAnimationView
                bottomSheet?.mFantasticGroup?.setLockView(_lottieAnimationView)
            }
            return _lottieAnimationView
        }

    /**
     * hasSmile is 1 when parseEmojisResult reports a match and 0 otherwise.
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
     */
    enum class ConversationViewExtendBarTags constructor(val value: Int) {

        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4),
        REPLY_BUTTON(5)
    }
}
