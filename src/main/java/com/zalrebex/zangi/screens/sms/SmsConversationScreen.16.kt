package com.zalrebex.zangi.screens.sms

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Pair
import android.view.Menu
import android.view.View
import android.widget.RelativeLayout
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.zangi.Dimens
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.bottomPanel.BottomSheet
import com.zalrebex.zangi.core.events.LoginEventStateEnum
import com.zalrebex.zangi.core.events.RegistrationEventArgs
import com.zalrebex.zangi.core.presence.ContactActionListener
import com.zalrebex.zangi.core.presence.ContactEvent
import com.zalrebex.zangi.core.presence.UserActivityState
import com.zalrebex.zangi.core.managers.ConferenceManager
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.TypingObject
import com.zalrebex.zangi.core.model.sms.ZangiGroup
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.enums.MessageFilterType
import com.zalrebex.zangi.core.giphy.ZangiMessageContainer
import com.zalrebex.zangi.core.services.impl.ChatController
import com.zalrebex.zangi.core.services.impl.MessagingService
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.EventBus
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.PermissionUtils
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.listeners.CallScreenListener
import com.zalrebex.zangi.listeners.MediaEventListener
import com.zalrebex.zangi.mediabrowser.MediaBrowserFragment
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationTitleProvider
import com.zalrebex.zangi.screens.ConversationTitleView
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment
import com.zalrebex.zangi.screens.gifs.GifPickerFragment
import com.zalrebex.zangi.screens.widget.SearchWidget
import com.zalrebex.zangi.utils.DateTimeUtils
import com.google.android.material.appbar.AppBarLayout
import com.upcosystems.upco.R
import java.util.Date
import java.util.GregorianCalendar

class SmsConversationScreen: BaseScreenFragment(), ConversationTitleView.Listener, ConversationTitleProvider, ConversationScreen.Listener, SearchWidget.Listener, CallScreenListener, MediaEventListener, ExtendedBar.Listener, GifPickerFragment.Listener, ContactsTabFragment.TitleController, FilterableContactsAdapter.Listener, MediaBrowserFragment.Listener, BottomSheet.Listener, ContactActionListener {

    interface VisibilityListener {
        fun onStateChanged(visible: Boolean)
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
     * The values are not in declaration order (INFO is 2, FORWARD is 3), so code must use value,
     * not ordinal.
     */
    enum class MessageAction(val value: Int) {
        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4),
        REPLY_BUTTON(5)
    }
    private var hasRecordPermission: Boolean = false
    private var titleView: ConversationTitleView? = null
    private var conversationScreen: ConversationScreen? = null
    private var messageType: MessageFilterType = MessageFilterType.MESSAGE
    private lateinit var cancelListener: DialogInterface.OnCancelListener
    private var appBarLayout: AppBarLayout? = null
    private var conversation: Conversation? = null
    private var contactsAdapter: FilterableContactsAdapter? = null
    private var conversationId: Long = 0L

    private var isCompactTitle: Boolean = false

    private var chatService: ChatController? = null
    private var rootLayout: RelativeLayout? = null

    private lateinit var logTag: String

    companion object

    /**
     * Holds the group only until onDestroy. After that, a late onSuccess finds null and starts no
     * call.
     */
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

    private var animationState: Int = 0

    fun setConversationId(conversationId: Long) {
        this.conversationId = conversationId
    }

    private fun openConversation(identifier: String?, email: String?, contact: Contact?): Boolean {
        if (identifier == null) {
            return false
        }
        // If loadConversation yields no number, nothing is opened and false is returned. The
        // lookup tries the raw identifier first, then the loaded number.
        val number = loadConversation(identifier) ?: return false
        var conv:Conversation? = chatService?.findConversation(identifier)
        if (conv == null) {
            conv = chatService?.findConversation(number)
        }
        // An existing conversation also takes a non-empty email. The new-conversation branch below
        // sets it separately.
        if (conv != null && !TextUtils.isEmpty(email)) {
            conv.setDisplayEmail(email)
        }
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
            // A new conversation gets the current time and is refreshed in storage before it is
            // shown.
            conv.setLastUpdateDate(System.currentTimeMillis())
            val engine = ZangiEngine.getInstance()
            engine.messageStorage.refreshConversation(conv)
        }
        showConversation(conv, false)

        return true
    }

    private fun startGroupCall(group: ZangiGroup) {
            val context = context
            // When requestPermission returns true, the call starts here. Otherwise the
            // ConferenceStartListener passed in starts it from onSuccess.
            if (PermissionUtils.requestPermission(context, 1001, true, ConferenceStartListener(group))) {
                ConferenceManager.startCall(group, true)
                val engine = Engine.getInstance()
                val screenService = engine.screenService
                val editor = screenService.getEditor()
                editor.putInt(AppConstants.callScreenAction, 4)
            }
    }

    private fun addSubLayout(layout: AppBarLayout) {
        rootLayout = RelativeLayout(context)
        val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        // rootLayout was assigned just above, so the non-null assertion holds. The title view is
        // set up before the layout is attached.
        rootLayout!!.layoutParams = params
        setupTitleView()
        layout.addView(rootLayout!!)
    }

    override fun onActivitiesUpdated(activities: ArrayList<ContactEvent>) {
        val conv = conversation
        // && binds tighter than ||, so this returns for a personal conversation or for a fragment
        // with no activity. A null conversation with an attached activity goes on.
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
            // The event jid carries a server suffix. It is stripped before being compared with the
            // conversation's E.164 number.
            if (conversation?.e164number == PhoneUtils.removeServerSuffix(contactEvent.jid)) {
                // Posting to the conversation view runs the update on the UI thread, after the
                // view is attached.
                conversationScreen?.post {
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
        // An unavailable contact shows the tap-for-info status. The -1 argument is passed wherever
        // no extra value applies.
        if (event.state === UserActivityState.unavalabile) {
            titleView?.setOnlineStatus(ConversationTitleView.Status.TAB_FOR_INFO, -1)
            return
        }
        if (event.lastSeen == 0L) {
            titleView?.setOnlineStatus(ConversationTitleView.Status.ONLINE, -1)
        }
        else {
            val calendar = GregorianCalendar()
            // lastSeen is a count of seconds before now, so it is scaled to milliseconds and
            // subtracted from the current time. For example, lastSeen = 90 gives a time 90,000 ms
            // in the past. A value of 0 is handled above as online.
            calendar.time = Date(System.currentTimeMillis() - event.lastSeen * 1000)
            val lastActivityDate = DateTimeUtils.formatDateTime(MainApplication.getAppContext(), calendar)
            titleView?.setOnlineStatus(ConversationTitleView.Status.LAST_VISIT, lastActivityDate)
        }
    }

    private fun updateTypingStatus(state: Int, typing: TypingObject) {
        // Only state 1 shows typing. Any other value, including the -1 sent on an incoming
        // message, restores the previous status.
        when (state) {
            1 -> titleView?.setOnlineStatus(ConversationTitleView.Status.TYPING, -1, typing)
           else -> titleView?.setOnlineStatus(ConversationTitleView.Status.PREV, -1, typing)
        }
    }

    override fun onIncomingMessage(message: ZangiMessage) {
        MainApplication.getMainHandler().post {
            // The posted block can run after the fragment has been removed, so it stops when the
            // fragment is no longer added.
            if (!this.isAdded) {
                return@post
            }
            val from = message.from ?: ""
            val conversation = getConversation()
            val typing = TypingObject(from, from, conversation?.conversationJid, conversation != null && conversation.isGroup)
            updateTypingStatus(-1, typing)
            // A message reaches the adapter only when its chat matches the open conversation's
            // jid. Otherwise, during a video call with chat buttons shown, a broadcast with
            // show=false is sent for that chat.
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
            // Callbacks may arrive off the main thread, so adapter and view updates are posted to
            // the main looper.
            Handler(Looper.getMainLooper()).post{updateMessage(zangiMessage)}
        }
    }

    override fun onConversationAction(conversation: Conversation, action: String) {
        Handler(Looper.getMainLooper()).post {
            if (getConversation() != null) {
                val conv = getConversation()
                if (conv != null) {
                    // Conversations are matched by conversationFildId. Only kick, leave and join
                    // actions refresh the group.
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
            when (event) {
                // Every in-progress or failed state marks the title as disconnected. Only
                // REGISTRATION_OK reconnects it.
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
                        // Posting from inside a main-thread block queues the cleanup behind the
                        // refresh and the presence send.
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
        val adapter = messageAdapter
        if (adapter != null) {
            val id = message.getId()
            val list = loadMessages()
            // -1 is passed when loadMessages returns null.
            adapter.onMessageCountChanged(id, list?.size ?: -1)
        }
        val selectionAdapter = messageAdapter
        selectionAdapter?.setMessageSelected(message, selected)
    }

    override fun onMessageAction(jid: String?, msgId1: String, msgId2: String) {
        if (jid == null || conversation == null) {
            return
        }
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
        // Status updates for any other conversation are ignored.
        if (conversation?.conversationJid == jid) {
            Handler(Looper.getMainLooper()).post {
                val updatedMessage: ZangiMessage?
                val engine = Engine.getInstance()
                // A child image with a positive parent id that is not a GIF triggers a child
                // update event, and its parent row is reloaded. Everything else, including a null
                // message, is reloaded by msgId.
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

    private var pendingContact: Pair<String, String>? = null
    private var searchWidget: SearchWidget? = null
    private var searchController: SearchController? = null
    private var messageAdapter: ConversationAdapter? = null
    private var bottomSheet: BottomSheet? = null
    private var optionsMenu: Menu? = null
    private var isLoading: Boolean = false

    override fun onContactSelected(contact: Any) {
        if (searchController != null) {
            // The safe cast stores null for anything that is not a Pair. Selections are kept only
            // while a search controller exists.
            pendingContact = contact as? Pair<String, String>
        }
    }

    override fun onQueryTextChanged(query: String, previousLength: Int) {
        Logger.debug("CHAT_SEARCH ", "onQueryTextChanged ", query + ", searchBy " + messageType)
        val emptyQuery = query.isEmpty()
        // When the query is empty, cleared is true whenever previousLength is not negative, since
        // query.length is 0. Deleting "ab" down to "" gives previousLength 2, so cleared is true.
        val cleared = emptyQuery && previousLength >= query.length
        when {
            // Only a non-empty query or a clear does any work. An empty query with a negative
            // previousLength falls through to the empty branch.
            !emptyQuery || cleared -> {
                when {
                    // Clearing always returns the filter to MESSAGE, so the reset below and the
                    // next search start from message search.
                    emptyQuery || cleared -> {
                        messageType = MessageFilterType.MESSAGE
                    }
                }
                when (messageType) {
                    MessageFilterType.MESSAGE -> {
                        searchController?.let { controller ->
                            bottomSheet?.showBottomSearchView()
                            // A clear sends an empty string, so the controller drops the previous
                            // results instead of searching again.
                            controller.applySearch(if (cleared) "" else query, true, messageType)
                        }
                    }

                    MessageFilterType.CONTACTS -> {
                        conversationScreen?.getContactFilterListView()?.visibility = View.VISIBLE
                        contactsAdapter?.filter?.filter(query)
                    }
                    else -> {}
                }
                // The reset runs after the filter has been applied. It hides the search icon,
                // clears the last-match id with -1 and disables the arrow buttons.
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
        val gifPicker = GifPickerFragment()
        gifPicker.setListener(this)
        appBarLayout?.let { Dimens.resetLayout(it) }
        // The pending reply is saved before the picker covers the screen, so it can be restored
        // afterwards.
        ChatScreenManager.setReplyMessage(bottomSheet?.getMReplyMessage())
        val bundle = Bundle()
        bundle.putSerializable("giphyResult", container)
        gifPicker.arguments = bundle
        gifPicker.setGiphyResult(container)
        val supportFragmentManager = activity?.supportFragmentManager
        supportFragmentManager?.apply {
            val transaction = beginTransaction()
            transaction.add(R.id.main_layout, gifPicker)
            // The picker is added to the back stack, so Back removes it and returns to the
            // conversation.
            transaction.addToBackStack("")
            transaction.commit()
        }
    }
}
