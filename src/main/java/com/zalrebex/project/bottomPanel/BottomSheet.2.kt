package com.zalrebex.project.bottomPanel

import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.InputType
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.StaticLayout
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.project.CustomViewGroup
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.SmileGetterItem
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.ZangiTimer
import com.zalrebex.project.emojies.Emoji
import com.zalrebex.project.managers.DrawableManager
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.widget.PasteEditText
import com.zalrebex.project.utils.ProjectUtils
import java.lang.ref.WeakReference

/**
 * Input bar at the bottom of a chat. It holds the message field, the send button and, for chats
 * that are not outgoing SMS, a voice-record group, and it passes user actions to the delegate.
 */
class BottomSheet : FrameLayout, ChatGalleryView.ChatGalleryCallback, ReplyView.ReplyViewDelegate, BottomSearchView.BottomSearchViewDelegate, SmileButtonDelegate, ChatSmilesView.ChatSmilesViewDelegate, PasteEditText.PasteEditTextDelegate {
    private var smileButton: SmileButton? = null
    private var _recordBottomView: RecordBottomView? = null
    private var isSendTyping = false
    private var lastTyping: Long = 0
    /**
     * Millisecond threshold compared with the time since lastTyping in createTypingChecker. Being
     * a val, it stays fixed for the life of the view.
     */
    private val TYPING_SEND_TIME: Long
    private var typingChecker: ZangiTimer? = null
    private var sendButton: ImageView? = null
    private var sendImageVoice: ImageView? = null
    private var sendVoiceLayout: RelativeLayout? = null
    private var isGifLayoutCancled = false
    private var isVoiceEnable = false
    private var isRtl = false
    private var isOutgoingSMS = false

    private var shadowView: View? = null

    var typeCallback: Int = 0
    private var chatSmilesView: ChatSmilesView? = null
    private var conversation: Conversation? = null
    private var mFantasticGroup: CustomViewGroup? = null
    private var thisHeight = 0
    private var isGifLayoutEdited = false
    /**
     * Held weakly so the sheet never keeps its delegate alive. Every call goes through get() and
     * is skipped once the delegate has been collected.
     */
    private var delegate: WeakReference<BottomSheetDelegate>? = null
    private var messageInputHint: String? = null
    private var messageInput: PasteEditText? = null
    private var bottomSheetMinHeight = 0
    private var inputTextLayout: StaticLayout? = null

    /**
     * Does nothing for outgoing SMS or when the group already exists, so calling it again is
     * harmless.
     */
    private fun createFantasticGroup() {
        if (isOutgoingSMS) {
            return
        }
        if (mFantasticGroup != null) {
            return
        }
        mFantasticGroup = CustomViewGroup(context)
        mFantasticGroup!!.bottomSheet = WeakReference(this)
        mFantasticGroup!!.clipChildren = false
        mFantasticGroup!!.isEnabled = isVoiceEnable()
        // Both helpers add their views through mFantasticGroup?., so they must run after the group
        // is assigned. Otherwise their views would never be attached.
        createSendVoiceLayout()
        createSendImageVoice()
        // While a call session is active, the mic is dimmed and the voice layout is made fully
        // transparent.
        if (AVSession.hasActiveSession()) {
            sendImageVoice!!.alpha = 0.4f
            sendVoiceLayout!!.alpha = 0.0f
        }
        mFantasticGroup!!.setCancelLayout(_recordBottomView)
        mFantasticGroup!!.setOnEventListener(
            object : CustomViewGroup.OnEventListener {
                override fun onViewDragStateChanged(stateType: Int) {
                    getDelegate()?.get()?.onRecordViewDragStateChanged(stateType)
                }

                override fun onCanceled() {
                    getDelegate()?.get()?.onRecordViewCanceled()
                }

                override fun onLocked() {
                    getDelegate()?.get()?.onRecordLocked()
                }

                override fun onTouchDown() {
                    getDelegate()?.get()?.onRecordTouchDown()
                }

                override fun onTouchUp() {
                    getDelegate()?.get()?.onRecordTouchUp()
                }

                override fun onStopButtonClick(view: LottieAnimationView) {
                    getDelegate()?.get()?.onRecordStopButtonClick(view)
                }
            },
        )
        addView(mFantasticGroup)
    }

    var pastedText: String? = null

    /**
     * Measures the current input text at the given width, with no extra line spacing. It always
     * returns true.
     */
    private fun createInputTextLayout(width: Int): Boolean {
        val editable = messageInput?.text
        inputTextLayout = StaticLayout(
            editable,
            0,
            messageInput?.text?.length ?: 1,
            messageInput?.paint,
            width,
            Layout.Alignment.ALIGN_NORMAL,
            1.0f, 0.0f, false,
        )
        return true
    }

    private fun createMessageInput() {
        messageInput = PasteEditText(context)
        messageInput!!.setDelegate(WeakReference(this))
        messageInput!!.setPadding(ProjectUtils.dpToPx(1), ProjectUtils.dpToPx(1), ProjectUtils.dpToPx(1), ProjectUtils.dpToPx(1))
        messageInput!!.id = R.id.message_input
        messageInput!!.setBackgroundColor(Color.TRANSPARENT)
        messageInput!!.isCursorVisible = true
        // Posted so focus is requested after this setup and addView have finished.
        MainApplication.mainHandler.post(object : Runnable {
            override fun run() {
                messageInput!!.requestFocus()
            }
        })
        messageInput!!.hint = messageInputHint
        // IME_FLAG_NO_ENTER_ACTION makes Enter insert a newline rather than fire the send action.
        // NO_EXTRACT_UI keeps the keyboard from opening a full-screen editor.
        messageInput!!.imeOptions = EditorInfo.IME_FLAG_NO_ENTER_ACTION or EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_ACTION_SEND
        messageInput!!.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        messageInput!!.maxLines = 5
        messageInput!!.setEllipsize(TextUtils.TruncateAt.END)
        messageInput!!.setTextColor(ContextCompat.getColor(context, R.color.app_gray_1))
        messageInput!!.setHintTextColor(ContextCompat.getColor(context, R.color.message_input_hint_color))
        messageInput!!.textSize = 18f
        messageInput!!.editTextPasteListenerHelper(object : PasteEditText.OnCutCopyPasteListener {
            override fun onKeyPreIme(keyCode: Int, event: KeyEvent?) {
                // Reacts only to the release of Back. The smile or GIF state is reset only if the
                // keyboard was open, but the keyboard is marked closed either way.
                if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.action == KeyEvent.ACTION_UP) {
                    if (getKeyboardIsOpen()) {
                        backToFirstState()
                    }
                    setKeyboardIsOpen(false)
                }
            }

            override fun onPaste() {
                val emojiSpanned = SpannableStringBuilder()
                // Text whose emoji codes parse is highlighted as spans. Any other text has its
                // emoji replaced at a 25 dp size.
                if (SmileGetterItem.parseEmojisResult(pastedText, emojiSpanned, resources)) {
                    ProjectUtils.highlightText(messageInput, emojiSpanned, null, TextView.BufferType.SPANNABLE)
                } else {
                    messageInput!!.setText(Emoji.replaceEmoji(pastedText, messageInputFontMetrics, ProjectUtils.dpToPx(25), false))
                }
                // Moves the caret to the end of the pasted text. A failure is logged and the paste
                // is kept.
                try {
                    messageInput!!.setSelection(messageInput!!.text?.length ?: 0)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun saveIncompleteAndDraftText() {
                getDelegate()?.get()?.saveIncompleteAndDraftText()
            }
        })

        messageInput!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val chatSmilesView = getChatSmilesView()
                // While the bottom bar shows GIFs, the GIF layout is reopened unless the keyboard
                // is already open and the layout was edited.
                if (chatSmilesView?.bottomBar?.bottomBarState == BottomBar.BottomBarState.GIF) {
                    if (!getKeyboardIsOpen() || !isGifLayoutEdited()) openGifLayout()
                } else {
                    if (getChatSmilesView()?.bottomBar?.bottomBarState == BottomBar.BottomBarState.SEARCHEMOJI) getChatSmilesView()?.bottomBar?.setBottomBarState(BottomBar.BottomBarState.SMILE)
                    isGifLayoutCancled = false
                }
                smileButton!!.tag = SmileTag.SMILE
                // With the smiles panel visible and the sheet taller than its minimum, the window
                // pans instead of resizing, so the panel is not squeezed.
                if (getChatSmilesView() != null && getChatSmilesView()!!.visibility == VISIBLE && thisHeight > bottomSheetMinHeight) {
                    ConversationManager.getActivity()?.get()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
                } else {
                    ConversationManager.getActivity()?.get()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                }
                setKeyboardIsOpen(true)
                messageInput?.isFocusableInTouchMode = true
            }
        })

        messageInput!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(charSequence: CharSequence?, p1: Int, p2: Int, p3: Int) {
                smileButton!!.lockSmileTag()
                // The send-button state depends on the text with all whitespace removed. An empty
                // input also ends up as "" here, so the third branch is reached only when
                // charSequence is null.
                val tmpString = charSequence?.toString()?.replace("\\s+".toRegex(), "")
                if (!TextUtils.isEmpty(tmpString)) {
                    typeCallback = 1
                    changeSendButtonVisability(isOutgoingSMS())
                } else if (tmpString == "") {
                    typeCallback = 1
                    // In LTR, true only when the text is exactly one whitespace character, e.g. "
                    // ", or when the chat is outgoing SMS.
                    changeSendButtonVisability((!isRtl && (charSequence?.length?.compareTo(1) ?: 0) == 0) || isOutgoingSMS())
                } else if (charSequence == null || charSequence.isEmpty()) changeSendButtonVisability((!isRtl) || isOutgoingSMS())

                if (!TextUtils.isEmpty(charSequence)) {
                    // Posted so the emoji spans are applied after this watcher returns, not while
                    // the edit is still in progress.
                    MainApplication.mainHandler.post {
                        val emojiSpanned = SpannableStringBuilder()
                        if (SmileGetterItem.parseEmojisResult(charSequence?.toString(), emojiSpanned, resources)) {
                            ProjectUtils.highlightText(messageInput, emojiSpanned, null, TextView.BufferType.SPANNABLE)
                            typeCallback = 1
                        }
                        messageInput?.movementMethod = LinkMovementMethod()
                    }
                }
                correctMessageInput()
            }

            override fun afterTextChanged(p0: Editable?) {
                // Runs on every change, before the conversation checks below can return early.
                createTypingChecker()

                if (conversation == null) {
                    return
                }
                // Continues only when checkNumberIsBlocked returns true and the chat is neither a
                // conference nor a mega group.
                val isNumberBlocked = checkNumberIsBlocked(conversation!!.e164number)
                if (!isNumberBlocked) {
                    return
                }
                if (conversation!!.isConference || conversation!!.isMegaGroup) {
                    return
                }
                val ed = createInputTextLayout(getWidth())
                if (ed) {
                    inputTextLayout = null
                }
            }
        })

        addView(messageInput)
    }

    /**
     * Does nothing if the button exists. Non-SMS chats start with the mic icon, and outgoing SMS
     * in RTL uses the left-pointing send icon.
     */
    private fun createSendButton() {
        if (sendButton != null) {
            return
        }
        sendButton = ImageView(context)
        sendButton!!.id = R.id.send_button
        if (AVSession.hasActiveSession()) {
            sendButton!!.alpha = 0.4f
        }
        if (!isOutgoingSMS) {
            sendButton!!.setImageBitmap(DrawableManager.getBottomSheetMicIconGray())
        } else {
            if (isRtl) {
                // View.setForeground needs API 23, so older devices set the image instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    sendButton!!.foreground = ContextCompat.getDrawable(context, R.drawable.ic_send_left)
                } else {
                    sendButton!!.setImageResource(R.drawable.ic_send_left)
                }
            } else {
                sendButton!!.setImageBitmap(DrawableManager.getBottomSheetSendButtonBlue())
            }
        }
        sendButton!!.visibility = View.VISIBLE
        sendButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // A conversation must be set before this click, or !! throws.
                if (checkNumberIsBlocked(getConversation()!!.e164number)) {
                    // The draft is cleared before the blank check, so even a blank send discards
                    // it.
                    setDraftText("")
                    // For example, "  \n" becomes "", so the input is cleared and nothing is sent.
                    if (TextUtils.isEmpty(Regex("\\s").replace(getMessageInput()?.text.toString(), ""))) {
                        setText("")
                        return
                    }
                    // For non-SMS chats, the voice group is shown again in place of the send
                    // button.
                    if (!isOutgoingSMS()) {
                        changeSendButtonVisability(false)
                        getFantasticGroup()?.visibility = View.VISIBLE
                    }
                    if (isEditMode()) {
                        // In edit mode, nothing is sent unless an edited message exists.
                        if (getEditedMessage() != null) {
                            getDelegate()?.get()?.sendEditedMessage()
                        }
                    } else {
                        getDelegate()?.get()?.sendTextMessage()
                    }
                }
            }
        })
        addView(sendButton)
    }

    private fun createSendImageVoice() {
        sendImageVoice = ImageView(context)
        sendImageVoice!!.id = R.id.send_voice
        sendImageVoice!!.setImageBitmap(DrawableManager.getBottomSheetMicIconGray())
        mFantasticGroup?.addView(sendImageVoice)
    }

    private fun createSendVoiceLayout() {
        val mSendVoiceLayout = RelativeLayout(context)
        sendVoiceLayout = mSendVoiceLayout
        mSendVoiceLayout.id = R.id.send_voice
        sendVoiceLayout!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The voice action runs only when checkNumberIsBlocked returns true, and the input
                // is corrected first.
                if (checkNumberIsBlocked(getConversation()!!.e164number)) {
                    correctMessageInput()
                    getDelegate()?.get()?.sendVoiceButtonClick()
                }
            }
        })
        mFantasticGroup?.addView(sendVoiceLayout)
    }

    private fun createShadowView() {
        shadowView = View(context)
        shadowView!!.background = ContextCompat.getDrawable(context, R.drawable.top_shadow_gradient)
        addView(shadowView)
    }

    /**
     * Posted to the main looper to reset the typing state, so the next change only re-arms the
     * checker. typingChecker must be non-null when this runs.
     */
    private fun createTimer() {
        val handler = Handler(Looper.getMainLooper())
        handler.post(object : Runnable {
            override fun run() {
                typingChecker!!.stop()
                typingChecker = null
                isSendTyping = false
                typeCallback = 0
            }
        })
    }

    // The first text change only arms the checker; later changes send a typing event
    // unless the previous change was less than 2 seconds ago.
    private fun createTypingChecker() {
        // Worked example: lastTyping is 10000 and a change comes at 11500, so 1500 < 2000 and only
        // lastTyping moves. A change at 14000 gives 2500 and sends, but only if SHOW_TYPING is on
        // (default true).
        if (!isSendTyping) {
            isSendTyping = true
        } else {
            val nowTyping = SystemClock.elapsedRealtime()
            val time = nowTyping - lastTyping
            if (typingChecker == null) {
                if (BaseScreen.getStorageService().getBooleanSetting("SHOW_TYPING", true)) {
                    sendTyping()
                }
            } else {
                if (time < 2000) {
                    lastTyping = SystemClock.elapsedRealtime()
                } else if (3 > time || TYPING_SEND_TIME <= time) {
                    if (BaseScreen.getStorageService().getBooleanSetting("SHOW_TYPING", true)) {
                        sendTyping()
                    }
                } else {
                    if (BaseScreen.getStorageService().getBooleanSetting("SHOW_TYPING", true)) {
                        sendTyping()
                    }
                }
            }
        }
    }
}
