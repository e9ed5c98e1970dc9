package com.zalrebex.project.screens.sms

import android.animation.ObjectAnimator
import android.content.Context
import android.os.CountDownTimer
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.project.Engine
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.adapter.FilterableContactsAdapter
import com.zalrebex.project.bottomPanel.BottomSheet
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.managers.ConferenceManager
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.ZangiGroup
import com.zalrebex.project.core.services.impl.IConversationPresenter
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.ZangiPermissionUtils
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
import com.zalrebex.project.utils.DateTimeUtils
import com.zalrebex.project.utils.UIUtils

class ConversationView : BaseScreen(), ConversationTitleView.ConversationToolBarDelegate,
    IConversationView, ConversationScreen.ConversationScreenDelegate, ToolbarSearchView.ToolbarSearchViewDelegate,
    VoiceRecordFragment.VoiceRecordListener, ChatStateListener, MessageClickHandler, ExtendedBar.ExtendedBarDelegate,
    GifPreviewFragment.GifPreviewFragmentDelegate, ScreenTabContacts.ScreenTabContactsDelegate,
    FilterableContactsAdapter.FilterableContactsAdapterDelegate, ImageBrowser.BrowserCloseListener,
    BottomSheet.BottomSheetDelegate, LastActivityModel, ZKeyboardHeightObserver {

    internal val currentHandler: Handler = object : Handler() {}
    private var contactIsExist = false
    private var recordTimer: CountDownTimer? = null
    private var recordIconBlinkAnim: ObjectAnimator? = null
    internal var presenter: IConversationPresenter? = null
    private var contactsListFragment: ScreenTabContacts? = null
    private var conversation: Conversation? = null
    private var conversationScreen: ConversationScreen? = null
    private var bottomSheet: BottomSheet? = null
    internal var groupCallIsExist: Boolean = false
    private val mClickCallBacksObj = MClickCallBacks()

    private fun showContactList() {
        synchronized(this) {
            contactsListFragment = ScreenTabContacts()
            contactsListFragment?.registerItemClicksCallBack(mClickCallBacksObj)
            contactsListFragment?.setListener(this)
            // Throws if no conversation is set.
            if (conversation!!.isGroupCall()) {
                contactsListFragment?.setForWhichScreen(ScreenTabContacts.ForWhichScreen.GROUP_CALL, null)
            } else {
                contactsListFragment?.setForWhichScreen(ScreenTabContacts.ForWhichScreen.SINGLE_CHAT, null)
            }
            // The contacts fragment is placed only when the conversation background container is
            // present.
            conversationScreen?.findViewById<LinearLayout>(R.id.conversation_background)?.let {
                activity?.supportFragmentManager?.b()?.n(R.id.conversation_background, contactsListFragment!!, BaseScreen.SCREEN_TYPE.TAB_CONTACTS.toString())?.h()
            }
        }
    }

    private fun showHideJoinButton() {
        val zangiGroup = conversation?.getZangiGroup()
        // Throws if the conversation has no group. Callers must only use this for group
        // conversations.
        val recentByGroupFieldId = ZangiEngine.getInstance().getStorageService().getRecentByGroupFieldId(zangiGroup!!.getFiledId())
        if (recentByGroupFieldId != null) {
            val currentAvSession = AVSession.getCurrentAvSession()
            // If the recent call is the one already in progress, the join line stays hidden.
            if (currentAvSession?.getId() == recentByGroupFieldId.getCallId()) {
                groupCallIsExist = false
                this.hideTvNumberOrEmailTopLine(View.GONE)
            } else if (recentByGroupFieldId.getStartTime() - recentByGroupFieldId.getEndTime() == 0L) {
                groupCallIsExist = true
                this.hideTvNumberOrEmailTopLine(View.VISIBLE)
            } else {
                groupCallIsExist = false
                this.hideTvNumberOrEmailTopLine(View.GONE)
            }
        } else {
            groupCallIsExist = false
            this.hideTvNumberOrEmailTopLine(View.GONE)
        }
        if (conversation != null) {
            updateGroupChatUi(conversation!!)
        }
    }

    internal fun showNotStoredInfo(isNotStoredInfo: Boolean) {
        if (isNotStoredInfo) {
            if (conversationScreen != null)
                conversationScreen?.getEmptyPersonalConvInfoContainer()?.visibility = View.VISIBLE
        } else {
            if (conversationScreen != null)
                conversationScreen?.getEmptyConvInfo()?.visibility = View.VISIBLE
        }
    }

    private fun showSearchBottomView() {
        // In search mode the top line is hidden for unknown contacts or while a joinable group
        // call exists.
        if (!contactIsExist || groupCallIsExist) {
            this.hideTvNumberOrEmailTopLine(View.GONE)
        }
        // Conversations from the server do not show the bottom sheet.
        if (!conversation!!.isFromServer()) {
            bottomSheet?.visibility = View.VISIBLE
        }
        conversationScreen?.isVisibleKickBottomLayout(false)
        bottomSheet?.showBottomSearchView()
        bottomSheet?.getBottomSearchView()?.bringToFront()
    }

    private fun showSoftKeyboard(view: View?) {
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        // Focus is requested before asking for the keyboard, and the keyboard-open flag is set
        // even if the request is ignored.
        view?.requestFocus()
        imm?.showSoftInput(view, 0)
        bottomSheet?.setKeyboardIsOpen(true)
    }

    private fun startConferenceCall(zangiGroup: ZangiGroup) {
        // When permission is already held, the call starts here. Otherwise it starts from the
        // callback once a request grants it, and a denial does nothing.
        if (ZangiPermissionUtils.hasPermission(context, 1001, true, object : ZangiPermissionUtils.StartCallHasPermission {
                    override fun finishedHasPermission() {
                        ConferenceManager.startCall(zangiGroup, true)
                        Engine.getInstance().getScreenService().getArguments()?.putInt(Constants.CALL_SCREEN_STATE, 4)
                    }

                    override fun finishedHasNoPermission() {}
                })) {
            ConferenceManager.startCall(zangiGroup, true)
            Engine.getInstance().getScreenService().getArguments()?.putInt(Constants.CALL_SCREEN_STATE, 4)
        }
    }

    private fun startRecordBlinking() {
        val recordMicIcon = bottomSheet?.get_recordBottomView()?.getRecordMicIcon() ?: return
        // A running animator is cancelled before a new one replaces it, so two blinks never
        // overlap.
        if (recordIconBlinkAnim != null) {
            stopRecordBlinking()
        }

        // Fades from 1 to 0 over 520 ms. With REVERSE and INFINITE repeats, one full blink takes
        // 1,040 ms until cancelled.
        recordIconBlinkAnim = UIUtils.fadeAnimation(bottomSheet?.get_recordBottomView()?.getRecordMicIcon(), 1.0f, 0f, 520)
        recordIconBlinkAnim?.repeatMode = ObjectAnimator.REVERSE
        recordIconBlinkAnim?.repeatCount = ObjectAnimator.INFINITE
        recordIconBlinkAnim?.start()
    }

    @Synchronized
    private fun startRecordTimer() {
        // Stopping first ensures at most one timer runs. It also clears keep-screen-on before a
        // new recording starts.
        stopRecordTimer()
        // With no bottom sheet or screen there is nothing to show, so no timer is created.
        if (bottomSheet == null || conversationScreen == null) {
            return
        }
        // Counts down from 7,200,000 ms (two hours) with a tick every 100 ms, so recording time
        // shown is total minus remaining. For example, 7,195,000 ms remaining gives 5,000 ms
        // elapsed.
        recordTimer = object : CountDownTimer(7200000L, 100) {
            override fun onTick(abc: Long) {
                if (getBottomSheet() == null)
                    return
                val durationTime = DateTimeUtils.millisToShortDHMS(7200000L - abc)
                if (getBottomSheet()?.getRecordBottomView()?.getRecordTimerText() == null)
                    return

                try {
                    // The text is written only when the formatted value changes, so most 100 ms
                    // ticks leave the view alone.
                    if (durationTime != getBottomSheet()?.getRecordBottomView()?.getRecordTimerText()?.text.toString()) {
                        getBottomSheet()?.getRecordBottomView()?.getRecordTimerText()?.text = durationTime
                    }
                } catch (e: Exception) {
                    getBottomSheet()?.getRecordBottomView()?.getRecordTimerText()?.text = durationTime
                }
                var amplitude = 0
                try {
                    // The recorder is checked twice because it can become null between calls. An
                    // NPE is swallowed and leaves amplitude at 0, so the visualizer still gets a
                    // value every tick.
                    if (getRecordService().getMediaRecorder() != null) {
                        val window = activity?.getWindow()
                        // Keep-screen-on is added on every tick while a recorder exists. It is
                        // cleared only in stopRecordTimer.
                        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        if (getRecordService().getMediaRecorder() != null) {
                            amplitude = getRecordService().getMediaRecorder()!!.getMaxAmplitude()
                        }
                    }
                } catch (e: NullPointerException) {
                }
                getConversationScreen()?.getVisualizerView()?.update(amplitude)
            }

            override fun onFinish() {

            }
        }.start()
        // Blinking is posted rather than started directly, so it runs after the current message on
        // this handler's looper.
        currentHandler.post(object : Runnable {
            override fun run() {
                startRecordBlinking()
            }
        })
    }

    private fun stopRecordBlinking() {
        if (recordIconBlinkAnim == null)
            return
        recordIconBlinkAnim?.cancel()
        recordIconBlinkAnim = null
    }

    @Synchronized
    private fun stopRecordTimer() {
        val window = activity?.window
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (recordTimer != null) {
            recordTimer?.cancel()
            recordTimer = null
        }
        if (bottomSheet?.getRecordBottomView()?.getRecordTimerText() != null) {
            val textView = bottomSheet?.getRecordBottomView()?.getRecordTimerText() as TextView
            // The reset to zero duration and the blink stop are posted to the timer view's queue,
            // so they run after any update already queued there.
            textView.post(object : Runnable {
                override fun run() {
                    val durationTime = DateTimeUtils.millisToShortDHMS(0)
                    if (getBottomSheet() != null) {
                        if (getBottomSheet()?.getRecordBottomView()?.getRecordTimerText() != null) {
                            getBottomSheet()?.getRecordBottomView()?.getRecordTimerText()?.text = durationTime
                        }
                    }
                    stopRecordBlinking()
                }
            })
        }
    }

    private fun updateConversationWithNumber(number: String?, emailDisplay: String?, contact: Contact?): Boolean {
        var conv: Conversation?

        if (number == null) return false

        // A number that checkNumber rejects returns false without touching the UI.
        val cleanNumber = checkNumber(number)

        if (cleanNumber != null) {
            // The raw number is tried first, then the cleaned form, so either stored form finds an
            // existing conversation.
            conv = presenter?.getConversationByNumber(number)
            if (conv == null)
                conv = presenter?.getConversationByNumber(cleanNumber)

            // A display email is applied only when non-empty, so an existing one is never cleared.
            if (conv != null && !TextUtils.isEmpty(emailDisplay)) {
                conv.setDisplayEmail(emailDisplay)
            }
            if (conv == null) {
                conv = Conversation()
                if (!TextUtils.isEmpty(emailDisplay)) {
                    conv.setDisplayEmail(emailDisplay)
                }
                if (contact != null) {
                    conv.createSingleChatWithContact(contact, cleanNumber)
                } else {
                    conv.createSingleChat(cleanNumber)
                }
                conv.setLastUpdateDate(System.currentTimeMillis())
                // A new conversation is stored at once so it exists for draft text before any
                // message is sent.
                ZangiEngine.getInstance().storageService.createEmptyConversationForDraftText(conv)
            }
            updateUIWithConversation(conv, false)
            return true
        }
        return false
    }
}
