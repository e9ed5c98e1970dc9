package com.zalrebex.project.bottomPanel

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import com.zalrebex.project.CustomViewGroup
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.SmileGetterItem
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.ZangiTimer
import com.zalrebex.project.hide
import com.zalrebex.project.isShow
import com.zalrebex.project.managers.DrawableManager
import com.zalrebex.project.screens.ChatSensor
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.ConversationScreen
import com.zalrebex.project.screens.gifs.GifLinearLayout
import com.zalrebex.project.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.project.screens.widget.PasteEditText
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.utils.SimpleTextView

import java.lang.ref.WeakReference

class BottomSheet : FrameLayout,
        ChatGalleryView.ChatGalleryCallback,
        ReplyView.ReplyViewDelegate,
        BottomSearchView.BottomSearchViewDelegate,
        SmileButtonDelegate, ChatSmilesView.ChatSmilesViewDelegate,
        PasteEditText.PasteEditTextDelegate {

    private var deviceWidth = 0
    private var isLeftHanded: kotlin.Boolean = false
    var isVoiceEnable = false
    var isSendTyping = false
    var recordState: ChatSensor.RECORD_STATE? = null

    var isOutgoingSMS = false
    private var isLandScapeMode: kotlin.Boolean = false

    val TYPING_SEND_TIME: Long
    val TYPING_PROGRESS_WAITING: Long
    var typingChecker: ZangiTimer? = null
    var lastTyping: Long = 0
        protected set
    var mFantasticGroup: CustomViewGroup? = null
        private set
    val fantasticGroup: CustomViewGroup?
        get() {
            if (mFantasticGroup == null) {
                createFantasticGroup()
            }
            return mFantasticGroup
        }
    @JvmField
    var fireAfterChange = false
    var sendButton: ImageView? = null
        private set
    var keyboardIsOpen = false
    var mReplyView: ReplyView? = null
        private set
    var mReplyMessage: ZangiMessage? = null
        private set
    var editContainerHeight: Int = 0
        private set
    private var editMessageContainer: EditView? = null
    var isReplyViewShow = false
        private set
    var replyMinHeight: Int = 0
        private set
    var replyMaxHeight: Int = 0
        private set
    var replyTopBottomPadding: Int = 0
        private set
    var replyHeight: Int = 0
        private set

    var sendVoiceLayout: RelativeLayout? = null
        private set
    var sendImageVoice: ImageView? = null
        private set
    var playVoiceFile: BitmapDrawable? = null
        private set
    private var deleteVoiceFile: BitmapDrawable? = null
    var pauseVoiceFile: BitmapDrawable? = null
        private set
    private var centerContainerDrawable: Drawable? = null
    private var cancelGifStateDrawable: Drawable? = null

    var isGifLayoutEdited = false
        private set

    private var mSmileLength = 0
    private var inputTextLayout: StaticLayout? = null
    private var messageInputHint: String? = null

    var messageInput: PasteEditText? = null
        private set
    @JvmField
    var smileButton: SmileButton? = null
    private var openMenuContainerDrawable: Drawable? = null
    var dialog: Dialog? = null
        private set
    var mKeyBoardHeight: Int = 0
        private set

    var delegate: WeakReference<BottomSheetDelegate>? = null
    var conversationScreen: ConversationScreen? = null

    var _bottomSearchView: BottomSearchView? = null
        private set
    @JvmField
    var _gifsLinearLayout: GifLinearLayout? = null

    var isTouchEmoji = false
    var chatSmilesView: ChatSmilesView? = null
        private set

    var conversation: Conversation? = null
        private set
    private var deletedEmojiCount: Int = 0

    override val bottomPadding: Int
        get() {
            var padding = 0
            // The reply view and the edit container each add replyMinHeight, so both being visible
            // adds it twice.
            mReplyView?.let {
                if (it.visibility == View.VISIBLE) {
                    padding += replyMinHeight
                }
            }
            editMessageContainer?.let {
                if (it.visibility == View.VISIBLE) {
                    padding += replyMinHeight
                }
            }
            _gifsLinearLayout?.let {
                chatSmilesView?.getBottomBar()?.let { bottomBar ->

                    if (it.visibility == View.VISIBLE && bottomBar.getBottomBarState() == BottomBar.BottomBarState.GIF && !keyboardIsOpen && isLandScapeMode) {
                        padding += ProjectUtils.dpToPx(100)
                    }
                }
            }
            return padding
        }


    fun getBottomSearchView(): BottomSearchView {
        if (_bottomSearchView == null) {
            _bottomSearchView = BottomSearchView(context)
            // Held weakly, and the view is added as a child only once, on first call.
            _bottomSearchView?.setDelegate(WeakReference(this))
            this.addView(_bottomSearchView)
        }
        return _bottomSearchView!!
    }

    override fun getCurrentWidth(): Int {
        return deviceWidth
    }

    override fun getScreenWidth(): Int {
        return deviceWidth
    }

    var _audioWaveView: AudioWaveView? = null
        private set
    private var _voiceTimeText: SimpleTextView? = null
    var _recordBottomView: RecordBottomView? = null
        private set

    val gifsLinearLayout: GifLinearLayout
        get() {
            if (_gifsLinearLayout == null) {
                // The layout is taken from the delegate on first use, so the delegate must be set
                // and still alive, or this throws. Every read also makes the layout visible.
                _gifsLinearLayout = delegate!!.get()!!.gifLayout
            }
            _gifsLinearLayout?.visibility = View.VISIBLE
            return _gifsLinearLayout!!
        }

    fun getMessageInputSingleLineHeight(deviceWidth: Int): Int? {
        // Laying out an empty string with the input's paint gives the height of one empty line at
        // the given width.
        inputTextLayout = StaticLayout("", 0, 0, messageInput?.paint, deviceWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0.0f, false)
        return inputTextLayout?.height
    }

    fun getRecordBottomView(): RecordBottomView {
        if (_recordBottomView == null) {
            _recordBottomView = RecordBottomView(context, isLeftHanded)
            addView(_recordBottomView)
            // Registered as the cancel layout only if the fantastic group already exists. A group
            // created later does not get it here.
            mFantasticGroup?.setCancelLayout(_recordBottomView)
        }
        return _recordBottomView!!
    }

    val voiceTimeText: SimpleTextView
        get() {
            if (_voiceTimeText == null) {
                createVoiceTimeText()
            }
            return _voiceTimeText!!
        }


    val unsendedText: CharSequence
        get() = messageInput!!.text ?: ""

    var lastText: String? = null
        protected set
    var draftText: String? = null
        protected set
    private var _editedMessage: ZangiMessage? = null
    val editedMessage: ZangiMessage?
        get() = _editedMessage

    val text: CharSequence
        get() = messageInput!!.text ?: ""

    fun hideBottomSearchView() {
        _bottomSearchView?.visibility = View.GONE
    }

    fun hideKeyboardAndChatSmileView() {
        delegate?.get()?.hideKeyPadFromBottomSheet(messageInput)
        chatSmilesView?.hide()
    }

    fun hideVoicePlayView() {
        _recordBottomView?.visibility = View.GONE
        _audioWaveView?.visibility = View.GONE
        _voiceTimeText?.visibility = View.GONE
        playVoiceFile = null
        deleteVoiceFile = null
        pauseVoiceFile = null

        // Leaving the voice view while in the GIF state also reverts to SMILE, drops the GIF
        // layout and clears the GIF query from the input.
        if (chatSmilesView?.getBottomBar()?.getBottomBarState() == BottomBar.BottomBarState.GIF) {
            chatSmilesView?.getBottomBar()?.setBottomBarState(BottomBar.BottomBarState.SMILE)
            delegate?.get()?.removeGifLayout()
            isGifLayoutEdited = false
            messageInput?.setText(null)
            messageInput?.hint = messageInputHint
        }
        chatSmilesView?.visibility = View.GONE
        messageInput?.visibility = View.VISIBLE
        if (!isOutgoingSMS) {
            val text = messageInput?.text
            // Empty input shows the fantastic group. Otherwise the send button is shown instead.
            if (text.isNullOrEmpty()) {
                sendButton?.alpha = 1f
                fantasticGroup?.visibility = View.VISIBLE
                fantasticGroup?.reset()
                changeSendButtonVisability(false)
            } else {
                // Checks the backing field so the group is not created just to be hidden.
                if (mFantasticGroup != null) {
                    fantasticGroup?.visibility = View.GONE
                }
                changeSendButtonVisability(true)
            }
        }
        messageInput?.isEnabled = true
        smileButton!!.setTag(SmileTag.SMILE)
        centerContainerDrawable = DrawableManager.getBottomSheetCenterContainerDrawable()
        openMenuContainerDrawable = DrawableManager.getBottomSheetOpenMenuContainerDrawable()
        ConversationManager.hasVoiceDraft = false
    }


    fun initReplyView(context: Context, message: ZangiMessage, _charSequence: CharSequence) {
        mReplyMessage = message
        // A reply and an edit are mutually exclusive, so starting a reply drops any edited
        // message.
        setEditedMessage(null)
        // Any old reply view is removed first, so at most one is attached.
        if (mReplyView?.parent != null) {
            this.removeView(mReplyView)
            mReplyView = null
        }
        mReplyView = ReplyView(context, message.messageType.value, message.imageUrl)
        mReplyView?.setDelegate(this)
        mReplyView?.configureView(message, _charSequence)
        // Item params are set before the view is added, so its first layout uses them.
        setItemsParams()
        addView(mReplyView)
        delegate?.get()?.showKeyPadFromBottomSheet(messageInput)
    }

    fun invalidateTypingChecker() {
        if (typingChecker != null) {
            // The timer is cancelled and purged before being dropped, so no queued typing task
            // still runs.
            typingChecker?.cancel()
            typingChecker?.purge()
            typingChecker = null
        }
    }

    fun isEditMode(): Boolean {
        return editMessageContainer?.isShow() == true
    }

    fun isVoiceViewVisible(): Boolean {
        // True when at least one of the three voice views exists and is visible.
        return !((_audioWaveView == null || _audioWaveView?.visibility != View.VISIBLE) && (_recordBottomView == null || _recordBottomView?.visibility != View.VISIBLE) &&
                (_voiceTimeText == null || _voiceTimeText?.visibility != View.VISIBLE))
    }

    // When a single char of a multi-char smile is erased, removes the rest of that smile.
    fun messageInputAfterTextChanged(editable: Editable?) {
        if (mSmileLength == 0) {
            return
        }
        if (TextUtils.isEmpty(editable)) {
            return
        }
        // Cleared while this method edits the text itself and set back afterwards, so listeners
        // can tell its own delete from user input.
        fireAfterChange = false
        // Removes the rest of a smile after one of its chars was erased. With a 4-char smile and
        // the cursor at 10 after the erase, chars 7 to 10 go, leaving no partial smile.
        val forwardDeleteAtCursor = messageInput!!.selectionStart - (mSmileLength - 1)
        val deletePoint = messageInput!!.selectionStart
        // Only a single-char removal (deletedEmojiCount == 1) triggers the cleanup, and only when
        // the emoji back key did not already remove the whole smile.
        if (forwardDeleteAtCursor >= 0 && !ZangiEngine.getInstance().isEmojiBackPressed && deletedEmojiCount == 1) {
            messageInput?.text?.delete(forwardDeleteAtCursor, deletePoint)
        }
        // Reset on every pass, so the flag covers only one change.
        ZangiEngine.getInstance().isEmojiBackPressed = false
        fireAfterChange = true
    }

    fun messageInputBeforeTextChanged(s: CharSequence?, count: Int, after: Int) {
        mSmileLength = 0
        // count greater than after means chars are being removed. Only then is the smile length
        // before the cursor measured, and on insertions it stays 0.
        if (count - after > 0) {
            val cursorPosition = messageInput!!.selectionStart
            // With the cursor at the end the whole text is scanned. Otherwise only the part before
            // the cursor is scanned, since that is where the erased char sits.
            mSmileLength = if (cursorPosition == s!!.length) {
                SmileGetterItem.getLastSmileLength(s.toString())
            } else {
                SmileGetterItem.getLastSmileLength(s.subSequence(0, cursorPosition).toString())
            }
        }
        // Read by messageInputAfterTextChanged to limit the cleanup to single-char deletes.
        deletedEmojiCount = count
    }

    fun messageInputOnTextChanged(text: CharSequence?) {
        if (text?.toString()?.isEmpty() == true) {
            messageInput!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f)
        } else {
            messageInput!!.setTextSize(18.0f)
        }

        // Input is limited to 15000 characters
        if (text?.toString()?.length ?: 0 > 15000) {
            // Over-long input is cut back to the first 15000 chars. The early return skips the
            // typing checker and button updates for this pass.
            val st = text.toString().substring(0, 15000)
            setText(st)
            messageInput?.setSelection(text.toString().length)
            Toast.makeText(context, context?.resources?.getString(R.string.character_limit), Toast.LENGTH_SHORT).show()
            return
        }
        if (!TextUtils.isEmpty(messageInput!!.text)) {
            createTypingChecker()
        }
        if (!isOutgoingSMS) {
            // In the GIF state, with the cancel drawable set, both the send and voice controls and
            // the fantastic group stay hidden whatever the text.
            if (chatSmilesView?.getBottomBar()?.getBottomBarState() == BottomBar.BottomBarState.GIF && cancelGifStateDrawable != null) {
                sendAndVoiceButtonsVisibility(false)
                fantasticGroup?.visibility = View.GONE
            } else {
                // In edit mode the send button always stays visible, even for empty text.
                // Otherwise it shows only for non-empty text outside the GIF state.
                if (!isEditMode()) {
                    if (!TextUtils.isEmpty(text)) {
                        if (chatSmilesView?.getBottomBar()?.getBottomBarState() != BottomBar.BottomBarState.GIF) {
                            sendAndVoiceButtonsVisibility(true)
                        } else {
                            sendAndVoiceButtonsVisibility(false)
                        }
                    } else {
                        sendAndVoiceButtonsVisibility(false)
                    }
                } else {
                    sendAndVoiceButtonsVisibility(true)
                }
            }
        }
        invalidate()
    }
}
