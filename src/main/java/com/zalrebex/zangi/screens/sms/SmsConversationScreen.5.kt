package com.zalrebex.zangi.screens.sms

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.text.Spannable
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.bottomPanel.BottomSheet
import com.zalrebex.zangi.core.i.ContactActionListener
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.TypingObject
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.utils.EventBus
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.mediabrowser.MediaBrowserFragment
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationTitleProvider
import com.zalrebex.zangi.screens.ConversationTitleView
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment.TitleController
import com.zalrebex.zangi.screens.gifs.GifPicker.GifPickerListener
import com.zalrebex.zangi.screens.widget.SearchWidget.SearchWidgetListener
import com.zalrebex.zangi.t.ChatEventListener
import com.zalrebex.zangi.t.ChatMediaListener
import com.zalrebex.zangi.t.GalleryUpdater
import com.zalrebex.zangi.utils.DateTimeUtils
import com.zalrebex.zangi.v.c.PlaybackModel
import com.upcosystems.upco.R
import java.util.Timer

/**
 * Deprecation is suppressed for the pre-API-20 PowerManager.isScreenOn call and the
 * single-argument Intent.getSerializableExtra used below.
 */
@Suppress("DEPRECATION")
class SmsConversationScreen : BaseScreenFragment(),
    ConversationTitleView.TitleListener,
    ConversationTitleProvider,
    ConversationScreen.Listener,
    SearchWidgetListener,
    ChatEventListener,
    ChatMediaListener,
    ExtendedBar.Listener,
    GifPickerListener,
    TitleController,
    FilterableContactsAdapter.ContactSelectionListener,
    MediaBrowserFragment.MediaBrowserListener,
    BottomSheet.Listener,
    ContactActionListener {

    private val logTag6: String? = ""
    private var conversationScreen: ConversationScreen? = null
    private var optionsMenu: Menu? = null
    private val mainHandler2 = Handler(Looper.getMainLooper())
    private var currentDateText: String? = null
    private var draftMessage: String? = null
    private var bottomSheet: BottomSheet? = null
    private var conversation: Conversation? = null
    private var messageAdapter: ConversationAdapter? = null
    private var animationState: Int = 0
    private var draftText: Spannable? = null
    private var isCompactTitle = false
    private var groupVisible = false
    private var galleryUpdater: GalleryUpdater? = null
    private var isLoading = false
    private var editingState = false
    private var mediaBrowser: MediaBrowserFragment? = null
    private var lastNavigationTime: Long = 0
    private var lastTime: Long = 0


    private var pollTimer: Timer? = null

    private var contactsAdapter: FilterableContactsAdapter? = null

    private var isRecentListChanged = false


    private var lastActivityTime: Long = 0

    interface VisibilityListener{
        fun onStateChanged(visible: Boolean)
    }

    companion object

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
                    // This is last minus first, one less than the number of visible rows, so
                    // firstVisibleItem + visibleItemCount below is the last visible position.
                    visibleItemCount = layoutManager.findLastVisibleItemPosition() - firstVisibleItem
                    totalItemCount = layoutManager.itemCount
                } else {
                    // With no layout manager, the -1/0/0 values make lastVisibleItem -1, which is
                    // never above 0 - scrollThreshold for a non-negative threshold, so the scroll
                    // button is treated as shown.
                    firstVisibleItem = -1
                    visibleItemCount = 0
                    totalItemCount = 0
                }

                val lastVisibleItem = firstVisibleItem + visibleItemCount
                // The scroll button and new-message info hide only while the last visible row is
                // inside the final scrollThreshold rows.
                if (lastVisibleItem >totalItemCount- scrollThreshold) {
                    getConversationScreen()?.getMScrollButton()?.visibility = View.GONE
                    getConversationScreen()?.getMInfoNewMessage()?.visibility = View.GONE
                    scrollButtonVisible = false
                } else if (lastVisibleItem <= totalItemCount- scrollThreshold) {
                    scrollButtonVisible = true

                    // The scroll button is not made visible while recording, but
                    // scrollButtonVisible is still set.
                    if (getCallStateManager() != PlaybackModel.PlaybackStatus.RECORDING) {
                        getConversationScreen()?.getScrollButton()?.visibility = View.VISIBLE
                    }
                }

                val messageCount = messageAdapter?.getCount() ?: 0
                // messageCount > firstVisibleItem keeps getMessage(firstVisibleItem) within the
                // adapter's list. Position 0 is excluded here and handled by the branch below.
                if (firstVisibleItem > 0 && totalItemCount > visibleItemCount && messageCount > firstVisibleItem) {
                    val content = context
                    val message = messageAdapter?.getMessage(firstVisibleItem)
                    val messageTime = message?.getTime()

                    val tempDate = DateTimeUtils.formatDate(content, messageTime!!)
                    // Comparing with currentDateText skips setText when scrolling stays within the
                    // same date.
                    if (tempDate != currentDateText) {
                        if (getConversationScreen()?.getDateFooterView() != null ) {
                            getConversationScreen()?.getDateFooterView()?.setText(tempDate)
                            currentDateText = tempDate
                        }
                    }
                } else if (firstVisibleItem == 0) {
                    if (getConversationScreen()?.getDateFooterView() != null) {
                        getConversationScreen()?.getDateFooterView()!!.setVisibility(View.INVISIBLE)
                        getConversationScreen()?.getDateFooterView()!!.setText("")
                        // Resetting to "" makes the next scroll away from the top differ from
                        // currentDateText, so the footer text is set again.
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
        EventBus.EventDispatcher.subscribe(this, EventBus.EventType.CHANGE_TABS_WHEN_STARTED_GROUP_CALL) { _ ->
            val conv = getConversation()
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

        EventBus.EventDispatcher.subscribe(this, EventBus.EventType.CALL_CLOSED) { _ ->
            toggleVoiceButton(true)
        }

        EventBus.EventDispatcher.subscribe(this, EventBus.EventType.CONTACT_LIST_CHANGED) { _ ->
            attachStatusFor()
        }

        EventBus.EventDispatcher.subscribe(this, EventBus.EventType.UPDATE_GALLERY) { o ->
            val intent = o as Intent
            // && binds tighter than ||, so a "savefile" extra alone triggers the gallery update,
            // whatever galleryUpdater and isPendingLoad are.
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
                if (getConversation() != null) {
                    if (getConversation()?.isGroup!!) {
                        attachStatusFor()
                    }
                }
                // The kick layout shows only for a non-null payload that is kicked. A null payload
                // hides it.
                getConversationScreen()?.isVisibleKickBottomLayout(conversation != null && conversation.isKicked)
            }
        }

        EventBus.EventDispatcher.subscribe(this, EventBus.EventType.SHOW_TYPING) { o ->
            val intent = o as Intent
            val typingObject = intent.getSerializableExtra(" TYPING_INFO")
            if (typingObject != null && activity != null) {
                val conv = getConversation()
                // Typing is shown only when there is no conversation or it is not personal, and
                // only for a matching jid.
                if (conv == null || !conv.isPersonal) {
                    val typingInfo = typingObject as TypingObject
                    val jid = typingInfo.jid
                    if (jid == getConversation()?.conversationJid) {
                        Logger.debug("TIMER_TYPING", "TYPING STATUS ======$typingObject")
                        // Posting to the main looper keeps updateTyping on the UI thread,
                        // whichever thread delivers the event.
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
        EventBus.EventDispatcher.subscribe(this, EventBus.EventType.IMAGE_BROWSER_CLOSE_ANIMATION_END) { _ ->
            requestConversationUpdate()
        }
    }

    private fun loadGroupMembers() {
        val memberLists: MutableList<ChatMember> = mutableListOf<ChatMember>()
        val members = conversation?.zangiGroup?.getActualMembers()

        MainApplication.getExecutor().execute(Runnable {
            // members is read before the task is queued, so the executor works on that snapshot.
            // Null entries are skipped.
            if (members == null) return@Runnable
            for (member in members) {
                member ?: continue
                memberLists.add(member)
                }
        })
    }

    /**
     * The ids are not in declaration order (INFO is 2, FORWARD is 3), so id and ordinal differ.
     */
    enum class MessageAction(val id: Int) {
        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4),
        REPLY_BUTTON(5)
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

    @SuppressLint("ClickableViewAccessibility")
    private fun setupMessageInputTouch() {
        val emojiText = bottomSheet?.messageInput
        emojiText?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                getBottomSheet()?.chatSmilesView?.visibility
                // Returning the view's own onTouchEvent result keeps the input's normal touch
                // handling. A null view reports the event as consumed.
                return v?.onTouchEvent(event) ?: true
            }
        })
    }

    private fun stopVoiceRecording(){
        // No cancel sound is played when chat sounds are disabled.
        if (isChatSoundEnabled()) {
            Engine.getInstance()!!.soundManager!!.playSound(R.raw.cancel_voice_message)
            Engine.getInstance()!!.soundManager!!.stopSound()
        }
    }

    private fun cancelTypingTimer() {
        if (pollTimer != null) {
            pollTimer?.cancel()
            // purge drops the cancelled tasks from the timer queue. The field is nulled because a
            // cancelled java.util.Timer cannot schedule again, so a new one has to be created.
            pollTimer?.purge()
            pollTimer = null
        }
    }

    private fun isDateShownOnVisibleItems(): Boolean {
        val layoutManager = conversationScreen?.getRecyclerView()?.layoutManager as LinearLayoutManager?
        if (layoutManager != null) {
            val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
            // -1 means no item is visible.
            if (firstVisibleItem == -1) {
                return false
            }

            // arrayOf evaluates all three checks before the loop. The first visible row at
            // position 0, the next row, or the first row itself showing a date counts as a visible
            // date.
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
        // PowerManager.isInteractive exists only from API 20. A missing PowerManager reports the
        // screen as off.
        return if (android.os.Build.VERSION.SDK_INT < 20) {
            powerManager?.isScreenOn ?: false
        } else powerManager?.isInteractive ?: false
    }

    private fun updateSendButtonState() {
        // With the keyboard hidden, the bottom sheet returns to its first state. With it shown,
        // the group view is hidden, voice recording begins and the keyboard flag is cleared.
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
        // isLoading stops a second page load from starting while one is in flight.
        if (!isLoading) {
            Logger.debug(logTag6, "loadMessages")
            isLoading = true
            val thread: Thread? = Thread(Runnable {
                val count = messageAdapter?.getCount()
                var messages: List<ZangiMessage?>? = null
                if (getConversation() != null) {
                    // The adapter's current count is passed as the page offset, so the next page
                    // follows the messages already loaded.
                    messages = Engine.getInstance()!!.messageStorage!!.getMessagesPage(getConversation()?.conversationJid, animationState, count!!)
                }
                val loadedMessages = messages
                if (loadedMessages != null && !loadedMessages.isEmpty()) {
                    // applyList and the reset of isLoading both run on the main thread, so the
                    // flag clears only after the page is in the adapter.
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

}
