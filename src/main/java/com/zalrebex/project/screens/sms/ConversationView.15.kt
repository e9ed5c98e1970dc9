package com.zalrebex.project.screens.sms

import android.content.Intent
import android.content.pm.ActivityInfo
import android.text.Html
import android.text.Spanned
import android.util.Pair
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import com.zalrebex.project.AbstractZangiActivity
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.adapter.ConversationAdapter
import com.zalrebex.project.adapter.FilterableContactsAdapter
import com.zalrebex.project.bottomPanel.BottomSheet
import com.zalrebex.project.bottomPanel.GroupMemberTagChooseViewController
import com.zalrebex.project.core.UserLastActivity.LastActivityManager
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.gifs.GiphyResult
import com.zalrebex.project.core.managers.RoomManager
import com.zalrebex.project.core.model.MessageCalculation
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.SmileGetterItem
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.core.utils.ZangiStringUtils
import com.zalrebex.project.interfaces.ChatStateListener
import com.zalrebex.project.interfaces.MessageClickHandler
import com.zalrebex.project.keypadUtils.ZKeyboardHeightObserver
import com.zalrebex.project.keypadUtils.ZKeyboardHeightProvider
import com.zalrebex.project.mediabrowser.ImageBrowser
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ChatSensor
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.ConversationScreen
import com.zalrebex.project.screens.ConversationTitleView
import com.zalrebex.project.screens.ExtendedBar
import com.zalrebex.project.screens.IConversationView
import com.zalrebex.project.screens.contacts.ScreenTabContacts
import com.zalrebex.project.screens.gifs.GifPreviewFragment
import com.zalrebex.project.screens.groupcall.GroupMembersFragment
import com.zalrebex.project.screens.shared.media.SharedMediaActivity
import com.zalrebex.project.screens.sms.gallery.ZangiGalleryServiceImpl
import com.zalrebex.project.screens.widget.ToolbarSearchView
import com.zalrebex.project.services.impl.MediaRecordAndPlay
import com.zalrebex.project.ui.custom.ConversationCellProgressManager
import com.zalrebex.project.utils.ConversationAvatar
import com.zalrebex.project.utils.UIUtils
import java.util.ArrayList

/**
 * Screen for a single conversation. It acts as the delegate for the toolbar, bottom sheet, search,
 * GIF, contact and keyboard-height callbacks listed here.
 */
class ConversationView : BaseScreen(), ConversationTitleView.ConversationToolBarDelegate, IConversationView, ConversationScreen.ConversationScreenDelegate, ToolbarSearchView.ToolbarSearchViewDelegate, VoiceRecordFragment.VoiceRecordListener, ChatStateListener, MessageClickHandler, ExtendedBar.ExtendedBarDelegate, GifPreviewFragment.GifPreviewFragmentDelegate, ScreenTabContacts.ScreenTabContactsDelegate, FilterableContactsAdapter.FilterableContactsAdapterDelegate, ImageBrowser.BrowserCloseListener, BottomSheet.BottomSheetDelegate, LastActivityModel, ZKeyboardHeightObserver {

    private var searchView: View? = null
    internal var toolbarSearchView: ToolbarSearchView? = null
    private var conversation: Conversation? = null
    private var conversationTitleView: ConversationTitleView? = null
    private var keyboardHeightProvider: ZKeyboardHeightProvider? = null

    private var conversationScreen: ConversationScreen? = null
    internal var conversationAdapter: ConversationAdapter? = null
    private var isInSearchMode = false
    internal var recordFrom: ChatSensor.RECORD_FROM? = null
    private var isInFront = false
    private var bottomSheet: BottomSheet? = null
    private var chatSearchHolder: IChatSearchHolder? = null
    private var isOutgoinSMS = false

    private var chatSensor: ChatSensor? = null

    /**
     * onOptionsItemSelected matches item ids against these ordinals, so reordering or inserting
     * entries changes which action each menu item triggers.
     */
    enum class MenuIds {
        CALL_MENU_ID,
        ADD_CONTACT_MENU_ID,
        SEARCH_MENU_ID,
        SHARED_MEDIA_MENU_ID,
        ARROW_UP_MENU_ID,
        ARROW_DOWN_MENU_ID,
        VIDEO_CALL_MENU_ID
    }

    companion object


    /**
     * Resets shared static state in ConversationManager and RoomManager, so the next conversation
     * does not inherit this one's reply message or voice-draft flag.
     */
    override fun onDestroy() {
        super.onDestroy()
        keyboardHeightProvider?.close()
        Constants.SHOW_MENU = true
        invalidateDidApearTimer()
        deInitBroadcastReceiveres()
        ConversationManager.mReplyMessage = null
        RoomManager.conversation = null
        ConversationManager.hasVoiceDraft = false
    }

    /**
     * Clears process-wide caches (avatars, gallery items, message calculations, cell progress) and
     * unregisters from LastActivityManager once the view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        ConversationAvatar.avatarDrawableMap.clear()
        deInitBroadcastReceiveres()
        ZangiGalleryServiceImpl.getInstance().clearItems()
        MessageCalculation.removeAll()
        LastActivityManager.removeModel(this)
        ConversationCellProgressManager.cleareAll()
    }

    override fun onGifLongPress(result: GiphyResult?) {
        if (result != null) {
            openGifPreview(result)
        }
    }

    override fun onGifLongPressFromGifLinearLayout(giphyResult: GiphyResult) {
        openGifPreview(giphyResult)
    }

    /**
     * The floating action button follows the keyboard height.
     */
    override fun onKeyboardHeightChanged(height: Int, orientation: Int) {
        changeFloatingActionButtonPosition(height)
    }

    /**
     * A null message is ignored, and nothing happens unless voice recording is enabled. A visible
     * recording is discarded and any earlier reply view is removed before the new one is built.
     */
    fun onManuReplyButtonClick(checkSmile: Boolean, message: ZangiMessage?) {
        if (message == null) return
        if (ConversationManager.voiceRecordingEnabled) {
            if (bottomSheet != null && bottomSheet!!.get_audioWaveView() != null && bottomSheet!!.get_audioWaveView()!!.visibility == View.VISIBLE) {
                deleteRecord()
            }
            hideOpened(false)
            if (bottomSheet != null) {
                bottomSheet!!.deleteReplyView()
            }

            if (checkSmile) {
                // hasSmile == 0 uses the raw text. Otherwise the text is parsed for emoji, unless
                // smiliesMap already holds a rendered version for this msgId, which is then
                // reused.
                if (message.getZangiMessageInfo() != null && message.getZangiMessageInfo()!!.hasSmile == 0) {
                    if (bottomSheet != null) {
                        bottomSheet!!.initReplyView(context!!, message, message.msg!!)
                    }
                } else if (conversationAdapter != null && conversationAdapter!!.smiliesMap != null && !conversationAdapter!!.smiliesMap!!.containsKey(message.msgId)) {
                    val str = message.msg
                    val builder = StringBuilder()
                    // When ret is false the text has no emoji and is shown as plain text.
                    val ret = SmileGetterItem.parseEmojisResult(str, builder)
                    if (ret) {
                        val emoji: Spanned? =
                            Html.fromHtml(builder.toString(), SmileGetterItem(context!!.resources, false), null)
                        UIUtils.setCentredSpan(builder.length, emoji)
                        if (bottomSheet != null) {
                            bottomSheet!!.initReplyView(context!!, message, emoji ?: ZangiStringUtils.emptyValue())
                        }
                    } else {
                        if (bottomSheet != null) {
                            bottomSheet!!.initReplyView(context!!, message, str!!)
                        }
                    }
                } else {
                    if (bottomSheet != null) {
                        bottomSheet!!.initReplyView(context!!, message, (conversationAdapter!!.smiliesMap!![message.msgId] as CharSequence?)!!)
                    }
                }
            }
            if (bottomSheet != null) {
                bottomSheet!!.setReplyViewShow(true)
            }
            if (bottomSheet != null && bottomSheet!!.getMessageInput() != null) {
                val editText: EditText? = bottomSheet!!.getMessageInput()
                editText?.requestFocus()
            }
        }
    }


    /**
     * Clicks are ignored in outgoing-SMS mode. The keyboard is hidden before the action menu
     * opens.
     */
    override fun onMessageClick(actionMenuList: List<Int>?, dataObject: Any?, contact: Contact?, zn: ContactNumber?) {
        if (isOutgoinSMS) {
            return
        }
        hideKeyBoardInConversationViewClick()
        initActionMenuFragment(actionMenuList, dataObject, contact, zn)

    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == android.R.id.home) {
            onBack()
        } else if (id == MenuIds.CALL_MENU_ID.ordinal) {
            // conversation must be set here, because the !! throws on null.
            if (conversation?.isGroup!!) {
                val zangiGroup = conversation?.zangiGroup
                if (zangiGroup != null) {
                    // Groups of up to 4 actual members start a conference directly. Larger groups
                    // open a member list of allMembers instead.
                    if (zangiGroup.actualMembers.size <= 4) {
                        // The conference is refused, returning false, while another AV session
                        // exists or signalling is offline.
                        if (AVSession.getSize() > 0) {
                            showInfoMessage(R.string.is_on_anoter_call)
                            return false
                        }

                        val eng = ZangiEngine.getInstance()
                        if (!eng.signallingService.isOnline) {
                            showInfoMessage(R.string.not_connected_system_error)
                            return false
                        }

                        startConferenceCall(zangiGroup)
                    } else {
                        if (activity != null) {
                            val membersFragment = GroupMembersFragment().apply {
                                isParentIsHome = true
                                setList(zangiGroup.allMembers)
                            }
                            // Added to the back stack so Back returns to this conversation.
                            activity?.supportFragmentManager?.beginTransaction()?.addToBackStack(null)
                                    ?.replace(R.id.drawer_layout, membersFragment, GroupMembersFragment.TAG)?.commit()
                        }

                    }
                }

            } else {
                // If permission is already granted the call starts at once. Otherwise the callback
                // starts it after the user answers, and nothing happens on denial. Each menu
                // action passes its own request code.
                if (ZangiPermissionUtils.hasPermission(activity, 1001, true, object: ZangiPermissionUtils.OnPermissionResult{
                            override fun onResult(permissions: ArrayList<Pair<String, Boolean>>, granted: Boolean) {
                                if (granted) {
                                    makeCall(false)
                                }
                            }
                        }
                )) {
                    makeCall(false)
                }
            }
        } else if (id == MenuIds.VIDEO_CALL_MENU_ID.ordinal) {
            if (ZangiPermissionUtils.hasPermission(activity, 1009, true, object: ZangiPermissionUtils.OnPermissionResult{
                        override fun onResult(permissions: ArrayList<Pair<String, Boolean>>, granted: Boolean) {
                            if (granted) {
                                makeCall(true)
                            }
                        }

                    }
            )) {
                makeCall(true)
            }
        }
        else if (id == MenuIds.SHARED_MEDIA_MENU_ID.ordinal) {
            // The jid goes in as a one-element array under USER_PHONE_NUMBER_FOR_MEDIA.
            var phoneNumber = arrayOf(conversation!!.conversationJid!!)
            val intent = Intent(activity, SharedMediaActivity::class.java)
            intent.putExtra(Constants.USER_PHONE_NUMBER_FOR_MEDIA, phoneNumber)
            startActivity(intent)

        } else if (id == MenuIds.ADD_CONTACT_MENU_ID.ordinal) {
            if (ZangiPermissionUtils.hasPermission(activity, 1010, true, object : ZangiPermissionUtils.OnPermissionResult{
                        override fun onResult(permissions: ArrayList<Pair<String, Boolean>>, granted: Boolean) {
                            if (granted) {
                                // The callback reads getConversation() when the result arrives
                                // rather than using the field at request time.
                                AbstractZangiActivity.startAddContactActivity(activity, getConversation()?.displayNumber, getConversation()?.displayEmail, "")
                            }
                        }
                    }
            )) {
                AbstractZangiActivity.startAddContactActivity(activity, conversation?.displayNumber, conversation?.displayEmail, "")
            }

        } else if (id == MenuIds.ARROW_UP_MENU_ID.ordinal) {
            chatSearchHolder?.goToPrev()
        } else if (id == MenuIds.ARROW_DOWN_MENU_ID.ordinal) {
            chatSearchHolder?.goToNext()
        } else if (id == MenuIds.SEARCH_MENU_ID.ordinal) {
            // Search mode flag is set first. The toolbar search view is created once and reused,
            // and its text is cleared on every entry.
            isInSearchMode = true

            setSearchTheme()
            if (toolbarSearchView == null) {
                this.toolbarSearchView = ToolbarSearchView(context!!)
                this.toolbarSearchView!!.delegate = this
            }
            // The search bar is only attached while ConversationManager.activity is set.
            if (ConversationManager.activity != null) {
                toolbarSearchView!!.searchEditText.enableInput(true)
                this.toolbarSearchView!!.searchEditText.setText("")
                ConversationManager.showToolbarSearchView(this.toolbarSearchView!!.searchBar)
            }
            if (bottomSheet != null) {
                if (bottomSheet!!.isVoiceViewVisible) {
                    // keepVoiceDraft is set before saving, so an open voice recording is kept as a
                    // draft rather than lost.
                    ConversationManager?.keepVoiceDraft = true
                    onStopAndSaveDraftAudioMessage()
                }
            }

            createSearchHolder()
            showSearchBottomView()
            (GroupMemberTagChooseViewController.map!![conversation] as GroupMemberTagChooseViewController?)?.let {
                it.closeGroupMemberPicker()
            }


            showKeyPad(toolbarSearchView?.searchEditText)
        }
        // Returns true for every id, including unmatched ones. Only a refused conference call
        // returns false.
        return true
    }


    override fun onPause() {
        super.onPause()
        // Detaches the observer so keyboard height changes are not delivered while paused.
        keyboardHeightProvider?.setKeyboardHeightObserver(null)

        isInFront = false

        if (conversationTitleView != null) {
            conversationTitleView!!.setChangeWithAnimation(false)
        }

        if (conversationTitleView != null) {
            conversationTitleView!!.cancelAnimation()
        }

        hideKeyPad(bottomSheet?.getMessageInput())
        hideOpened(true)

        // searchView being GONE marks active search mode. Pausing restores it and leaves search.
        if (searchView != null && searchView != null && searchView!!.visibility == View.GONE) {
            if (searchView != null) {
                searchView!!.visibility = View.VISIBLE
            }
            backFromSearchMode()
        }

        if (conversationScreen != null && conversationScreen!!.recyclerView != null) {
            conversationScreen!!.recyclerView!!.clearDisappearingChildren()
        }

        // Only for existing conversations: raise-to-ear sensors stop unless the phone is held
        // near, and a recording started by click is saved as a draft.
        if (conversation != null && !conversation!!.isNew) {
            if (chatSensor != null) {
                if (!chatSensor!!.isNear) {
                    chatSensor?.stopRaiseToEarSensors()
                }
                if (BaseScreen.getRecordService().mediaRecordState === MediaRecordAndPlay.MediaState.RECORDING && recordFrom === ChatSensor.RECORD_FROM.CLICK) {
                    onStopAndSaveDraftAudioMessage()
                }
            }
        }

        // Playback continuing while the phone is not near calls isScreenAwake.
        if (chatSensor != null) {
            if (!chatSensor!!.isNear) {
                if (BaseScreen.getRecordService().mediaPlayState === MediaRecordAndPlay.MediaState.IN_PLAY) {
                    isScreenAwake()
                }
            }
        }

        // Tablets get unlocked orientation and phones are locked to portrait.
        if (isTablet(context)) {
            ConversationManager.activity?.get()?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            ConversationManager.activity?.get()?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

}
