package com.zalrebex.project.screens.sms

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.view.MenuItem
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.adapter.ConversationAdapter
import com.zalrebex.project.adapter.FilterableContactsAdapter
import com.zalrebex.project.bottomPanel.BottomSheet
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.NotificationCenter.NotificationType
import com.zalrebex.project.interfaces.ChatGalleryFragmentListener
import com.zalrebex.project.interfaces.ChatStateListener
import com.zalrebex.project.interfaces.MessageClickHandler
import com.zalrebex.project.keypadUtils.ZKeyboardHeightObserver
import com.zalrebex.project.mediabrowser.ImageBrowser
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationScreen
import com.zalrebex.project.screens.ConversationTitleView
import com.zalrebex.project.screens.ExtendedBar
import com.zalrebex.project.screens.IConversationView
import com.zalrebex.project.screens.contacts.ScreenTabContacts
import com.zalrebex.project.screens.gifs.GifPreviewFragment
import com.zalrebex.project.screens.widget.ToolbarSearchView
import com.zalrebex.project.services.impl.MediaRecordAndPlay
import com.zalrebex.project.utils.DateTimeUtils
import java.util.Timer

class ConversationView : BaseScreen(), ConversationTitleView.ConversationToolBarDelegate,
        IConversationView, ConversationScreen.ConversationScreenDelegate, ToolbarSearchView.ToolbarSearchViewDelegate,
        VoiceRecordFragment.VoiceRecordListener, ChatStateListener, MessageClickHandler,
        ExtendedBar.ExtendedBarDelegate, GifPreviewFragment.GifPreviewFragmentDelegate,
        ScreenTabContacts.ScreenTabContactsDelegate, FilterableContactsAdapter.FilterableContactsAdapterDelegate,
        ImageBrowser.BrowserCloseListener, BottomSheet.BottomSheetDelegate, LastActivityModel, ZKeyboardHeightObserver {
    var conversationAdapter: ConversationAdapter? = null
    private var bottomSheet: BottomSheet? = null
    private var conversationScreen: ConversationScreen? = null
    private var groupCallIsExist = false
    private var mIChatGalleryFragmentListener: ChatGalleryFragmentListener? = null
    private var isGalleryOpen = false
    private var conversation: Conversation? = null
    private val TAG: String
    private var searchItem: MenuItem? = null
    private var showScrollButton = false
    private var didAppearTimer: Timer? = null
    private var date: String
    private val POSITION_HIDE_SHOW_SCROLL_BUTTON: Int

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
                    visibleItemCount = layoutManager.findLastVisibleItemPosition() - firstVisibleItem
                    totalItemCount = layoutManager.itemCount
                }
                // visibleItemCount is last minus first, one less than the real count. With first
                // 40, last 47 and 50 items, 40 + 7 = 47 is compared with 50 minus
                // POSITION_HIDE_SHOW_SCROLL_BUTTON; above it the list counts as near the bottom
                // and the scroll button hides.
                if (firstVisibleItem + visibleItemCount > totalItemCount - POSITION_HIDE_SHOW_SCROLL_BUTTON) {
                    conversationScreen?.mScrollButton?.visibility = View.GONE
                    conversationScreen?.mInfoNewMessage?.visibility = View.GONE
                    showScrollButton = false
                } else if (firstVisibleItem + visibleItemCount <= totalItemCount - POSITION_HIDE_SHOW_SCROLL_BUTTON) {
                    showScrollButton = true
                    // The scroll button stays hidden while a voice message is recording, but
                    // showScrollButton is still set.
                    if (BaseScreen.getRecordServiceState() != MediaRecordAndPlay.MediaState.RECORDING) {
                        conversationScreen?.scrollButton?.visibility = View.VISIBLE
                    }
                }
                // The footer date comes from the first visible message. It is re-formatted each
                // scroll, but the text is written only when it differs from the cached date.
                if (firstVisibleItem > 0 && totalItemCount > visibleItemCount && (conversationAdapter?.getItemCount() ?: 0) > firstVisibleItem) {
                    val tempdate = DateTimeUtils.getDateForRecentHistory(context, conversationAdapter?.getItem(firstVisibleItem)?.getTime()!!)
                    if (date != tempdate) {
                        if (conversationScreen?.dateFooterView != null) {
                            conversationScreen?.dateFooterView?.text = tempdate
                            date = tempdate
                        }
                    }
                } else if (firstVisibleItem == 0) {
                    if (conversationScreen?.dateFooterView != null) {
                        conversationScreen?.dateFooterView!!.visibility = View.INVISIBLE
                        conversationScreen?.dateFooterView!!.text = ""
                        date = ""
                    }
                }
                // Runs after the footer text update so the footer stays hidden while a date bubble
                // sits at the top of the list.
                if (isDataFooterOnDateBubble()) {
                    changeDateFooterVisibility(false)
                }
            }
        })
    }

    private fun initBroadcastReceiveres() {
        NotificationCenter.addObserver(this,NotificationType.CHANGE_TABS_WHEN_STARTED_GROUP_CALL) {
            val conversation = getConversation()
            // Only a conversation still marked new is left when a group call changes the tabs.
            if (conversation != null && conversation.isNew) {
                onBack()
            }
        }
        NotificationCenter.addObserver(this,NotificationType.UPDATE_RECENT_LIST) {
            Log.i(TAG, "recent update")
            if (groupCallIsExist) {
                showHideJoinButton()
            }
        }
        NotificationCenter.addObserver(this,NotificationType.CALL_CLOSED) { setVoiceButtonTransparentInActiveSesion(true) }
        NotificationCenter.addObserver(this,NotificationType.CONTACT_LIST_CHANGED) {
            updateTitleContactNameAndAvatar()
        }
        NotificationCenter.addObserver(this,NotificationType.UPDATE_GALLERY) {
            val notification = it as Intent
            // A saved file refreshes the gallery even when it is closed; image/video updates need
            // the gallery open.
            if ((mIChatGalleryFragmentListener != null && isGalleryOpen && notification.getBooleanExtra("imageAndVideo", false)) || notification.getBooleanExtra("savefile", false)) {
                mIChatGalleryFragmentListener?.updateGalleryAlbom()
            }
        }
        NotificationCenter.addObserver(this,NotificationType.CLEAR_SELECTED_ITEMS) {
            it as Intent
            keepAudioMessageDraftOrBackToFirstState()
            conversationAdapter?.onMenuCloseButtonClick()
        }
        NotificationCenter.addObserver(this,NotificationType.GROUP_CHANGED) {
            val conversation = it as Conversation?
            if (conversation?.conversationJid == getConversation()?.conversationJid) {
                if (getConversation() != null && getConversation()?.isGroup!!) {
                    updateTitleContactNameAndAvatar()
                }
                // Both the screen's conversation and the notified one refresh their deleted-group
                // state.
                getConversation()?.updateDeletedGroupSet()
                conversation?.updateDeletedGroupSet()
                conversationScreen?.isVisibleKickBottomLayout(conversation?.isKicked() ?: false)
            }
        }
        NotificationCenter.addObserver(this,NotificationType.SHOW_TYPING, ShowTypingObserver(this))
        NotificationCenter.addObserver(this, NotificationType.REMOVE_UNREAD_MESSAGE_FROM_FORWARD_MESSAGE) {
            conversationAdapter?.removeUnreadMessageFromForwardMessage()
        }
        NotificationCenter.addObserver(this, NotificationType.IMAGE_BROWSER_CLOSE_ANIMATION_END) {
          sendMessageSeen()
        }
    }

    private fun initFilterableListView() {
        val items = ArrayList<Any>()
        // Null when the conversation has no group, and the task receives it as is.
        val list = conversation?.zangiGroup?.actualMembers
        // The member list is built on the executor, off the calling thread.
        MainApplication.mainExecutor.execute(InitFilterableListViewTask(this, list, items))
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initListeners() {
        if (bottomSheet != null && bottomSheet!!.messageInput != null) {
            bottomSheet!!.messageInput.setOnTouchListener { v, event ->
                if (bottomSheet != null && bottomSheet!!.getChatSmilesView() != null && bottomSheet!!.getChatSmilesView().visibility == View.VISIBLE) {
                }
                // The touch is passed on to the view's own handling; with no view it counts as
                // consumed.
                v?.onTouchEvent(event) ?: true
            }
        }
    }

    private fun initializeAnimSounds() {
        // The cancel sound plays only when chat sounds are turned on.
        if (getIsTurnChatSounds()) {
            val zangiService = Engine.getInstance()
            zangiService.soundService.initCancelVoiceMessageSound(R.raw.cancel_voice_message)
            zangiService.soundService.startCancelVoiceMessageSound()
        }
    }

    private fun inputFocusLost(number: String?, displayName: String?) {
        // A null or empty number leaves the conversation unchanged.
        if (number != null && number.isNotEmpty()) {
            Log.i(TAG, "!!!!!Input focus lost$number")
            if (number.isEmpty()) {
                return
            }
            // Posted to the main handler so the list is hidden on the UI thread.
            MainApplication.mainHandler.post {
                hideContactList()
            }
            updateConversationWithNumber(number, displayName, null)
            requestOnlineStatus()
        }
    }

    private fun invalidateDidApearTimer() {
        if (didAppearTimer != null) {
            // cancel stops future runs and purge drops cancelled tasks from the queue. Clearing
            // the field makes a second call do nothing.
            didAppearTimer!!.cancel()
            didAppearTimer!!.purge()
            didAppearTimer = null
        }
    }

    /**
     * True when the first visible item is position 0, or when it or the item after it shows its
     * own date.
     */
    private fun isDataFooterOnDateBubble(): Boolean {
        val layoutManager: LinearLayoutManager? = conversationScreen?.recyclerView?.layoutManager as LinearLayoutManager?
        if (layoutManager != null) {
            val position = layoutManager.findFirstVisibleItemPosition()
            // -1 means nothing is laid out yet.
            if (position == -1) {
                return false
            }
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

    private fun isScreenAwake(): Boolean {
        // Without a context or PowerManager the screen is treated as not awake.
        val powerManager = context?.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // isInteractive only exists from API 20; older devices use isScreenOn.
        return if (Build.VERSION.SDK_INT < 20) {

            powerManager?.isScreenOn ?: false
        } else {
            powerManager?.isInteractive ?: false
        }
    }

    private fun isSearchViewExpanded(): Boolean {
        // False until the search menu item has been created.
        return searchItem != null && searchItem!!.isActionViewExpanded
    }
}
