package com.zalrebex.zangi.screens.sms

import android.os.SystemClock
import android.util.Pair
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.Dimens
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.bottomPanel.BottomSheet
import com.zalrebex.zangi.core.listeners.ContactActionListener
import com.zalrebex.zangi.core.managers.ConferenceManager
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.signal.AVSession
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.ContactFactory
import com.zalrebex.zangi.core.utils.PermissionUtils
import com.zalrebex.zangi.listeners.ChatEventListener
import com.zalrebex.zangi.listeners.SearchDelegate
import com.zalrebex.zangi.mediabrowser.MediaBrowserFragment
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationTitleProvider
import com.zalrebex.zangi.screens.ConversationTitleView
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.InChatContactAndGroupStatusView
import com.zalrebex.zangi.screens.contacts.ContactsFragment
import com.zalrebex.zangi.screens.gifs.GifsPanel
import com.zalrebex.zangi.screens.contacts.ContactsTabFragment
import com.zalrebex.zangi.utils.ToolbarUtils
import com.upcosystems.upco.R
import java.lang.ref.WeakReference

class SmsConversationScreen : BaseScreenFragment(), ConversationTitleView.Delegate, ConversationTitleProvider,
    ConversationScreen.Delegate, ContactsTabFragment.TitleController, SearchDelegate, ChatEventListener,
    ExtendedBar.Listener, GifsPanel.GifsListener, ContactsFragment.TitleListener,
    FilterableContactsAdapter.Listener, MediaBrowserFragment.Listener, BottomSheet.Listener,
    ContactActionListener {
    private var isLoading: Boolean = false
    private var rootLayout: RelativeLayout? = null
    private var contentView: View? = null
    private var conversationScreen: ConversationScreen? = null
    private var titleView: ConversationTitleView? = null
    private var bottomSheet: BottomSheet? = null
    private var baseMargin: Int = 0
    private var statusView: InChatContactAndGroupStatusView? = null

    private var isReady: Boolean = false
    private var optionsMenu: Menu? = null
    private var menuItem: MenuItem? = null
    var conversation: Conversation? = null
    private var hasContact: Boolean = false
    private var groupVisible: Boolean = false
    private var hasRecordPermission: Boolean = false
    private var hasGroup: Boolean = false
    private var isEditable: Boolean = false
    private var extraTopMargin: Int = 0

    interface VisibilityListener {
        fun onStateChanged(isShow: Boolean)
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
     * The numbers do not follow declaration order (INFO_BUTTON is 2, FORWARD_BUTTON is 3), so code
     * that needs the number must use getValue() rather than ordinal.
     */
    enum class MessageAction private constructor(private val value: Int) {
        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4),
        REPLY_BUTTON(5);

        fun getValue(): Int {
            return value
        }
    }

    companion object

    private fun addConversationScreen() {
        synchronized(this) {
            conversationScreen = ConversationScreen(context!!, isReady, false)
            conversationScreen!!.setBottomSheet(bottomSheet)
            conversationScreen?.isClickable = true
            conversationScreen?.setDelegate(this)
            // The bottom sheet is optional. When present, it lives inside contentLayout and is
            // linked back to the screen below.
            if (bottomSheet != null) {
                conversationScreen!!.contentLayout?.addView(bottomSheet)
            }
            val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            conversationScreen!!.setLayoutParams(params)
            bottomSheet?.setConversationScreen(conversationScreen)
        }
    }

    private fun setupTitleView() {
        titleView = ConversationTitleView(context, false)
        // baseMargin is the toolbar height. The title view, the status strip and the divider are
        // all placed from it.
        baseMargin = ToolbarUtils.getToolbarHeight(context)
        val titleViewParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, baseMargin)
        titleView!!.layoutParams = titleViewParams
        titleView!!.setPopupTheme(R.style.AppTheme_PopupOverlay)
        titleView!!.setSubtitleTextAppearance(context, R.style.ToolbarSubtitleAppearance)
        titleView!!.setTitleTextAppearance(context, R.style.ToolbarTitleAppearance)
        titleView?.setDelegate(WeakReference(this@SmsConversationScreen))
        val activity = activity as AppCompatActivity
        activity.setSupportActionBar(titleView)
        activity.supportActionBar?.e(true)
        activity.supportActionBar?.d(true)
        setHasOptionsMenu(true)

        // A group title falls back to an empty members string when the conversation returns null.
        if (conversation?.isGroup == true && titleView != null) titleView!!.setOnlineStatus(
            ConversationTitleView.OnlineStatus.GROUP,
            conversation?.getConversationMembersString(
                getString(R.string.members_lowercase_text),
                getString(R.string.group_delete_title)
            ) ?: ""
        )
        else if (conversation?.isSystemMessage == true) titleView?.setOnlineStatus(
            ConversationTitleView.OnlineStatus.SYSTEM_MESSAGE,
            -1
        )
        else titleView?.setOnlineStatus(
            ConversationTitleView.OnlineStatus.TAB_FOR_INFO,
            -1
        )

        contentView = View(context)
        // This id is the anchor for the BELOW rule applied to contentLayout further down.
        contentView!!.id = R.id.conversation_appbar_divider
        val dp = Dimens.dpToPx(3)
        val dividerViewParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp)

        val inContact = ContactFactory.Holder.INSTANCE.findContactByJidOrMail(conversation?.conversationJid, conversation?.displayEmail) != null
        // Known contacts and groups are always editable. Otherwise isPersonal decides, and
        // conversation must be non-null on that branch.
        isEditable = if (inContact) true else if (conversation?.isGroup == true) true else conversation!!.isPersonal
        if (conversation?.isGroup == true) {
            val w = ZangiEngine.getInstance().messageStorage
            val c = w.getRecentById(conversation!!.groupId!!)
            // hasGroup is true only when the recent entry exists, all of its messages are read and
            // its callId differs from the current session's. For example, total 5 and read 5 gives
            // 0 and qualifies, while total 5 and read 3 does not.
            hasGroup = c != null && c.total - c.read == 0L && AVSession.getCurrentSession()?.callId != c.callId
        }
        // The divider sits directly under the toolbar, or extraTopMargin lower to leave room for
        // the status strip. For example, a 56 px toolbar with a 40 px strip puts the divider at
        // 96.
        if (isEditable && !hasGroup) dividerViewParams.topMargin = baseMargin
        else dividerViewParams.topMargin = baseMargin + extraTopMargin

        contentView!!.setBackgroundResource(R.drawable.conversation_app_bar_shadow)
        contentView!!.layoutParams = dividerViewParams
        rootLayout!!.addView(titleView!!)

        if (conversationScreen != null) conversationScreen!!.addView(contentView!!)

        // This needs conversationScreen and its contentLayout to exist, so addConversationScreen
        // must run before this method.
        val contextView = conversationScreen!!.contentLayout!!.layoutParams as RelativeLayout.LayoutParams
        contextView.addRule(RelativeLayout.BELOW, R.id.conversation_appbar_divider)
    }


    private fun setupStatusView() {
        val viewType = if (conversation?.isGroup == true) InChatContactAndGroupStatusView.ViewType.GROUP
        else InChatContactAndGroupStatusView.ViewType.SINGLE
        // This falls back to the application context when the fragment has no context.
        statusView = if (context != null) InChatContactAndGroupStatusView(context!!, viewType)
        else InChatContactAndGroupStatusView(MainApplication.getMainContext(), viewType)

        if (viewType == InChatContactAndGroupStatusView.ViewType.SINGLE) {
            if (conversation?.contactNumber?.email != null && conversation?.contactNumber?.email!!.isNotEmpty()) {
                statusView?.setPhoneOrEmailText(MainApplication.getMainContext().getString(R.string.this_email_is_not_in_your_contacts))
            } else statusView?.setPhoneOrEmailText(MainApplication.getMainContext().getString(R.string.this_number_is_not_in_your_contacts))
        }

        // The strip is extraTopMargin tall and starts at baseMargin, filling exactly the gap the
        // divider leaves when it is pushed down.
        val lp = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, extraTopMargin)
        lp.topMargin = baseMargin

        statusView?.layoutParams = lp
        if (rootLayout != null) rootLayout!!.addView(statusView!!)

        statusView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Ignore repeated taps within one second
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) return
                // The time is stored before any work, so a second tap within 1000 ms is dropped
                // even while a permission prompt is open.
                lastClickTime = SystemClock.elapsedRealtime()
                if (isRecentListChanged) {
                    if (conversation != null) {
                        val w = ZangiEngine.getInstance().messageStorage
                        val c = w.getRecentById(conversation!!.groupId!!)
                        // joinCall runs either at once, when checkPermission returns true, or
                        // later from onConfirm once the user grants the permission.
                        if (c != null && PermissionUtils.checkPermission(context, 1001, true, object : PermissionUtils.ConfirmListener {
                                override fun onConfirm(`object`: ArrayList<Pair<String, Boolean>>, flag: Boolean) {
                                    if (flag) ConferenceManager.INSTANCE.joinCall(conversation!!.zangiGroup!!.filedUid, c.callId)
                                }
                            })
                        ) ConferenceManager.INSTANCE.joinCall(conversation!!.zangiGroup!!.filedUid, c.callId)
                    }
                } else {
                    // When mediaAutoSave is off, no permission is checked and the add-contact
                    // screen opens directly.
                    val isAllowed = if (AppConstants.mediaAutoSave) {
                        PermissionUtils.checkPermission(activity, 1010, true, object : PermissionUtils.ConfirmListener {
                            override fun onConfirm(`object`: ArrayList<Pair<String, Boolean>>, flag: Boolean) {
                                if (flag) AbstractZangiActivity.startAddContactActivity(activity, conversation?.displayNumber,
                                    conversation?.displayEmail, "")
                            }
                        })
                    } else true
                    if (isAllowed) AbstractZangiActivity.startAddContactActivity(activity, conversation?.e164number,
                        conversation?.displayEmail, "")
                }
            }
        })
    }
}
