package com.zalrebex.project.bottomPanel

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.CustomViewGroup
import com.zalrebex.project.Engine
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.call.CallHelper
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.SmileGetterItem
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.ZangiTimer
import com.zalrebex.project.managers.DrawableManager
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ChatSensor
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.project.screens.widget.PasteEditText
import com.zalrebex.project.utils.ProjectUtils
import java.lang.ref.WeakReference

class BottomSheet constructor(context: Context) :
    FrameLayout(context),
    ChatGalleryView.ChatGalleryCallback, ReplyView.ReplyViewDelegate,
    BottomSearchView.BottomSearchViewDelegate, SmileButtonDelegate,
    ChatSmilesView.ChatSmilesViewDelegate, PasteEditText.PasteEditTextDelegate {

    /**
     * The delegate is held weakly, so every call through it is skipped once it has been collected.
     */
    private var delegate: WeakReference<BottomSheetDelegate>? = null

    private var isOutgoingSMS: Boolean = false
    private var isLeftHanded: Boolean = false
    private var isRtl: Boolean = false

    private var conversation: Conversation? = null
    private var dialog: Dialog? = null

    private var keyboardIsOpen: Boolean = false
    private var isGifLayoutEdited: Boolean = false
    private var recordState: ChatSensor.RECORD_STATE? = null

    private var messageInput: PasteEditText? = null
    private var sendButton: ImageView? = null
    internal lateinit var smileButton: SmileButton
    private var sendImageVoice: ImageView? = null
    private var sendVoiceLayout: RelativeLayout? = null
    private var _recordBottomView: RecordBottomView? = null

    private var _bottomSearchView: BottomSearchView? = null

    private var _audioWaveView: AudioWaveView? = null

    /**
     * The waveform view is created on first access. Internal code reads _audioWaveView directly so
     * that it never creates the view just to check it.
     */
    val audioWaveView: AudioWaveView
        get() {
            if (_audioWaveView == null) {
                createAudioWaveView()
            }
            return _audioWaveView!!
        }


    private var mFantasticGroup: CustomViewGroup? = null
    private var chatSmilesView: ChatSmilesView? = null
    private var chatGalleryView: ChatGalleryView? = null
    private var isReplyViewShow: Boolean = false
    private var mReplyView: ReplyView? = null
    private var mReplyMessage: ZangiMessage? = null

    private var typingChecker: ZangiTimer? = null
    private var lastTyping: Long = 0
    private val TYPING_SEND_TIME: Long

    internal var messageInputHintForGif: String? = null
    private var messageInputHint: String? = null

    private var openMenuContainerDrawable: Drawable? = null
    private var centerContainerDrawable: Drawable? = null
    private var cancelGifStateDrawable: Drawable? = null

    private var deviceWidth: Int = 0
    private var newDeviceWidth: Int = 0
    private val containerContainerTopBottomPadding: Int
    private val emotionsButtonPadding: Int
    private var fantasticAndSendPadding: Int = 0
    private var centerContainerLeft: Int = 0
    private var centerContainerRight: Int = 0
    private var centerContainerDrawableLeft: Int = 0
    private var centerContainerDrawableTop: Int = 0
    private var centerContainerDrawableRight: Int = 0
    private var inputWidth: Int = 0
    private var inputWidthRtlGif: Int = 0
    private var messageInputWidth: Int = 0

    // Dims the voice button while a call (app or GSM) is in progress
    private fun transparentInActiveSesion() {
        if (AVSession.hasActiveSession() || ZangiEngine.getInstance().zangiMediaRoutingService.isInGSMCall) {
            sendImageVoice?.alpha = 0.4.toFloat()
            sendVoiceLayout?.alpha = 0f
        } else {
            sendImageVoice?.alpha = 1f
            sendVoiceLayout?.alpha = 0f
        }
    }

    override fun arrowDownClick() {
        delegate?.get()?.arrowDownClick()
    }

    override fun arrowUpClick() {
        delegate?.get()?.arrowUpClick()
    }

    override fun backFromSearch() {
        backToFirstState()
    }

    fun backToFirstState() {
        ConversationManager.activity?.get()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        chatSmilesView?.bottomBar?.setBottomBarState(BottomBar.BottomBarState.SMILE)
        chatSmilesView?.updateViewsVisibility(BottomBar.BottomBarState.SMILE)
        delegate?.get()?.removeGifLayout()
        isGifLayoutEdited = false
        val ss = SpannableStringBuilder()
        // Text holding animated emoji is restored as a highlighted spannable. Plain text is set as
        // it is.
        val hasAnimEmoji = SmileGetterItem.parseEmojisResult(unsendedText.toString(), ss, resources)
        if (hasAnimEmoji) {
            ProjectUtils.highlightText(messageInput, ss, null, TextView.BufferType.SPANNABLE)
        } else {
            // messageInput must exist here, because the !! throws otherwise.
            messageInput!!.setText(unsendedText)
        }
        messageInput?.hint = messageInputHint
        messageInput?.isCursorVisible = true
        // Left-handed and RTL layouts both mirror the bar. For example, with deviceWidth 1080 and
        // centerContainerRight 900, the normal layout sets centerContainerDrawableRight to 180.
        if (!isLeftHanded && !isRtl) {
            centerContainerDrawableTop = containerContainerTopBottomPadding
            centerContainerDrawableRight = deviceWidth - centerContainerRight
        } else {
            centerContainerDrawableLeft = centerContainerRight
            centerContainerDrawableRight = deviceWidth - centerContainerLeft
        }
        dialog?.dismiss()
        _bottomSearchView?.visibility = GONE
        _recordBottomView?.visibility = GONE
        chatSmilesView?.visibility = GONE
        messageInput?.visibility = VISIBLE
        // Outgoing SMS mode never toggles the fantastic group or the send and voice buttons.
        if (!isOutgoingSMS) {
            // Empty input shows the fantastic group and the voice button, while any text shows the
            // send button.
            if (messageInput?.text.isNullOrEmpty()) {
                fantasticGroup?.visibility = View.VISIBLE
                changeSendButtonVisability(false)
                fantasticGroup?.reset()
            } else {
                changeSendButtonVisability(true)
                if (mFantasticGroup != null) {
                    fantasticGroup?.visibility = View.GONE
                }
            }
        }

        messageInput?.isEnabled = true

        smileButton.tag = SmileTag.SMILE
        centerContainerDrawable = DrawableManager.bottomSheetCenterContainerDrawable
        openMenuContainerDrawable = DrawableManager.bottomSheetOpenMenuContainerDrawable
        cancelGifStateDrawable = null
    }

    /**
     * This must run first, because newDeviceWidth is compared right after it. Views are rebuilt
     * only when the width changed, so a change in height alone does not recreate them.
     */
    fun changeConfiguration() {
        getScreenAndViewDiffHeight()
        if (newDeviceWidth != deviceWidth) {
            deviceWidth = newDeviceWidth
            reCreateView()
            chatSmilesView?.recreateView(deviceWidth)
        }
    }

    /**
     * When hideBottom is true the bar switches to the GIF state: the text is cleared, the GIF hint
     * is shown and the voice button is shown. messageInputWidth resets to inputWidth on every call
     * and is overridden only in the mirrored GIF state.
     */
    fun changeMessageInputUi(hideBottom: Boolean) {
        messageInputWidth = inputWidth
        if (hideBottom) {
            messageInput?.text = null
            messageInput?.hint = messageInputHintForGif
            if (!isRtl && !isLeftHanded) {
                centerContainerDrawableRight = deviceWidth - fantasticAndSendPadding
            } else {
                centerContainerDrawableLeft = fantasticAndSendPadding
                // The width is computed once and cached, with 0 meaning not yet computed, so later
                // width changes keep the old value. It reduces to centerContainerDrawableRight -
                // dpToPx(35) - emotionsButtonPadding - centerContainerDrawableLeft - padding,
                // using whatever centerContainerDrawableRight was last set to. For example, 900 -
                // 105 - 100 - 150 - 20 = 525.
                if (inputWidthRtlGif == 0) {
                    inputWidthRtlGif =
                        deviceWidth - emotionsButtonPadding - (centerContainerDrawableLeft + (context?.resources?.getDimension(
                            R.dimen.padding
                        )?.toInt() ?: 0) - 0) - (deviceWidth - (centerContainerDrawableRight - (ProjectUtils.dpToPx(
                            35
                        ))))
                }
                messageInputWidth = inputWidthRtlGif
            }
            if (mFantasticGroup != null) {
                fantasticGroup?.visibility = View.GONE
            }
            changeSendButtonVisability(false);
        } else {
            if (!isLeftHanded && !isRtl) {
                centerContainerDrawableTop = containerContainerTopBottomPadding
                centerContainerDrawableRight = deviceWidth - centerContainerRight
            } else {
                centerContainerDrawableLeft = centerContainerRight
                centerContainerDrawableRight = deviceWidth - centerContainerLeft
            }
            delegate?.get()?.removeGifLayout()
            isGifLayoutEdited = false
            // The hint stays empty while the recording bar is visible.
            messageInput?.hint =
                if (_recordBottomView != null && _recordBottomView?.visibility == View.VISIBLE) "" else messageInputHint
            cancelGifStateDrawable = null
            openMenuContainerDrawable = DrawableManager.bottomSheetOpenMenuContainerDrawable
            // With the keyboard open the button offers smiles. Otherwise any tag other than SMILE
            // becomes KEYBOARD.
            if (keyboardIsOpen) {
                smileButton.tag = SmileTag.SMILE
            } else if (smileButton.tag != SmileTag.SMILE) {
                smileButton.tag = SmileTag.KEYBOARD
            }
            if (!isOutgoingSMS) {
                if (!TextUtils.isEmpty(messageInput?.text)) {
                    sendButton?.scaleX = 1f
                    sendButton?.scaleY = 1f
                    changeSendButtonVisability(true)
                    if (mFantasticGroup != null) {
                        fantasticGroup?.visibility = View.GONE
                    }
                    sendButton?.invalidate()
                } else {
                    changeSendButtonVisability(false)
                    fantasticGroup?.visibility = View.VISIBLE
                }
            }
        }

        // This runs after either branch. A visible recording bar wins over a visible waveform, and
        // both clear the smile tag. Only the recording bar also drops centerContainerDrawable.
        if (_recordBottomView != null && _recordBottomView?.visibility == View.VISIBLE) {
            smileButton.tag = SmileTag.NONE
            openMenuContainerDrawable = null
            centerContainerDrawable = null
        } else if (_audioWaveView != null && _audioWaveView?.visibility == View.VISIBLE) {
            smileButton.tag = SmileTag.NONE
            openMenuContainerDrawable = null
        }
    }

    /**
     * This does nothing for outgoing SMS. The send image is refreshed before the send button is
     * shown.
     */
    fun changeSendButtonVisability(isText: Boolean) {
        if (isOutgoingSMS) {
            return
        }
        if (isText) {
            changeSendButtonImage()
        }
        if (isText) {
            sendButton?.visibility = View.VISIBLE
            sendImageVoice?.visibility = View.GONE
        } else {
            sendImageVoice?.visibility = View.VISIBLE
            sendButton?.visibility = View.GONE
        }
    }

    /**
     * Returns false when the number is blocked, after showing the blocked alert. Returns true when
     * the action may go ahead. Null numbers and numbers of one character or fewer are never looked
     * up.
     */
    fun checkNumberIsBlocked(number: String?): Boolean {
        if (number != null && number.length > 1) {
            if (Engine.getInstance().zangiBlockContactService.getZangiBlockNumber(number) != null) {
                CallHelper.blockedContactCallOrSendMessageAlert(ConversationManager.activity?.get(), number, null)
                return false
            }
        }
        return true
    }

    /**
     * The fantastic group is created only once, and never for outgoing SMS.
     */
    fun configureFantasticGroup() {
        if (!isOutgoingSMS && mFantasticGroup == null) {
            sendButton?.visibility = GONE
            changeSendButtonImage()
            createFantasticGroup()
        }
    }

    fun configureRecordCancelView() {
        // In LOCK state the slide hint turns into a tappable Cancel button with no arrow.
        if (recordState == ChatSensor.RECORD_STATE.LOCK) {
            recordBottomView.recordCancelText!!.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            recordBottomView.recordCancelText!!.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.app_main_color,
                )
            )
            recordBottomView.recordCancelText!!.setText(R.string.cancel)
            recordBottomView.recordCancelText!!.isAllCaps = true
            recordBottomView.recordCancelText!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The typed text is saved before the delegate cancels the recording.
                    correctMessageInput()
                    delegate?.get()?.onRecordCancel()
                    mFantasticGroup?.removeTransparentLayout()
                }
            })

        } else {
            // RTL and left-handed cancel each other out, so both together place the arrow as
            // neither does.
            if (isRtl) {
                if (isLeftHanded) {
                    recordBottomView.recordCancelText!!.setCompoundDrawablesWithIntrinsicBounds(R.drawable.cancel_left, 0, 0, 0)
                } else {
                    recordBottomView.recordCancelText!!.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cancel_right, 0)
                }
            } else {
                if (isLeftHanded) {
                    recordBottomView.recordCancelText!!.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cancel_right, 0)
                } else {
                    recordBottomView.recordCancelText!!.setCompoundDrawablesWithIntrinsicBounds(R.drawable.cancel_left, 0, 0, 0)
                }
            }
            recordBottomView.recordCancelText?.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.slide_to_cancel_color,
                )
            )
            recordBottomView.recordCancelText?.setText(R.string.cancel_recording_text)
            recordBottomView.recordCancelText?.gravity = Gravity.CENTER
            recordBottomView.recordCancelText?.isAllCaps = false
            // The listener is removed so the slide hint is not clickable outside LOCK state.
            recordBottomView.recordCancelText?.setOnClickListener(null)
        }
    }

    /**
     * Saves the current input as unsendedText, using an empty string when there is no input or no
     * text.
     */
    fun correctMessageInput() {
        var gifText: CharSequence? = messageInput?.text
        if (messageInput == null || gifText == null) {
            gifText = ""
        }
        unsendedText = gifText
        messageInput?.hint = messageInputHint
        messageInput?.isCursorVisible = true
    }

    override fun cursorIsMoved() {
        // Tag suggestions apply only to group chats outside search mode, with one chooser per
        // conversation.
        if (conversation?.isGroup == true && delegate?.get()?.let { !it.isConversationInSearchMode } == true) {
            val tagChooseViewController =
                GroupMemberTagChooseViewController.map[conversation]
            tagChooseViewController?.cursorIsMoved()
        }
    }

    /**
     * Only these references are dropped. Other view fields keep pointing at the removed children.
     */
    fun deleteAll() {
        mReplyView = null
        chatSmilesView = null
        chatGalleryView = null
        this.removeAllViews()
    }

    override fun deleteClick() {
        // A backspace key-down is sent so the input deletes exactly as a typed key would.
        messageInput?.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
    }

    /**
     * Nothing happens unless a reply view is shown. After removal, setItemsParams lays out the
     * remaining items again.
     */
    fun deleteReplyView() {
        if (isReplyViewShow) {
            if (mReplyMessage != null) {
                mReplyMessage = null
            }
            if (mReplyView?.parent != null) {
                removeView(mReplyView)
            }
            mReplyView = null
            isReplyViewShow = false
            setItemsParams()
        }
    }

    fun didTextChangePause() {
        // The checker is invalidated before typingChecker is tested below.
        invalidateTypingChecker()
        // Typing is sent only if the last keystroke was within TYPING_SEND_TIME, the SHOW_TYPING
        // setting is on (it defaults to true), no checker is pending and the input is not empty.
        if (SystemClock.elapsedRealtime() - lastTyping < TYPING_SEND_TIME && BaseScreen.getStorageService().getBooleanSetting("SHOW_TYPING", true)) {
            if (typingChecker == null && !TextUtils.isEmpty(messageInput!!.text)) {
                sendTyping()
            }
        }
    }
}
