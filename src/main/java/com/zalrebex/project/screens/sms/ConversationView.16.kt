package com.zalrebex.project.screens.sms

import android.os.AsyncTask
import android.view.Menu
import android.view.MenuItem
import android.view.View
import java.lang.ref.WeakReference

import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.project.Engine
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.adapter.ConversationAdapter
import com.zalrebex.project.adapter.FilterableContactsAdapter
import com.zalrebex.project.bottomPanel.BottomSheet
import com.zalrebex.project.core.UserLastActivity.LastActivity
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.enums.SearchBy
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.core.utils.contactutils.ContactList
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
import com.zalrebex.project.screens.contacts.ScreenTabContacts
import com.zalrebex.project.screens.gifs.GifPreviewFragment
import com.zalrebex.project.screens.widget.ToolbarSearchView
import com.zalrebex.project.services.IMediaRecordAndPlayService
import com.zalrebex.project.services.impl.MediaRecordAndPlay
import java.util.ArrayList

/**
 * Chat screen that ties together the toolbar menu, message and contact search, presence updates
 * and hold-to-record voice messages. It acts as delegate for many child views.
 */
class ConversationView : BaseScreen(), ConversationTitleView.ConversationToolBarDelegate, IConversationView, ConversationScreen.ConversationScreenDelegate, ToolbarSearchView.ToolbarSearchViewDelegate, VoiceRecordFragment.VoiceRecordListener, ChatStateListener, MessageClickHandler, ExtendedBar.ExtendedBarDelegate, GifPreviewFragment.GifPreviewFragmentDelegate, ScreenTabContacts.ScreenTabContactsDelegate, FilterableContactsAdapter.FilterableContactsAdapterDelegate, ImageBrowser.BrowserCloseListener, BottomSheet.BottomSheetDelegate, LastActivityModel, ZKeyboardHeightObserver {
    private var callMenuItem: MenuItem? = null
    private var videoCallMenuItem: MenuItem? = null
    private var shareMenuItem: MenuItem? = null
    var filterableContactsAdapter: FilterableContactsAdapter? = null
    internal var conversationAdapter: ConversationAdapter? = null
    private var menu: Menu? = null
    
    private var conversationScreen: ConversationScreen? = null
    private var bottomSheet: BottomSheet? = null
    private var chatSearchHolder: IChatSearchHolder? = null
    private var conversation: Conversation? = null
    private var isBlocked = false
    private var isInFront = false
    private var isOutgoinSMS = false
    private var isRtl = false
    internal var toolbarSearchView: ToolbarSearchView? = null
    private var inVisibleMenuFromImageBrowser = false
    private var recordState: ChatSensor.RECORD_STATE? = null
    private var searchBy: SearchBy = SearchBy.MESSAGE
    internal var recordFrom: ChatSensor.RECORD_FROM? = null
    
    /**
     * Ordinals serve as menu item ids, so reordering the entries changes the ids.
     */
    enum class MenuIds
    {
        CALL_MENU_ID,
        ADD_CONTACT_MENU_ID,
        SEARCH_MENU_ID,
        SHARED_MEDIA_MENU_ID,
        ARROW_UP_MENU_ID,
        ARROW_DOWN_MENU_ID,
        VIDEO_CALL_MENU_ID
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        // A null conversation throws here, so it must be set before the menu is prepared. Menus of
        // conversations flagged isFromServer are left untouched and only the super call runs.
        if (!conversation?.isFromServer!!) {
            if (!inVisibleMenuFromImageBrowser) {
                return
            }
            this.menu = menu
            menu?.clear()
            // Call items are offered only for one-to-one, non-personal, non-SMS conversations and
            // not for the fixed jid compared here. Video also requires IS_VIDEO_ENABLED.
            if (conversation?.isGroup != true && conversation?.isPersonal != true && !isOutgoinSMS && !conversation?.conversationJid.equals("15550000000")) {
                callMenuItem = menu?.add(Menu.NONE, ConversationView.MenuIds.CALL_MENU_ID.ordinal, 0, getString(R.string.free_call))?.setIcon(R.drawable.chat_phone)
                callMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

                if (Constants.IS_VIDEO_ENABLED && conversation != null && conversation?.isGroup == false) {
                    videoCallMenuItem = menu?.add(Menu.NONE, ConversationView.MenuIds.VIDEO_CALL_MENU_ID.ordinal, 0, getString(R.string.video_call))?.setIcon(R.drawable.video)
                    videoCallMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                }
            }
            menu?.add(Menu.NONE, ConversationView.MenuIds.SEARCH_MENU_ID.ordinal, 0, getString(R.string.search))
                    ?.setIcon(R.drawable.search_button)
                    ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
            if (!isOutgoinSMS && !conversation?.conversationJid.equals("15550000000")) {
                shareMenuItem = menu?.add(Menu.NONE, ConversationView.MenuIds.SHARED_MEDIA_MENU_ID.ordinal, 0, getString(R.string.shared_media_text))
                shareMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
            }

            // The add-contact item is shown only for a non-group conversation whose number or
            // email matches no saved contact.
            val c = ContactList.getContactByFullNumberOrEmail(conversation?.conversationJid, conversation?.displayEmail)
            if (c == null) {
                if (conversation?.isGroup != true) {
                    addContactItem(true)
                } else {
                    addContactItem(false)
                }
            } else {
                addContactItem(false)
            }
        }
        super.onPrepareOptionsMenu(menu)
    }

    override fun onQueryTextChanged(query: String, upDown: Int) {
        Log.info("CHAT_SEARCH ", "onQueryTextChanged ", "$query, searchBy $searchBy")
        var isCloseCall = false
        // With an empty query, query.length is 0, so this reads as upDown >= 0. For example, ""
        // with upDown 0 is a close call, while "" with upDown -1 is dropped on the next line.
        if (query.isEmpty() && upDown >= query.length) {
            isCloseCall = true
        }
        if (query.isEmpty() && !isCloseCall) return
        // Closing or clearing the search always falls back to searching messages.
        if (query.isEmpty() || isCloseCall) {
            this.searchBy = SearchBy.MESSAGE
        }
        if (searchBy == SearchBy.MESSAGE) {
            if (chatSearchHolder != null) {
                bottomSheet?.showBottomSearchView()
                chatSearchHolder?.setCurrentSearchKey(if (isCloseCall) "" else query, true, searchBy)
            }

        } else if (searchBy == SearchBy.CONTACTS) {
            conversationScreen?.contactFilterListView?.visibility = View.VISIBLE
            if (filterableContactsAdapter != null && filterableContactsAdapter != null) {
                filterableContactsAdapter?.filter?.filter(query)

            }
        }
        // A non-empty query shows the clear button and hides the search-by choices. Clearing
        // resets the current match id to -1, clears the adapter key and arrow buttons, and reopens
        // the choices.
        if (!query.isEmpty() && !isCloseCall) {
            toolbarSearchView?.clearButton?.visibility = View.VISIBLE
            closeSearchByLayout(true)
        } else {
            if (toolbarSearchView?.clearButton != null) {
                toolbarSearchView?.clearButton!!.visibility = View.GONE
            }
            setCurrentSearchedMessageId(-1)
            conversationAdapter?.setSearchKey("", searchBy)
            bottomSheet?.bottomSearchView?.disableSearchArrowButtons()
            conversationAdapter?.notifyDataSetChanged()
            openSearchByLayout()
        }
    }

    /**
     * Presence for other numbers in the list is ignored. The UI update is posted, and isInFront is
     * checked when it runs, not when the status arrives.
     */
    override fun onReciveStatus(activities: ArrayList<LastActivity>) {
        var actList = activities
        if (conversation?.isPersonal == true || activity == null) return
        if (Engine.getInstance().zangiBlockContactService.getZangiBlockNumber(
                conversation?.e164number
            ) != null
        ) return

        for (lastActivity in actList) {
            if (conversation?.e164number == ZangiEngineUtils.getNumberFromJid(lastActivity.id)) {
                conversationScreen?.post {
                    if (isInFront) {
                        // A presence update for this contact switches the conversation out of
                        // outgoing-SMS mode.
                        if (isOutgoinSMS) {
                            conversation?.setOutgoingSMS(false)
                            isOutgoinSMS = false
                        }
                        setOnlineState(lastActivity)
                        Log.i(TAG, "!!!!!isOnline=${lastActivity.id}")
                    }
                }
            }
        }
    }

    /**
     * Also reached from the background start task, always via a post to the UI thread.
     */
    override fun onRecordCancel() {
        changesendImageVoiceItemBAckgroundAndImage(true, false)
        cancelVoiceRecordeProcess()
        resetRecord()
    }

    /**
     * Once locked, dragging and text input are disabled until the record is sent or cancelled, and
     * the send icon follows layout direction.
     */
    override fun onRecordLocked() {
        bottomSheet?.mFantasticGroup?.setCanDrag(false)
        setRecordState(ChatSensor.RECORD_STATE.LOCK)
        initializeAnimSounds()
        if (isRtl) {
            bottomSheet?.sendImageVoice?.setImageResource(R.drawable.ic_send_left)
        } else {
            bottomSheet?.sendImageVoice?.setImageResource(R.drawable.ic_send_white)
        }
        bottomSheet?.configureRecordCancelView()
        bottomSheet?.hideKeyboardAndChatSmileView()
        bottomSheet?.messageInput?.isEnabled = false
        bottomSheet?.mFantasticGroup?.createTransparentLayout()
    }

    /**
     * Stopping keeps the recording as a draft instead of discarding it.
     */
    override fun onRecordStopButtonClick(stopRecord: LottieAnimationView?) {
        changesendImageVoiceItemBAckgroundAndImage(true, false)
        onStopAndSaveDraftAudioMessage()
        bottomSheet?.mFantasticGroup?.removeTransparentLayout()
    }

    override fun onRecordTouchDown() {
        // A full disk stops the gesture before any permission or state checks.
        if (ZangiFileUtils.isMemoryFull()) {
            memoryIsFull()
            return
        }
        isBlocked = checkNumberIsBlocked(conversation!!.e164number)
        // Recording proceeds only when isBlocked is set, no AV session is active and no GSM call
        // is in progress. Otherwise the touch is ignored.
        if (isBlocked && !AVSession.hasActiveSession() && !ZangiEngine.getInstance().zangiMediaRoutingService.isInGSMCall) {
            if (!ZangiPermissionUtils.hasPermission(Engine.getInstance().currentActivity, 1012, true, null)) {
                bottomSheet?.mFantasticGroup?.setCanDrag(false)
                return
            }
            changesendImageVoiceItemBAckgroundAndImage(true, true)
            val mediaRecordAndPlayService: IMediaRecordAndPlayService = getRecordService()
            // A second touch-down while the service is already recording is ignored.
            if (mediaRecordAndPlayService.mediaRecordState === MediaRecordAndPlay.MediaState.RECORDING) {
                return
            }
            // PROCESS means a start is already pending, so dragging is disabled and no second task
            // is queued.
            if (recordState == ChatSensor.RECORD_STATE.PROCESS) {
                bottomSheet?.mFantasticGroup?.setCanDrag(false)
                return
            }
            conversationScreen?.mScrollButton?.visibility = View.GONE

            if (bottomSheet?.mFantasticGroup?.canDrag() == true) {
                bottomSheet?.mFantasticGroup?.scaleUpMicLayout()
            }

            // Recording UI and the background start happen only from the idle NONE state.
            if (recordState == ChatSensor.RECORD_STATE.NONE) {
                showVisualizerView()
                bottomSheet?.configureRecordCancelView()
                bottomSheet?.showRecordBottomView()
                if (bottomSheet?.sendVoiceLayout != null && bottomSheet?.sendVoiceLayout?.visibility != View.VISIBLE) {
                    bottomSheet?.sendVoiceLayout?.visibility = View.VISIBLE
                }

                if (bottomSheet?.sendVoiceLayout != null && bottomSheet?.sendVoiceLayout?.alpha == 0f) {
                    bottomSheet?.sendVoiceLayout?.alpha = 1f
                }

                showLockView()
                recordFrom = ChatSensor.RECORD_FROM.CLICK
                getRecordService()
                AsyncTask.THREAD_POOL_EXECUTOR.execute(OnRecordTouchDownTask(this))
            }
            bottomSheet?.mFantasticGroup?.bringToFront()

        }
    }

    /**
     * Starts recording off the main thread. It holds the screen weakly so a pending task does not
     * keep a closed screen alive, and it posts every state change back through conversationScreen.
     */
    private class OnRecordTouchDownTask constructor(conversationView: ConversationView) : Runnable {
        var conversationViewWeakReference: WeakReference<ConversationView?>

        init {
            conversationViewWeakReference = WeakReference(conversationView)
        }

        override fun run() {
            val conversationView: ConversationView? = conversationViewWeakReference.get()
            if (conversationView == null) {
                return
            }
            // recordState is written on the UI thread, so the PROCESS guard in onRecordTouchDown
            // sees it only after this post runs.
            conversationView.conversationScreen?.post {
                conversationView.recordState = ChatSensor.RECORD_STATE.PROCESS
            }
            val mediaRecordAndPlayService: IMediaRecordAndPlayService? = BaseScreen.getRecordService()
            conversationView.initializeAnimSounds()
            if (mediaRecordAndPlayService == null) {
                conversationView.conversationScreen?.post(Runnable {
                    conversationView.onRecordCancel()
                })
                return
            }
            if (conversationView.conversation?.conversationJid == null) {
                conversationView.conversationScreen?.post(Runnable {
                    conversationView.onRecordCancel()
                })
                return
            }
            // A null or empty path counts as failure. Every failure path cancels through
            // onRecordCancel on the UI thread.
            val path: String? = mediaRecordAndPlayService.record(conversationView.conversation?.conversationJid)
            if (path == null || path == "") {
                conversationView.conversationScreen?.post(Runnable {
                    conversationView.onRecordCancel()
                })
                return
            }
            // The shared sensor and this screen both move to RECORD together, on the UI thread.
            conversationView.conversationScreen?.post(Runnable {
                val sensor: ChatSensor? = Engine.getInstance()?.mediaController?.sensor
                sensor?.setRecordState(ChatSensor.RECORD_STATE.RECORD)
                conversationView.recordState = ChatSensor.RECORD_STATE.RECORD
            })
        }
    }
}
