package com.zalrebex.project.screens.sms

import android.os.Build
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.adapter.ConversationAdapter
import com.zalrebex.project.adapter.FilterableContactsAdapter
import com.zalrebex.project.bottomPanel.BottomSheet
import com.zalrebex.project.call.CallHelper
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.enums.SearchBy
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.interfaces.ChatStateListener
import com.zalrebex.project.interfaces.MessageClickHandler
import com.zalrebex.project.keypadUtils.ZKeyboardHeightObserver
import com.zalrebex.project.managers.DrawableManager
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
import java.lang.ref.WeakReference

class ConversationView : BaseScreen(), ConversationTitleView.ConversationToolBarDelegate, IConversationView,
    ConversationScreen.ConversationScreenDelegate, ToolbarSearchView.ToolbarSearchViewDelegate,
    VoiceRecordFragment.VoiceRecordListener, ChatStateListener, MessageClickHandler,
    ExtendedBar.ExtendedBarDelegate, GifPreviewFragment.GifPreviewFragmentDelegate, ScreenTabContacts.ScreenTabContactsDelegate,
    FilterableContactsAdapter.FilterableContactsAdapterDelegate, ImageBrowser.BrowserCloseListener, BottomSheet.BottomSheetDelegate, LastActivityModel, ZKeyboardHeightObserver {

    private var appBar: AppBarLayout? = null
    private var conversation: Conversation? = null
    private var conversationScreen: ConversationScreen? = null
    private var bottomSheet: BottomSheet? = null
    private var isOutgoinSMS = false
    private var keyBoardHeightFromShared: Int = 0
    internal var conversationAdapter: ConversationAdapter? = null
    private var leftHandedMode: Boolean = false

    private var callIconVisibility = false

    private fun createAppBarLayout() {
        appBar = AppBarLayout(context)
        appBar!!.id = R.id.conversation_appbar_id
        appBar!!.context.setTheme(R.style.AppTheme_AppBarOverlay)
        appBar!!.setBackgroundColor(ContextCompat.getColor(MainApplication.mainContext, R.color.app_main_color))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            appBar!!.outlineProvider = null
        }

        val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        appBar!!.layoutParams = layoutParams
        createToolBarLayout(appBar!!)
        conversationScreen!!.addView(appBar)

        val contentRL = conversationScreen!!.contentLayout!!
        val flp = contentRL.layoutParams as RelativeLayout.LayoutParams
        flp.addRule(RelativeLayout.BELOW, R.id.conversation_appbar_id)
    }

    private var keypadMaxHeight: Int = 0
    private var negativeHeight: Int? = null

    private var _closeWithContactList = false

    private fun changeFloatingActionButtonPosition(value: Int) {
        if (value < 0) {
            negativeHeight = value
        }
        if (value > 0) {
            keypadMaxHeight = value + (negativeHeight?.let { Math.abs(it) } ?: 0)
        }
        if ((bottomSheet?.mKeyBoardHeight == keypadMaxHeight) || value <= 0) {
            return
        }

        bottomSheet?.mKeyBoardHeight = keypadMaxHeight

        getConfigurationService().putInt(Constants.KEYBOARD_HEIGHT, keypadMaxHeight, true)
    }

    private var searchItem: MenuItem? = null

    private fun collapseSearchView(): Boolean {
        if (searchItem != null) {
            searchItem!!.collapseActionView()
            searchItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
            return true
        }
        return false
    }

    private fun createBottomSheet() {
        if (context != null) {
            bottomSheet = BottomSheet(context!!, leftHandedMode, isOutgoinSMS, keyBoardHeightFromShared, conversation)
            bottomSheet!!.delegate = WeakReference(this)
        }
    }

    private fun createConversationAdapter() {
        conversationAdapter = ConversationAdapter(activity, activity, conversationScreen, false)
        conversationAdapter?.delegate = ConversationAdapterDelegate(this)
        conversationAdapter?.searchBy = SearchBy.NONE
        conversationAdapter?.messageClickHandler =  this
        conversationScreen?.recyclerView?.adapter = conversationAdapter
    }

    @Synchronized
    private fun createConversationScreen() {
        conversationScreen = ConversationScreen(context!!, leftHandedMode, false)
        conversationScreen!!.bottomSheet = bottomSheet
        conversationScreen!!.isClickable = true
        conversationScreen!!.delegate = this

        if (bottomSheet != null) {
            val contentLayout = conversationScreen!!.contentLayout
            contentLayout?.addView(bottomSheet)
        }
        val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        conversationScreen!!.layoutParams = layoutParams
        bottomSheet?.conversationScreen = conversationScreen
    }

    private val closeSearchByHandler: Handler = Handler()
    private val closeSearchBarRunnable: Runnable = Runnable { }

    private fun changeDateFooterVisibility(show: Boolean) {
        if (date.isNotEmpty() && show && !isDataFooterOnDateBubble()) {
            conversationScreen?.dateFooterView!!.visibility = View.VISIBLE
            conversationScreen?.dateFooterView!!.animate().alpha(1f)
        } else {
            conversationScreen?.dateFooterView!!.visibility = View.GONE
            conversationScreen?.dateFooterView!!.animate().alpha(0f).duration = 0
        }
    }

    private var recordState: ChatSensor.RECORD_STATE? = null

    private fun cancelVoiceRecordeProcess() {
        if (recordState != ChatSensor.RECORD_STATE.NONE) {
            setRecordState(ChatSensor.RECORD_STATE.NONE)
            hideRecorderVisualizerView()
            hideLockView(true)

            if (getRecordService().outPutFileName != null) {
                if (bottomSheet?.isVoiceViewVisible() == true) {
                    getRecordService().deleteRecord(getRecordService().outPutFileName)
                }
            }

            bottomSheet?.correctMessageInput()
            bottomSheet?.hideVoicePlayView()
            bottomSheet?.let { it.mFantasticGroup?.canDrag = true }
            bottomSheet?.let { it.mFantasticGroup?.scaleDownMicLayout() }
            bottomSheet?.let { it.messageInput?.requestFocus() }
        }
        bottomSheet?.let { it.sendImageVoice?.setImageBitmap(DrawableManager.bottomSheetMicIconGray) }
    }

    private fun changeConversation(conversation: Conversation?) {
        if (conversation == null) {
            this.conversation = Conversation()
            this.conversation!!.isNew = true
            this.conversation!!.isGroup = false
        } else {
            this.conversation = conversation
        }
    }

    private fun checkHasEditOrNo(conversation: Conversation?) {
        if (!isAdded) {
            return
        }
        if (conversation?.editMessageId != null) {
            val editMsgId = conversation.editMessageId
            val message = getStorageService().getMessageByDbID(editMsgId!!)
            if (message != null) {
                closeSerchViewAndBottomSheetBackToFirstState()
                showKeyPad(bottomSheet?.messageInput)
                conversationAdapter?.editSelectedMessage(message)
            }
        }
    }

    private fun checkHasReplyOrNo(conversation: Conversation?) {
        if (!isAdded) {
            return
        }
        if (conversation?.replyMessageId != null) {
            val replyMsgId = conversation.replyMessageId
            val message = getStorageService().getMessageByDbID(replyMsgId!!)

            if (message != null) {
                onManuReplyButtonClick(true, message)
            }
        }
    }

    private var date: String = ""


    private fun checkNumberIsBlocked(number: String?): Boolean {
        if (number != null && number.length > 1) {
            if (Engine.getInstance().zangiBlockContactService.getZangiBlockNumber(number) != null) {
                CallHelper.blockedContactCallOrSendMessageAlert(activity, number, null)
                return false
            }
        }
        return true
    }

    private fun checkNumber(jid: String?): String? {
        if (jid == null || jid.isEmpty()) {
            return null
        }

        val number: String?
        if (conversation == null) {
            conversation = getStorageService().getConversationItemByChat(jid)
            if (conversation != null) {
                changeConversation(conversation)
            }
        }
        if (conversation != null && conversation!!.isGroup) {
            number = jid
        } else {
            number = ZangiEngineUtils.getE164WithoutPlus(jid, ZangiEngineUtils.getZipCode(), false)
            callIconVisibility = true
            showCallIcon(true)
        }
        return number
    }

    private fun clearBadges() {
        if ((conversation?.unreadMsgCount ?: 0) > 0) {
            ZangiEngine.getInstance().storageService.setChatReaded(conversation?.conversationJid)
            engine.hideMsgNotificationFromDeleteConversation(conversation?.conversationJid)
            conversation?.unreadMsgCount = 0

            ZangiEngine.getInstance().messagingService.updateConversationUnreadMessageCount(conversation)
        }
    }

    private fun closeSearchByLayout(withContactList: Boolean) {
        closeSearchByHandler.removeCallbacks(closeSearchBarRunnable)
        _closeWithContactList = withContactList
        if (withContactList) {
            if (conversationScreen != null) {
                val searchLayout = conversationScreen!!.searchLayout
                searchLayout?.visibility = View.GONE
            }
            if (conversationScreen != null) {
                val listView = conversationScreen!!.contactFilterListView
                listView?.visibility = View.GONE
            }
        }
    }

    private fun contactItemClickFunctional(jid: Any?, number: Any?) {
        if (jid == null) {
            inputFocusLost("", number as String?)
        } else {
            contactItemClickFunctional(jid as String?, number as String?)
        }
    }

}
