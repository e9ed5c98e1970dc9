package com.zalrebex.project.screens.sms

import android.view.View
import android.widget.RelativeLayout
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.adapter.ConversationAdapter
import com.zalrebex.project.adapter.FilterableContactsAdapter
import com.zalrebex.project.bottomPanel.BottomSheet
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.model.sms.ChatMember
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.IConversationPresenter
import com.zalrebex.project.core.services.impl.IStorageService
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.dp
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
import com.zalrebex.project.screens.InChatContactAndGroupStatusView
import com.zalrebex.project.screens.contacts.ScreenTabContacts
import com.zalrebex.project.screens.gifs.GifPreviewFragment
import com.zalrebex.project.screens.widget.ToolbarSearchView

class ConversationView : BaseScreen(), ConversationTitleView.ConversationToolBarDelegate, IConversationView,
    ConversationScreen.ConversationScreenDelegate, ToolbarSearchView.ToolbarSearchViewDelegate,
    VoiceRecordFragment.VoiceRecordListener, ChatStateListener, MessageClickHandler,
    ExtendedBar.ExtendedBarDelegate, GifPreviewFragment.GifPreviewFragmentDelegate, ScreenTabContacts.ScreenTabContactsDelegate,
    FilterableContactsAdapter.FilterableContactsAdapterDelegate, ImageBrowser.BrowserCloseListener, BottomSheet.BottomSheetDelegate, LastActivityModel, ZKeyboardHeightObserver {
    private var conversation: Conversation? = null
    private var presenter: IConversationPresenter? = null
    private var contactsListFragment: ScreenTabContacts? = null
    private var contactIsExist: Boolean = false

    private var appBarHeight = 0

    private var addContactHeight = 0

    private var appBarDivider: View? = null

    private var conversationScreen: ConversationScreen? = null

    private var bottomSheet: BottomSheet? = null
    private var conversationAdapter: ConversationAdapter? = null

    private var isSearchItemLoaded = false

    private var _phoneOrEmailStatus: InChatContactAndGroupStatusView? = null

    private var groupCallIsExist: Boolean = false
    private var isOptimizedConversation: Boolean = false

    private fun getMessages(): List<ZangiMessage> {
        // With no presenter the unread count is 0, so the default limit of 50 is used.
        var unreadMessagesCount = if (presenter != null) {
            presenter!!.getUnreadMessagesCount(conversation?.conversationJid)
        } else {
            0
        }
        conversationAdapter?.setUnreadMessagesCount(unreadMessagesCount)
        // Load at least 50 messages, or every unread message plus a few before them
        var limit = 50
        // Past 50 unread, three extra older messages are loaded for context: 60 unread gives a
        // limit of 63. Exactly 50 unread gives 50 with no extra, and fewer than 50 keeps the limit
        // at 50.
        if (unreadMessagesCount > 50) {
            unreadMessagesCount += 3
        }
        if (unreadMessagesCount >= 50) {
            limit = unreadMessagesCount
        }
        if (!isSearchItemLoaded) {
            isSearchItemLoaded = true
        }
        val storageService: IStorageService = BaseScreen.getStorageService()
        // Offset 0, so the newest messages are loaded first.
        return storageService.getMessages(conversation?.conversationJid, limit, 0)
    }

    private fun getPhoneOrEmailStatus(): InChatContactAndGroupStatusView {
        // The status view is created on first use and then reused.
        if (_phoneOrEmailStatus == null) {
            createPhoneOrEmailStatusView()
        }
        return _phoneOrEmailStatus!!
    }

    private fun hideContactList() {
        // Nothing to do if the contact list was never shown.
        if (contactsListFragment == null) {
            return
        }
        // The fragment is looked up again by its tag, so the instance removed is the one the
        // fragment manager actually holds.
        contactsListFragment = fragmentManager?.findFragmentByTag(BaseScreen.SCREEN_TYPE.TAB_CONTACTS.toString()) as ScreenTabContacts?
        if (contactsListFragment != null) {
            activity?.supportFragmentManager
                ?.beginTransaction()
                ?.remove(contactsListFragment!!)
                ?.commit()
        }
        // The listener is cleared before the reference is dropped, so the removed fragment no
        // longer calls back into this screen.
        contactsListFragment?.setListener(null)
        contactsListFragment = null
        if (!isOptimizedConversation) {
            // The profile is refreshed from the server with an empty callback. Results are not
            // handled here.
            ZangiProfileServiceImpl.GetUserProfileFromServerAsync(conversation?.e164number) { }
                .executeOnExecutor(MainApplication.getMainExecutor())
        }
    }

    private fun hideKeyBoardInVideoScreen() {
        hideKeyPad(bottomSheet?.messageInput)
    }

    fun hideNotStoredInfo() {
        conversationScreen?.hideNotStoredInfo()
    }

    private fun hideOpened(isHideKeyboard: Boolean): Boolean {
        var isOpened = true
        if (bottomSheet?.keyboardIsOpen == true) {
            bottomSheet?.keyboardIsOpen = false
        }
        return isOpened
    }

    private fun hideRecordViews() {
        hideRecorderVisualizerView()
        setRecordState(ChatSensor.RECORD_STATE.NONE)
        bottomSheet?.showMenuBottomView()
        hideLockView(true)
    }

    private fun hideSearchBottomView(){
        if (!contactIsExist || groupCallIsExist){
            hideTvNumberOrEmailTopLine(View.VISIBLE)
        }
        // When the current user is not among the group's actual members, the input is hidden and
        // the kick layout shown instead. A null group or member list skips this, because the check
        // needs `false`, not null.
        if (conversation?.zangiGroup?.actualMembers?.contains(ChatMember(username, MemberRole.MEMBER)) == false){
            bottomSheet?.visibility = View.INVISIBLE
            conversationScreen?.isVisibleKickBottomLayout(true)
        }
        bottomSheet?._bottomSearchView?.searchResultInfo?.text = ""
        bottomSheet?.hideBottomSearchView()
    }

    private fun hideTvNumberOrEmailTopLine(visible: Int, isEmail: Boolean = false) {
        // `getString` and the layout changes below need the fragment attached.
        if (!isAdded) {
            return
        }
        // The divider spans the full width and is 3 dp high. Only its top margin changes between
        // cases.
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 3.dp)
        if (contactIsExist) {
            params.topMargin = appBarHeight
            getPhoneOrEmailStatus().visibility = View.GONE
            getPhoneOrEmailStatus().hasTopLine = false
        }
        // If the banner was never created and the contact exists, the divider is only
        // repositioned, so the banner view is not created just to stay hidden.
        if (_phoneOrEmailStatus == null && contactIsExist && !groupCallIsExist) {
            params.topMargin = appBarHeight
        } else if (visible == View.GONE) {
            params.topMargin = appBarHeight
            getPhoneOrEmailStatus().visibility = visible
            getPhoneOrEmailStatus().hasTopLine = false
        } else {
            // While the banner shows, the divider sits below both the app bar and the banner.
            params.topMargin = appBarHeight + addContactHeight
            getPhoneOrEmailStatus().visibility = visible
            getPhoneOrEmailStatus().hasTopLine = isEmail
            if (conversation?.isGroup == true && groupCallIsExist){
                // The status is written only when it differs, so an unchanged group status is not
                // set again.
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
}
