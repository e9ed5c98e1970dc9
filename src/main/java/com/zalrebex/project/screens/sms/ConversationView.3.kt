package com.zalrebex.project.screens.sms

import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.adapter.FilterableContactsAdapter
import com.zalrebex.project.bottomPanel.BottomSheet
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.getDp
import com.zalrebex.project.interfaces.ChatStateListener
import com.zalrebex.project.interfaces.MessageClickHandler
import com.zalrebex.project.keypadUtils.ZKeyboardHeightObserver
import com.zalrebex.project.mediabrowser.ImageBrowser
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationScreen
import com.zalrebex.project.screens.ConversationTitleView
import com.zalrebex.project.screens.ExtendedBar
import com.zalrebex.project.screens.IConversationView
import com.zalrebex.project.screens.InChatContactAndGroupStatusView
import com.zalrebex.project.screens.contacts.ScreenTabContacts
import com.zalrebex.project.screens.gifs.GifPreviewFragment
import com.zalrebex.project.screens.widget.ToolbarSearchView
import com.zalrebex.project.utils.UIUtils
import java.lang.ref.WeakReference

class ConversationView : BaseScreen(), ConversationTitleView.ConversationToolBarDelegate,
    IConversationView, ConversationScreen.ConversationScreenDelegate, ToolbarSearchView.ToolbarSearchViewDelegate,
    VoiceRecordFragment.VoiceRecordListener, ChatStateListener, MessageClickHandler, ExtendedBar.ExtendedBarDelegate,
    GifPreviewFragment.GifPreviewFragmentDelegate, ScreenTabContacts.ScreenTabContactsDelegate,
    FilterableContactsAdapter.FilterableContactsAdapterDelegate, ImageBrowser.BrowserCloseListener,
    BottomSheet.BottomSheetDelegate, LastActivityModel, ZKeyboardHeightObserver {

    private var conversationTitleView: ConversationTitleView? = null
    private var appBarDivider: View? = null
    private var addContactHeight = 0
    private var appBarHeight = 0
    private var toolBarRLayout: RelativeLayout? = null
    private var conversation: Conversation? = null
    private var conversationScreen: ConversationScreen? = null
    private var contactIsExist = false
    var groupCallIsExist = false
    private var _phoneOrEmailStatus: InChatContactAndGroupStatusView? = null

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
        // The title view holds this screen only through a weak reference.
        conversationTitleView?.setDelegate(WeakReference(this))

        val appCompatActivity = activity as AppCompatActivity
        // The toolbar has to be installed as the action bar before supportActionBar returns it;
        // before that the call returns null.
        appCompatActivity.setSupportActionBar(conversationTitleView)
        val ab = appCompatActivity.supportActionBar
        ab?.setDisplayHomeAsUpEnabled(true)
        (appCompatActivity.supportActionBar)?.setDisplayShowTitleEnabled(true)
        setHasOptionsMenu(true)

        // For a group, the subtitle is the members string, or an empty string if it comes back
        // null.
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
        // The chat counts as a known contact if the JID or email matches a stored contact, or the
        // chat is a group, or it is personal.
        contactIsExist = ContactList.getContactByFullNumberOrEmail(
            conversation?.conversationJid,
            conversation?.displayEmail
        ) != null || conversation != null && conversation!!.isGroup || conversation!!.isPersonal
        if (conversation != null && conversation!!.isGroup) {
            val callInGroup = ZangiEngine.getInstance().getStorageService().getRecentByGroupFieldId(conversation!!.groupId!!)
            // A group call counts as still running when its start and end times are equal (e.g.
            // 5000 and 5000 give 0) and it is not the call in the current AV session.
            groupCallIsExist = if (callInGroup != null && callInGroup.startTime - callInGroup.endTime == 0L && AVSession.getCurrentAvSession()?.id != callInGroup.callId) {
                true
            } else {
                false
            }
        }
       // The divider sits just under the toolbar, or lower by addContactHeight to leave room for
       // the status row. For example, a 56px toolbar and a 40px row put it at 96px.
       if (contactIsExist && !groupCallIsExist) { divederParams.topMargin = appBarHeight }
        else {
            divederParams.topMargin = appBarHeight + addContactHeight }

        appBarDivider?.setBackgroundResource(R.drawable.conversation_app_bar_shadow)
        appBarDivider?.setLayoutParams(divederParams)
        toolBarRLayout!!.addView(conversationTitleView!!)

        conversationScreen?.addView(appBarDivider!!)
        // The content is laid out below the divider, so it depends on the divider's id set above.
        val params = conversationScreen!!.contentLayout!!.layoutParams as RelativeLayout.LayoutParams
        params.addRule(RelativeLayout.BELOW, R.id.conversation_appbar_divider)
    }

    private fun createPhoneOrEmailStatusView() {
        val chatStatusView = if (conversation != null && conversation!!.isGroup) InChatContactAndGroupStatusView.ChatStatus.GROUP else InChatContactAndGroupStatusView.ChatStatus.SINGLE
        // If the fragment is not attached, this falls back to the application context.
        _phoneOrEmailStatus = if (context != null) {
            InChatContactAndGroupStatusView(context!!, chatStatusView)
        } else {
            InChatContactAndGroupStatusView(MainApplication.getMainContext(), chatStatusView)
        }

        if (chatStatusView == InChatContactAndGroupStatusView.ChatStatus.SINGLE) {
            // A non-empty contact email selects the email wording; anything else selects the
            // number wording.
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
        // The row sits directly under the toolbar. appBarHeight stays 0 until
        // createConversationToolBar runs, so that must run first.
        paramsToolbar.topMargin = appBarHeight
        _phoneOrEmailStatus?.setLayoutParams(paramsToolbar)

        if (toolBarRLayout != null) {
            toolBarRLayout!!.addView(_phoneOrEmailStatus!!)
        }
        _phoneOrEmailStatus?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // For a known contact, a tap opens chat info, but only once messages have finished
                // loading.
                if (contactIsExist) {
                    if (!conversationScreen!!.isLoadingMessages) {
                        showChatInfo()
                    }
                } else {
                    // The close button hides the row and sets the contact flag both here and on
                    // the screen, so the two stay in step.
                    if (v.id == R.id.tv_close) {
                        _phoneOrEmailStatus!!.visibility = View.GONE
                        contactIsExist = true
                        conversationScreen!!.contactIsExist = true
                        removeAddContactStatus()

                    } else {
                        createAndShowAddContactPopup(MainApplication.mainActivity!!, _phoneOrEmailStatus!!, conversation!!, null, null)
                    }
                }
            }
        })
    }

}
