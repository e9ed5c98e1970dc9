package com.zalrebex.zangi.screens.sms

import android.animation.ObjectAnimator
import android.content.DialogInterface
import android.content.Intent
import android.os.AsyncTask
import android.os.Build
import android.os.SystemClock
import android.view.Menu
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.Dimens
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.bottomPanel.BottomSheet
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.zangi.core.listeners.ContactActionListener
import com.zalrebex.zangi.core.model.recent.RecentItem
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.ChatController
import com.zalrebex.zangi.core.signal.AVSession
import com.zalrebex.zangi.core.utils.ContactFactory
import com.zalrebex.zangi.core.utils.PermissionUtils
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.StringUtils
import com.zalrebex.zangi.listeners.AudioEventListener
import com.zalrebex.zangi.listeners.CallEventListener
import com.zalrebex.zangi.managers.ContactsManagerHelper
import com.zalrebex.zangi.mediabrowser.MediaBrowserFragment
import com.zalrebex.zangi.screens.BaseFragmentActivitySingle
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationTitleProvider
import com.zalrebex.zangi.screens.ConversationTitleView
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.InChatContactAndGroupStatusView
import com.zalrebex.zangi.screens.VoiceRecordPanel
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment
import com.zalrebex.zangi.screens.gifs.GifsView
import com.zalrebex.zangi.screens.widget.WidgetView
import com.zalrebex.zangi.utils.ScreenUtils
import com.google.android.material.appbar.AppBarLayout
import com.upcosystems.upco.R

class SmsConversationScreen : BaseScreenFragment(), ConversationTitleView.TitleListener, ConversationTitleProvider, ConversationScreen.ScreenListener, WidgetView.WidgetListener, AudioEventListener, CallEventListener, ExtendedBar.ExtendedBarListener, GifsView.GifListener, ContactsTabFragment.TitleController, FilterableContactsAdapter.FilterListener, MediaBrowserFragment.VisibilityListener, BottomSheet.BottomSheetListener, ContactActionListener {

    private var lastNavigationTime: Long = 0
    private var appBarLayout: AppBarLayout? = null
    private var isLoading: Boolean = false
    private var searchView: View? = null
    private var contactsFragment: ContactsTabFragment? = null
    private var lastTime: Long = 0
    private var topLineView: View? = null
    private var baseMargin: Int = 0
    private var hasContact: Boolean = false
    private var groupVisible: Boolean = false
    private var rootLayout: RelativeLayout? = null
    private var titleView: ConversationTitleView? = null
    private var optionsMenu: Menu? = null
    private var isPhoneNumberConversation: Boolean = false
    private var isPaused: Boolean = false
    private var statusView: InChatContactAndGroupStatusView? = null
    private var editingState: Boolean = false
    private var pulseAnimator: ObjectAnimator? = null
    private var bottomSheet: BottomSheet? = null
    private var selectedCount: Int = 0
    private var useLeftSendIcon: Boolean = false
    private var conversationScreen: ConversationScreen? = null
    private var isSearchPending: Boolean = false
    private var conversation: Conversation? = null
    private var chatService: ChatController? = null
    private var isVoiceEnabled: Boolean = false
    private var isStatusBarColorEnabled: Boolean = false
    private var recordState: VoiceRecordPanel.InputMode? = null
    private var extraTopMargin: Int = 0
    private var currentDateText: String? = null
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var cancelListener: DialogInterface.OnCancelListener

    interface BooleanCallback {
        fun onResult(result: Boolean)
    }

    /**
     * The ordinals of these constants are used as the options menu item ids, so reordering the
     * entries changes the ids of existing menu items.
     */
    enum class MenuItemId {
        CALL_MENU_ID,
        ADD_CONTACT_MENU_ID,
        SEARCH_MENU_ID,
        SHARED_MEDIA_MENU_ID,
        ARROW_UP_MENU_ID,
        ARROW_DOWN_MENU_ID,
        VIDEO_CALL_MENU_ID
    }

    /**
     * These ids are deliberately not in declaration order (INFO is 2, FORWARD is 3), so pass `id`
     * to the extended bar and never `ordinal`.
     */
    enum class ExtendedBarButton(val id: Int) {
        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4),
        REPLY_BUTTON(5)
    }

    private fun onMessageAction(message: ZangiMessage?) {
        if (conversation != null && message != null) {
            val chatService = this.chatService
            if (chatService != null) {
                chatService.handleMessageAction(message, null, context!!, bottomSheet?.mReplyMessage)
            }
        }
    }

    private fun setStatusBarColor(colorRes: Int) {
        // Window.statusBarColor exists only from API 21.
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

    /**
     * Removing and re-adding the view moves it to the end of the child list, so it draws above its
     * siblings. Removing a view that is not a child does nothing.
     */
    fun attachSearchView(searchView: View) {
        this.searchView = searchView
        rootLayout!!.removeView(searchView)
        searchView.visibility = View.VISIBLE
        rootLayout!!.addView(searchView)
    }

    override fun onCloseClicked() {
        closeActionMode()
    }

    override fun onRecordLocked() {
        // A locked recording cannot be dragged, and text input is disabled until the recording
        // ends.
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
        this.selectedCount = count
        // The count is stored even when the app bar is missing, but the UI is left untouched.
        if (appBarLayout == null) {
            return
        }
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
            // Owner actions appear only when exactly one message is selected and either there is
            // no group or the group members contain this user with the OWNER role.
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
            // At API 21 and below the title is hidden through Dimens.hideView rather than set to
            // GONE.
            if (Build.VERSION.SDK_INT <= 21) {
                titleView?.let { Dimens.hideView(it) }
            } else {
                titleView?.visibility = View.GONE
            }
            setStatusBarColor(R.color.status_bar_gray_color)
        } else {
            if (!hasContact && !isSearchPending) {
                val conversation = this.conversation
                if (conversation == null || !conversation.isPersonal) {
                    updateStatusView(View.VISIBLE)
                }
            }
            getExtendedBar().hide()
            titleView?.visibility = View.VISIBLE
            val view = searchView
            // The search view is shown again only if it was hidden and a search is still pending.
            if (view != null && view.visibility == View.GONE && isSearchPending) {
                searchView?.visibility = View.VISIBLE
            }
            setStatusBarColor(R.color.status_bar_color)
        }
        // The counter is refreshed in both branches, so it reads "0" after the selection is
        // cleared.
        getExtendedBar().setCount(selectedCount.toString())
    }

    private fun removeMessageProgress(message: ZangiMessage) {
        // Removing the progress entry and refreshing the message both run on the main executor.
        MainApplication.getMainExecutor().submit(Runnable {
            getChatAdapter()?.progressMap?.remove(message.msgId)
            refreshMessage(message)
        })
    }

    override fun onGroupChanged() {
        val conversation = this.conversation
        // Group members are reloaded only for group conversations.
        if (conversation != null && conversation.isGroup) {
            loadGroupMembers()
        }
    }

    fun openContactInfo(message: ZangiMessage) {
        // Ignore repeated taps within one second
        if (SystemClock.elapsedRealtime() - lastNavigationTime < 1000) {
            return
        }
        val conversationTitle: CharSequence = titleView?.conversationTitle ?: ""
        val newChatTitle = context?.resources?.getString(R.string.new_chat) ?: ""
        if (conversationTitle == newChatTitle) {
            return
        }
        // The timestamp is recorded only after the new-chat check passes. A tap on a new chat
        // therefore does not start the one-second cooldown.
        lastNavigationTime = SystemClock.elapsedRealtime()
        val conversation = this.conversation
        if (conversation != null && !conversation.isSystemMessage) {
            prepareForNavigation()
            val contact = ContactFactory.ContactFinder.findContact(message.from, message.email)
            val identifire = contact?.identifire
            val intent = Intent(MainApplication.getMainContext(), BaseFragmentActivitySingle::class.java)
            if (identifire != null) {
                intent.putExtra("com.upcosystems.upco.selectedcontactextid", identifire)
            }
            // The selected recent is cleared first so one from an earlier navigation cannot carry
            // over. It is set again below only when no contact matches.
            ContactsManagerHelper.setSelectedContactId(contact?.identifire)
            ContactsManagerHelper.setSelectedContact(contact)
            ContactsManagerHelper.setSelectedRecent(null as RecentItem?)
            if (contact == null) {
                // With no contact and no sender number there is nothing to show, so no contact
                // info screen is started.
                if (StringUtils.isNullOrEmpty(message.from)) {
                    return
                }
                var recent: RecentItem? = null
                // The first recent whose number equals the sender is used, and its email is
                // overwritten with the message's email.
                for (item in getRecentService().getRecents(false)) {
                    if (item.number == message.from) {
                        item.email = message.email
                        recent = item
                        break
                    }
                }
                // If no recent matches, a new one is built for the sender and stamped with the
                // current time.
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
        val context = context ?: MainApplication.getMainContext()
        // Server, personal and new conversations never have the add-contact item added or removed.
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
            // This check keeps the add-contact item from being added twice. Its id is the enum
            // ordinal, here 1.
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
        if (!isAdded) {
            return
        }
        val params = RelativeLayout.LayoutParams(-1, Dimens.dpToPx(3))
        // With a known contact the banner is hidden first. The branches below may still set its
        // visibility again.
        if (hasContact) {
            params.topMargin = baseMargin
            requireStatusView().visibility = View.GONE
            requireStatusView().setHasTopLine(false)
        }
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
            // A group banner needs a group conversation and groupVisible. Otherwise the email text
            // is used when displayEmail is non-empty, and the number text in all other cases.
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
        for (model in list) {
            // Every file takes the reply id of the current reply message, read before the reply
            // view is deleted.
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
        // A voice message is sent only when voice is enabled, the panel is in NONE mode (not
        // locked) and no call session is active.
        if (isVoiceEnabled && recordState == VoiceRecordPanel.InputMode.NONE && !AVSession.hasActiveSessions()) {
            val mediaRoutingService = ZangiEngine.getInstance().zangiMediaRoutingService
            // With the speaker on, releasing the record button does nothing here.
            if (!mediaRoutingService.isSpeakerOn) {
                // Without the permission checked under request code 1012, dragging is re-enabled
                // and the recording is left as it is.
                if (!PermissionUtils.checkPermission(Engine.getInstance().mainActivity, 1012, false, null)) {
                    bottomSheet?.mFantasticGroup?.setCanDrag(true)
                    return
                }
                // The send button is swapped only while the mic can still be dragged. A locked
                // recording has dragging turned off.
                if (bottomSheet != null && bottomSheet!!.mFantasticGroup?.canDrag() == true) {
                    updateSendVoiceButton(true, false)
                }
                bottomSheet!!.mFantasticGroup?.scaleDownMicLayout()
                stopMicAnimation()
                // The recording is stopped, measured and sent on a pool thread. The UI reset below
                // runs right away and does not wait for it.
                AsyncTask.THREAD_POOL_EXECUTOR.execute {
                    getMediaManager().stopRecord(null)
                    resetInputState()
                    // If the recording produced no output file, no voice message is sent.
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

    /**
     * A null or empty id returns null and changes no state.
     */
    private fun resolveConversationId(id: String?): String? {
        if (id != null && id.isNotEmpty()) {
            // The conversation is looked up only once. onConversationLoaded runs only when the
            // lookup finds one.
            if (this.conversation == null) {
                val conversation = getMessagingService().getConversation(id)
                this.conversation = conversation
                if (conversation != null) {
                    onConversationLoaded(conversation)
                }
            }
            val conversation = this.conversation
            // Group ids are returned unchanged. Any other id is formatted as a phone number for
            // the default region and switches the screen to phone-number mode.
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

    companion object
}
