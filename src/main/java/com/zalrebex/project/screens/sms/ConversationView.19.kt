package com.zalrebex.project.screens.sms

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.Toast
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.adapter.ConversationAdapter
import com.zalrebex.project.adapter.FilterableContactsAdapter
import com.zalrebex.project.bottomPanel.BottomSheet
import com.zalrebex.project.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.enums.SearchBy
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.IConversationPresenter
import com.zalrebex.project.core.services.impl.MessagingService
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.interfaces.ChatStateListener
import com.zalrebex.project.interfaces.MessageClickHandler
import com.zalrebex.project.keypadUtils.ZKeyboardHeightObserver
import com.zalrebex.project.managers.DrawableManager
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
import com.zalrebex.project.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.project.screens.widget.ToolbarSearchView
import com.zalrebex.project.services.impl.MediaRecordAndPlay
import com.zalrebex.project.utils.ProjectUtils
import java.util.Calendar

class ConversationView : BaseScreen(),
    ConversationTitleView.ConversationToolBarDelegate,
    IConversationView,
    ConversationScreen.ConversationScreenDelegate,
    ToolbarSearchView.ToolbarSearchViewDelegate,
    VoiceRecordFragment.VoiceRecordListener,
    ChatStateListener,
    MessageClickHandler,
    ExtendedBar.ExtendedBarDelegate,
    GifPreviewFragment.GifPreviewFragmentDelegate,
    ScreenTabContacts.ScreenTabContactsDelegate, FilterableContactsAdapter.FilterableContactsAdapterDelegate,
    ImageBrowser.BrowserCloseListener, BottomSheet.BottomSheetDelegate, LastActivityModel, ZKeyboardHeightObserver {

    private var mScrollMsgID = 0L
    internal var conversationAdapter: ConversationAdapter? = null

    internal var presenter: IConversationPresenter? = null

    private var bottomSheet: BottomSheet? = null
    private var isViewAppeard = false
    private var searchBy: SearchBy? = null

    private var conversationTitleView: ConversationTitleView? = null
    private var conversationScreen: ConversationScreen? = null
    private var conversation: Conversation? = null
    private var recordState: ChatSensor.RECORD_STATE? = null

    fun setBottomSheet(bottomSheet: BottomSheet?) {
        this.bottomSheet = bottomSheet
    }

    fun setConversation(conversation: Conversation?) {
        this.conversation = conversation
    }

    fun setConversationTitleView(conversationTitleView: ConversationTitleView?) {
        this.conversationTitleView = conversationTitleView
    }

    fun setConversationScreen(conversationScreen: ConversationScreen?) {
        this.conversationScreen = conversationScreen
    }

    /**
     * Acts only when jid belongs to the open conversation. The entry for msgId1 is replaced by the
     * message loaded under msgId2, and the swap is posted to MainApplication.mainHandler rather
     * than run on the caller's thread.
     */
    override fun replaceMessage(jid: String?, msgId1: String, msgId2: String) {
        if (jid == null || conversation?.conversationJid == null) return

        if (conversation?.conversationJid == jid) {
            val m = presenter?.getMessageById(msgId2)
            m?.let { msgWith ->
                MainApplication.mainHandler.post {
                    replaceItem(msgId1, msgWith)
                }
            }
        }
    }


    fun requestOnlineStatus() {
        // A null isGroup fails this check, so only conversations known to be one-to-one request
        // online status.
        if (conversation?.isGroup == false) {
            conversation?.conversationJid?.let {
                val arrayList = ArrayList<String>()
                arrayList.add(conversation?.conversationJid!!)
                MessagingService.requestUsersOnlineStatuses(arrayList)
            }
        }
    }

    override fun saveIncompleteAndDraftText() {
        // Until the view has appeared there is no input to save, so nothing is written.
        if (!isViewAppeard) return
        val text = bottomSheet?.messageInput?.text
        DraftTextManager.saveIncompleteAndDraftText(text, conversation, presenter)
        updateConversationWithMessage(null, conversation?.conversationJid)
    }


    override fun scrollButtonClick() {
        scrollDown()
    }

    private var mSearchedMsgId: Long? = null

    /**
     * Scrolls only while mScrollMsgID is non-negative, then sets it to -1, so each setScrollMsgID
     * call allows one scroll. The scroll is posted to the RecyclerView so it runs after pending
     * layout. If msgId has no adapter position, nothing scrolls.
     */
    fun scrollByMsgId(msgId: Long) {
        if (mScrollMsgID >= 0) {
            conversationScreen?.apply {
                recyclerView.post {
                    conversationAdapter?.getPositionByMsgId(msgId)?.let { recyclerView.scrollToPosition(it) }
                }
            }
            mScrollMsgID = -1
        }
    }

    /**
     * Uses the pending searched id once and clears it, so a later call does nothing until a new
     * search sets it.
     */
    fun scrollToMsgId() {
        if (mSearchedMsgId == null) {
            return
        }

        setScrollMsgID(mSearchedMsgId!!)
        scrollByMsgId(mSearchedMsgId!!)
        mSearchedMsgId = null
    }

    override fun searchByContactClick() {
        conversationScreen?.destroyOldContactFilterListView()
        closeSearchByLayout(false)
        searchBy = SearchBy.CONTACTS

        conversationScreen?.contactFilterListView?.visibility = View.VISIBLE
        conversationScreen?.searchByContactLayout?.visibility = if (conversation?.isGroup == true) View.VISIBLE else View.GONE

    }

    private lateinit var onDateSetListener: DatePickerDialog.OnDateSetListener
    private lateinit var datePickerDialogCancelListener: DialogInterface.OnCancelListener
    private lateinit var datePickerDialogShowListener: DialogInterface.OnShowListener

    override fun searchByDateClick() {
        searchBy = SearchBy.DATE

        val c = Calendar.getInstance()
        // The picker opens on today's date. onDateSetListener and the show and cancel listeners
        // are lateinit and must be assigned before this runs, or access throws. context!! throws
        // if the screen is detached.
        val datePickerDialog = DatePickerDialog(context!!, R.style.DatePickerDialogStyle, onDateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
        // Relabels the positive button and makes the dialog its own click handler, so the date-set
        // path still fires.
        datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, resources.getString(R.string.jump_to_date), datePickerDialog)
        datePickerDialog.setOnShowListener(datePickerDialogShowListener)
        datePickerDialog.setOnCancelListener(datePickerDialogCancelListener)
        datePickerDialog.show()
    }

    override fun seekTo(audioWaveView: AudioWaveView) {
        // MSG_ID is lateinit and must be set before seeking, or access throws.
        getRecordService().seekToPos(getRecordService().outPutFileName, MSG_ID, audioWaveView, audioWaveView.progress.toInt())
    }

    override fun sendButtonClick(selectedItems: List<ImageVideoTransferModel>) {
        // Returns only when there is no conversation and nothing is selected; either alone still
        // sends.
        if (conversation == null && selectedItems.isEmpty()) return
        sendSingleMessage(selectedItems)
    }

    override fun sendEditedMessage() {
        sendEditedMessage(bottomSheet?.editedMessage!!, bottomSheet?.messageInput?.text.toString())
    }

    // messageType: -1 SMS to a GSM number, 0 text, 1 file, 2 audio, 3 sticker, 4 location
    fun sendMessageFromChatScreen(messageType: Int, message: ZangiMessage?, filePath: String, duration: Int, msgId: String, key: String, latitude: Double, longitude: Double) {
        when (messageType) {
            0 -> {
                // Text is capped at 15000 characters; a missing input counts as length 0 and is
                // allowed.
                if ((bottomSheet?.messageInput?.length() ?: 0) <= 15000) {
                    // Edits only when edit mode is on and an edited message exists; otherwise
                    // sends as a new message.
                    if (bottomSheet!=null&& bottomSheet!!.isEditMode && bottomSheet?.editedMessage != null){
                        sendEditedMessage(bottomSheet?.editedMessage!!, bottomSheet?.messageInput?.text.toString())
                    }else{
                        sendMessage1()
                    }
                } else {
                    Toast.makeText(context, resources.getString(R.string.character_limit), Toast.LENGTH_SHORT).show()
                }
            }
            1 -> sendFile(message)
            2 -> sendAudioMessage(filePath, duration, msgId)
            3 -> sendSticker(key)
            4 -> sendLocation(latitude, longitude)
            -1 -> sendSMStoGSM(ZangiEngineUtils.getNumberFromJid(message!!.to), message.msg!!, message.msgId!!)
        }
    }

    fun sendLocation(latitude: Double, longitude: Double) {
        var zangiMessage: ZangiMessage? = null
        if (presenter != null) {
            // Location travels as "latitude*longitude", e.g. 40.18 and 44.51 give "40.18*44.51".
            zangiMessage = presenter!!.sendLocation("$latitude*$longitude", conversation!!.isGroup, "", ConversationManager.mReplyMessage)
        }

        // The reply target is cleared even when nothing was sent, so it never carries over to the
        // next message.
        ConversationManager.mReplyMessage = null
        conversationAdapter?.addItem(zangiMessage)
    }

    override fun sendMessageSeen() {
        conversation?.conversationJid?.let {
            presenter?.sendMessagesSeen(it)
        }
    }

    override fun sendStickerMessage(name: String) {
        // Only the key argument matters for stickers; it carries the sticker name.
        sendMessageFromChatScreen(3, null, "", 0, "", name, 0.0, 0.0)
    }


    private lateinit var MSG_ID: String

    override fun sendTextMessage() {
        sendMessage1()
    }


    override fun sendVoiceButtonClick() {
        // Playback is stopped first so recording and playing never overlap.
        if (getRecordService().getMediaPlayState() == MediaRecordAndPlay.MediaState.IN_PLAY) {
            getRecordService().stopMedia()
        }
        // Sends only from the LOCK or PROCESS record states; any other state ignores the tap.
        if (this.recordState === ChatSensor.RECORD_STATE.LOCK || this.recordState === ChatSensor.RECORD_STATE.PROCESS) {
            setRecordState(ChatSensor.RECORD_STATE.NONE)
            hideRecorderVisualizerView()
            getLottieAnimationView()?.visibility = View.GONE
            bottomSheet?.hideVoicePlayView()
            bottomSheet?.sendImageVoice?.setImageBitmap(DrawableManager.bottomSheetMicIconGray)
            bottomSheet?.sendVoiceLayout?.alpha = 0f

            if (getRecordService().outPutFileName != null && getRecordService().outPutFileName.isNotEmpty()) {
                // Recording is stopped and released before the duration is read from the file.
                getRecordService().stopRecording(null)
                release()
                val duration = getRecordService().getRecordDuration(getRecordService().outPutFileName)
                // Recordings that round to under one second are dropped, not sent.
                if (ProjectUtils.roundDuration(duration) < 1) return
                sendAudioMessage(getRecordService().outPutFileName, ProjectUtils.roundDuration(duration), null)
            }
        }
    }
}
