package com.zalrebex.zangi.screens.sms

import android.content.Intent
import android.content.pm.ActivityInfo
import android.util.Pair
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.bottomPanel.BottomSheet
import com.zalrebex.zangi.core.cache.SessionCache
import com.zalrebex.zangi.core.events.ContactActionListener
import com.zalrebex.zangi.core.events.ContactActionManager
import com.zalrebex.zangi.core.giphy.ZangiMessageContainer
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.signal.AVSession
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.ContactFactory
import com.zalrebex.zangi.core.utils.PermissionUtils
import com.zalrebex.zangi.interfaces.ChatActionsListener
import com.zalrebex.zangi.interfaces.ChatEventsListener
import com.zalrebex.zangi.mediabrowser.MediaBrowserView
import com.zalrebex.zangi.recorder.model.PlaybackModel
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.screens.ConversationPresenter
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationTitleProvider
import com.zalrebex.zangi.screens.ConversationTitleView
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.contacts.ContactsView
import com.zalrebex.zangi.screens.gifs.GifPanel
import com.zalrebex.zangi.screens.groupcall.ChooseParticipantForGroupCall
import com.zalrebex.zangi.screens.shared.media.SharedMediaActivity
import com.zalrebex.zangi.screens.sms.gallery.GalleryHelper
import com.zalrebex.zangi.screens.widget.ConversationSearchView
import com.zalrebex.zangi.ui.custom.CustomViewHelper
import com.zalrebex.zangi.utils.ViewCache
import com.upcosystems.upco.R
import java.util.ArrayList

/**
 * This class is responsible for viewing chat screen.
 */

class SmsConversationScreen : BaseScreenFragment(), ConversationTitleView.TitleViewListener, ConversationTitleProvider,
        ConversationScreen.ScreenListener, ConversationSearchView.SearchListener, ChatEventsListener, ChatActionsListener, ExtendedBar.BarListener, GifPanel.GifListener,
        ContactsView.ContactListener, FilterableContactsAdapter.ContactSelectListener, MediaBrowserView.MediaListener, BottomSheet.BottomSheetListener, ContactActionListener {

    var conversation: Conversation? = null
    private var actionListener: ConversationPresenter.ActionType? = null
    private var conversationPresenter: ConversationPresenter? = null

    private var optionsMenu: Menu? = null
    private var backMenuItem: MenuItem? = null
    private var searchMenuItem: MenuItem? = null
    private var sharedMediaMenuItem: MenuItem? = null
    private var extraMenuItem: MenuItem? = null

    private var isCallActive = false
    private var isLoading = false

    private var isEditable = false
    private var hasContact: Boolean = false
    private var selectedIndex = 0
    private var selectedMessages: MutableList<ZangiMessage>? = null

    private var titleView: ConversationTitleView? = null
    private var bottomSheet: BottomSheet? = null
    private var conversationScreen: ConversationScreen? = null

    private var searchController: ConversationSearchController? = null
    private var searchWidget: ConversationSearchView? = null
    private var isSearchPending = false

    private var emptyView: View? = null
    private var editingState: Boolean = false



    override fun onDestroyView() {
        super.onDestroyView()
        // These caches, helpers and the session cache are shared and are cleared whenever this
        // view is destroyed.
        ViewCache.getCache().clear()
        this.registerBus()
        GalleryHelper.getInstance().clear()
        releaseResources()
        SessionCache.clear()
        // Removing the listener keeps contact events from reaching a fragment with no view.
        ContactActionManager.removeListener(this)
        CustomViewHelper.release()
    }

    override fun onGifLongPress(result: ZangiMessageContainer?) {
        result?.let { openGifPicker(it) }
    }

    override fun onGifLongPressFromGifLinearLayout(giphyResult: ZangiMessageContainer) {
        openGifPicker(giphyResult)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id = item?.itemId
        if (id == android.R.id.home) {
            handleBackPress2()
        } else if (id == MenuId.CALL_MENU_ID.ordinal) {
            if (conversation!!.isGroup) {
                val group = conversation?.zangiGroup
                if (group != null) {
                    // Groups with more than 4 actual members open a participant chooser, which
                    // receives allMembers; 5 members open the chooser, 4 call directly.
                    if (group.actualMembers.size > 4) {
                        if (activity != null) {
                            val groupCallFragment = ChooseParticipantForGroupCall()
                            groupCallFragment.setGroupCallMode(true)
                            groupCallFragment.setMembers(group.allMembers)
                            if (activity != null) {
                                val manager = activity!!.supportFragmentManager
                                val transaction = manager.beginTransaction()
                                transaction.addToBackStack(null)
                                transaction.replace(R.id.drawer_layout, groupCallFragment, ChooseParticipantForGroupCall.getTag())
                                transaction.commit()
                            }
                        }
                    } else {
                        // A direct group call is refused while any AV session exists or the
                        // connection service is disconnected; these paths return false instead of
                        // true.
                        if (AVSession.getSessionCount() > 0) {
                            this.showToastRes(R.string.is_on_anoter_call)
                            return false
                        }
                        val engine = ZangiEngine.getInstance()
                        if (!engine.getConnectionService().isConnected()) {
                            this.showToastRes(R.string.not_connected_system_error)
                            return false
                        }
                        startGroupCall(group)
                    }
                }
            } else {
                // The call starts here when the check returns true, or later from the listener
                // when it reports granted.
                if (PermissionUtils.checkPermission(activity, 1001, true, object : PermissionUtils.ConfirmListener {
                    override fun onResult(list: ArrayList<Pair<String, Boolean>>, granted: Boolean) {
                        if (granted) {
                            startCall(false)
                        }
                    }
                })) {
                    startCall(false)
                }
            }
        } else if (id == MenuId.VIDEO_CALL_MENU_ID.ordinal) {
            if (PermissionUtils.checkPermission(activity, 1009, true, object : PermissionUtils.ConfirmListener {
                override fun onResult(list: ArrayList<Pair<String, Boolean>>, granted: Boolean) {
                    if (granted) {
                        startCall(true)
                    }
                }
            })) {
                startCall(true)
            }
        } else if (id == MenuId.SHARED_MEDIA_MENU_ID.ordinal) {
            // The shared media screen receives a one-element array holding the conversation jid.
            val phone = arrayOf(conversation!!.conversationJid!!)
            val intent = Intent(activity, SharedMediaActivity::class.java)
            intent.putExtra(AppConstants.userPhoneNumberForMediaKey, phone)
            startActivity(intent)
        } else if (id == MenuId.ADD_CONTACT_MENU_ID.ordinal) {
            if (PermissionUtils.checkPermission(activity, 1010, true, object : PermissionUtils.ConfirmListener {
                    override fun onResult(list: ArrayList<Pair<String, Boolean>>, granted: Boolean) {
                        if (granted) {
                            AbstractZangiActivity.startAddContactActivity(activity, conversation?.displayNumber, conversation?.displayEmail, "")
                        }
                    }
                })) {
                AbstractZangiActivity.startAddContactActivity(activity, conversation?.displayNumber, conversation?.displayEmail, "")
            }
        } else if (id == MenuId.ARROW_UP_MENU_ID.ordinal) {
            searchController?.moveUp()
        } else if (id == MenuId.ARROW_DOWN_MENU_ID.ordinal) {
            searchController?.moveDown()
        } else if (id == MenuId.SEARCH_MENU_ID.ordinal) {
            // The flag is set before the widget and the panel are touched.
            isSearchPending = true

            applySearchTheme()

            // The widget is created once and reused; its input is re-enabled and emptied on every
            // open.
            if (searchWidget == null) {
                searchWidget = ConversationSearchView(context!!)
                searchWidget!!.setListener(this)
            }

            if (ChatScreenManager.getActivityReference() != null) {
                searchWidget!!.getSearchInput().enableInput(true)
                searchWidget!!.getSearchInput().setText("")
                ChatScreenManager.setSearchView(searchWidget!!.getSearchLayout())
            }

            // A visible voice view is handled before the search view is shown.
            if (bottomSheet != null && bottomSheet!!.isVoiceViewVisible) {
                ChatScreenManager.setKeyboardVisible(true)
                beginVoiceRecording()
            }

            showSearchView()
            setupSearchListener()
            showSoftInput(searchWidget?.getSearchInput())
        }

        // Every id, including unknown ones, is reported as handled, except for the refused group
        // call paths above.
        return true
    }

    override fun onPause() {
        super.onPause()
        isCallActive = false
        titleView?.setChangeWithAnimation(false)
        titleView?.cancelAnimation()
        hideSoftInput(bottomSheet?.messageInput)

        hideKeyboard(true)
        // A gone empty view means search is open; leaving the screen restores the view and closes
        // search.
        if (this.emptyView != null && this.emptyView!!.visibility == View.GONE) {
            this.emptyView?.visibility = View.VISIBLE
            this.closeSearchView()
        }

        conversationScreen?.recyclerView?.clearDisappearingChildren()

        // The presenter is closed only for an existing, non-new conversation.
        if (!(conversation == null || conversation!!.isNew)) {
            if (conversationPresenter != null) {
                if (!conversationPresenter!!.isClosed()) {
                    conversationPresenter?.close()
                }

                // Recording begun by a click is passed to beginVoiceRecording while the screen
                // pauses.
                if (BaseScreenFragment.getMediaManager().getRecordingStatus() == PlaybackModel.PlaybackStatus.RECORDING && actionListener == ConversationPresenter.ActionType.CLICK) {
                    beginVoiceRecording()
                }
            }
        }

        // This runs after the block above may have closed the presenter, so playback is paused
        // only while the presenter is still open.
        if (conversationPresenter != null && !conversationPresenter!!.isClosed()) {
            if (BaseScreenFragment.getMediaManager().getPlayingStatus() == PlaybackModel.PlaybackStatus.IN_PLAY) {
                pauseMediaPlayer()
            }
        }

        // tablets may rotate freely, phones stay in portrait
        if (this.isTablet(context)) {
            ChatScreenManager.getActivityReference()?.get()?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            ChatScreenManager.getActivityReference()?.get()?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        // The menu is rebuilt only for conversations not from the server and only while
        // editingState is set; otherwise it returns early and super is not called.
        if (!conversation!!.isFromServer) {
            if (!this.editingState) {
                return
            }
            this.optionsMenu = menu
            // Items are cleared before being added again, so repeated prepares do not stack
            // duplicates.
            menu?.clear()

            // Call items appear only when the conversation is not a group, not personal, not
            // editable and its jid is not the listed number.
            if (!(this.conversation!!.isGroup || (this.conversation!!.isPersonal || this.isEditable || this.conversation?.conversationJid.equals("12125550100")))) {
                // backMenuItem holds the call item and searchMenuItem holds the video call item.
                backMenuItem = menu?.add(0, MenuId.CALL_MENU_ID.ordinal, 0, getString(R.string.free_call))?.setIcon(R.drawable.chat_phone)
                backMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                // The video call item is added only in testing mode.
                if (AppConstants.isTestingMode && this.conversation != null && !this.conversation!!.isGroup) {
                    searchMenuItem = menu?.add(0, MenuId.VIDEO_CALL_MENU_ID.ordinal, 0, getString(R.string.video_call))?.setIcon(R.drawable.video)
                    searchMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                }
            }

            menu?.add(0, MenuId.SEARCH_MENU_ID.ordinal, 0, getString(R.string.search))?.setIcon(R.drawable.search_button)?.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)

            if (!(this.isEditable || this.conversation?.conversationJid.equals("12125550100"))) {
                sharedMediaMenuItem = menu?.add(0, MenuId.SHARED_MEDIA_MENU_ID.ordinal, 0, getString(R.string.shared_media_text))
                sharedMediaMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
            }

            // The add-contact entry is enabled only when no contact matches the jid or email and
            // the conversation is not a group.
            val finder = ContactFactory.ContactFinder.findContact(this.conversation?.conversationJid, this.conversation?.displayEmail)
            if ((finder == null && conversation?.isGroup != true)) {
                setHasContactMenu(true)
            } else {
                setHasContactMenu(false)
            }
        }

        super.onPrepareOptionsMenu(menu)
    }

    companion object {
    }

    /**
     * Each action carries an explicit value that differs from its ordinal; INFO_BUTTON is 2 while
     * FORWARD_BUTTON, declared before it, is 3.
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

    /**
     * Each item's menu id is its ordinal, so reordering or inserting entries changes the ids that
     * onPrepareOptionsMenu adds and onOptionsItemSelected matches.
     */
    enum class MenuId {
        CALL_MENU_ID,
        ADD_CONTACT_MENU_ID,
        SEARCH_MENU_ID,
        SHARED_MEDIA_MENU_ID,
        ARROW_UP_MENU_ID,
        ARROW_DOWN_MENU_ID,
        VIDEO_CALL_MENU_ID,
    }

    interface VisibilityListener {
        fun onStateChanged(visible: Boolean)
    }

}
