package com.zalrebex.project.bottomPanel

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.StaticLayout
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.zalrebex.project.CustomViewGroup
import com.zalrebex.project.getDp
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.managers.DrawableManager
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.project.screens.widget.PasteEditText
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.utils.SimpleTextView
import java.lang.ref.WeakReference

class BottomSheet(context: Context) : FrameLayout(context), ChatGalleryView.ChatGalleryCallback,
    ReplyView.ReplyViewDelegate, BottomSearchView.BottomSearchViewDelegate, SmileButtonDelegate, ChatSmilesView.ChatSmilesViewDelegate, PasteEditText.PasteEditTextDelegate {

    private var messageInput: PasteEditText? = null

    private var mReplyView: ReplyView? = null
    private var editMessageContainer: EditView? = null
    private var _recordBottomView: RecordBottomView? = null
    private var _bottomSearchView: BottomSearchView? = null
    private lateinit var inputTextLayout: StaticLayout
    private var mFantasticGroup: CustomViewGroup? = null
    private var chatSmilesView: ChatSmilesView? = null

    private var messageInputHeight: Int = 0
    private var messageInputWidth: Int = 0
    private var fantasticGroupAndSendButtonSize: Int = 0
    private var shadowView: View? = null
    private val shadowViewHeight: Int
    private var replyHeight: Int = 0
    private var replyTopBottomPadding = 0
    private var editContainerHeight = 0
    private var replyMinHeight: Int = 0
    private var replyMaxHeight: Int = 0
    private val containerContainerTopBottomPadding: Int
    private var thisHeight: Int = 0
    private var inputHeigthForOneLine = 0
    private val centerContainerHeight: Int
    private var centerContainerDrawableTop = 0
    private var centerContainerDrawableBottom = 0
    private var deviceWidth: Int = 0
    private var bottomSheetMinHeight = 0
    private var whiteBackgroundRight = 0
    private var whiteBackgroundBottom = 0

    private val emotionsButtonSize: Int
    private val emotionsButtonPadding: Int

    private var menuContainerDrawableBottom = 0
    private var menuContainerDrawableTop = 0
    private val menuContainerDrawableTopBottomPadding: Int

    private var deleteVoiceFile: BitmapDrawable? = null

    private var playVoiceFile: BitmapDrawable? = null
    private var pauseVoiceFile: BitmapDrawable? = null
    private var playVoiceDrawableLeft = 0
    private var playVoiceDrawableTop = 0
    private var playVoiceDrawableRight = 0
    private var playVoiceDrawableBottom = 0
    private var cancelGifStateDrawable: Drawable? = null

    private var _audioWaveView: AudioWaveView? = null

    private var _voiceTimeText: SimpleTextView? = null

    private var menuContainerDrawableLeft = 0
    private var menuContainerDrawableRight = 0
    private var centerContainerDrawableLeft = 0
    private var centerContainerDrawableRight = 0

    private var mKeyBoardHeight: Int = 0
    private var isLandScapeMode: Boolean = false

    private var openMenuContainerDrawable: Drawable? = null
    private var centerContainerDrawable: Drawable? = null

    private val clickAreaHelper: Int

    private var conversation: Conversation? = null
    private var delegate: WeakReference<BottomSheetDelegate>? = null

    private var sendButton: ImageView? = null
    private var isOutgoingSMS: Boolean = false
    private var mReplyMessage: ZangiMessage? = null

    lateinit var smileButton: SmileButton

    private val MSG_ID: String

    override fun onSmileButtonClick(tag: SmileTag) {
        // Any smile-button tap first leaves emoji search and returns the bar to SMILE, before the
        // tag is handled.
        if (chatSmilesView?.bottomBar?.bottomBarState === BottomBar.BottomBarState.SEARCHEMOJI) {
            chatSmilesView?.bottomBar?.bottomBarState = BottomBar.BottomBarState.SMILE
            chatSmilesView?.updateViewsVisibility(BottomBar.BottomBarState.SMILE)
            chatSmilesView?.bottomBar?.invalidate()
        }

        when (tag) {
            SmileTag.SMILE -> {
                emotionsButtonClick()
            }
            SmileTag.KEYBOARD -> {
                openKeyboardButtonClick(false)
                messageInput?.setFocusableInTouchMode(true)
                if (isLandScapeMode && chatSmilesView != null) {
                    // In landscape the smiles panel's bottom padding is recomputed after switching
                    // back to the keyboard.
                    chatSmilesView?.setViewsBottomPadding(getBottomPadding())
                }
            }
            SmileTag.CLEAR -> {
                // Clearing drops the unsent text and hides both the send button and the fantastic
                // group.
                unsendedText = ""
                changeSendButtonVisability(false)
                if (mFantasticGroup != null) {
                    getFantasticGroup()?.visibility = View.GONE
                }
            }
            else -> {
            }
        }
    }

    override fun onSmileItemClick(smiley: SpannableStringBuilder) {
        ProjectUtils.highlightText(messageInput, smiley, null)
        messageInput?.let {
            // Line count may have changed, so the input has to be measured again
            it.post { it.requestLayout() }
        }
    }

    override fun onStickerClick(name: String) {
        // The current reply target is handed to ConversationManager before sending, so the sticker
        // goes out with it.
        ConversationManager.mReplyMessage = mReplyMessage
        // The sticker is sent only when checkNumberIsBlocked returns true. conversation must be
        // set by then or the !! throws.
        if (checkNumberIsBlocked(conversation!!.e164number)) {
            delegate?.get()?.sendStickerMessage(name)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var currentHeight: Int
        currentHeight = 0
        replyHeight = currentHeight
        replyTopBottomPadding = 0
        editContainerHeight = 0
        currentHeight = bottomSheetMinHeight
        // centerContainerDrawableTop starts at the padding and is pushed down by the edit view and
        // then the reply view, so the stacking order is edit, reply, input.
        centerContainerDrawableTop = containerContainerTopBottomPadding
        shadowView?.let {
            shadowView!!.measure(widthMeasureSpec, shadowViewHeight)
        }
        if (editMessageContainer != null && editMessageContainer!!.visibility == View.VISIBLE) {
            replyTopBottomPadding = 6
            editContainerHeight = if (editMessageContainer != null && editMessageContainer!!.isEmojy) replyMaxHeight + 6.getDp() else replyMinHeight + 6.getDp()
            val editViewHeightMeasureSpec: Int
            editViewHeightMeasureSpec = editContainerHeight
            editMessageContainer?.measure(widthMeasureSpec, editViewHeightMeasureSpec)
            val resultContainerTopHeight = centerContainerDrawableTop + editContainerHeight
            centerContainerDrawableTop = resultContainerTopHeight
            currentHeight += editContainerHeight + replyTopBottomPadding
        }
        if (mReplyView != null && mReplyView!!.visibility == View.VISIBLE) {
            replyTopBottomPadding = 6
            replyHeight = if (mReplyView!!.isEmojy) replyMaxHeight + 6.getDp() else replyMinHeight + 6.getDp()
            val heightMeasureMeasureSpec: Int
            heightMeasureMeasureSpec = replyHeight
            mReplyView?.measure(widthMeasureSpec, heightMeasureMeasureSpec)
            val resultContainerTopHeight = centerContainerDrawableTop + replyHeight
            centerContainerDrawableTop = resultContainerTopHeight
            currentHeight += replyHeight + replyTopBottomPadding
        }
        if (messageInput != null && messageInput!!.visibility == visibility) {
            createInputTextLayout(messageInputWidth)
            // The input grows with its text up to five lines
            messageInputHeight = if ((messageInput?.lineCount ?: 1) <= 5) {
                if ((messageInput?.lineCount ?: 1) == 1) {
                    // inputHeigthForOneLine is only refreshed while the input holds one line, so
                    // multi-line heights reuse the value from the last one-line pass. It stays 0
                    // until such a pass happens.
                    inputHeigthForOneLine = inputTextLayout.height
                }
                if ((messageInput?.lineCount ?: 1) == 1) centerContainerHeight else (messageInput?.lineCount ?: 0) * inputHeigthForOneLine + 16.getDp()
            } else {
                5 * inputHeigthForOneLine + 16.getDp()
            }
            messageInput?.run {
                messageInput?.measure(View.MeasureSpec.makeMeasureSpec(inputTextLayout.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(messageInputHeight, View.MeasureSpec.EXACTLY))
            }
            // This replaces the running total rather than adding to it, so bottomSheetMinHeight
            // and replyTopBottomPadding are not part of the result once the input is measured.
            currentHeight = messageInputHeight + 16.getDp() + replyHeight + editContainerHeight

            centerContainerDrawable?.run { invalidateDrawable(this) }
        }
        // The bottom comes from the input's measuredHeight. If the input was not measured in this
        // pass, the size from an earlier pass is used.
        centerContainerDrawableBottom = centerContainerDrawableTop + messageInput!!.measuredHeight

        if (sendButton?.visibility == View.VISIBLE) {
            sendButton?.measure(View.MeasureSpec.makeMeasureSpec(fantasticGroupAndSendButtonSize, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(fantasticGroupAndSendButtonSize, View.MeasureSpec.EXACTLY))
        }
        if (mFantasticGroup != null && mFantasticGroup!!.visibility == View.VISIBLE) {
            getFantasticGroup()?.measure(View.MeasureSpec.makeMeasureSpec(fantasticGroupAndSendButtonSize, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(fantasticGroupAndSendButtonSize, View.MeasureSpec.EXACTLY))
        }
        if (_voiceTimeText != null && _voiceTimeText!!.visibility == View.VISIBLE) {
            val widthVoiceTimeSpec = View.MeasureSpec.makeMeasureSpec(_voiceTimeText!!.textWidthPaint, View.MeasureSpec.EXACTLY)
            val heightVoiceTimeSpec = View.MeasureSpec.makeMeasureSpec(20.getDp(), View.MeasureSpec.EXACTLY)
            _voiceTimeText?.run { _voiceTimeText?.measure(widthVoiceTimeSpec, heightVoiceTimeSpec) }
        }
        if (_audioWaveView != null && _audioWaveView!!.visibility == View.VISIBLE) {
            // The play/pause area sits inside the left end of the center container and is inset
            // 5dp from its top and bottom.
            playVoiceDrawableLeft = (centerContainerDrawableLeft) + emotionsButtonPadding * 2
            playVoiceDrawableTop = (centerContainerDrawableTop) + 5.getDp()
            playVoiceDrawableRight = (playVoiceDrawableLeft) + emotionsButtonSize
            playVoiceDrawableBottom = (centerContainerDrawableBottom) - 5.getDp()
            // With messageInputWidth 600, playVoiceDrawableRight 100, centerContainerDrawableRight
            // 560, emotionsButtonPadding 10 and a 60px time text, the wave gets 500 - (20 - 60) =
            // 540px.
            val maxAvailableWidth = messageInputWidth - playVoiceDrawableRight
            val paddingForMicDrawable = messageInputWidth - centerContainerDrawableRight - emotionsButtonPadding * 2
            val resultAvailableMaxWidth = maxAvailableWidth - (paddingForMicDrawable - (_voiceTimeText?.measuredWidth ?: 0))
            _audioWaveView!!.measure(View.MeasureSpec.makeMeasureSpec(resultAvailableMaxWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20.getDp(), View.MeasureSpec.EXACTLY))
        }

        if (_recordBottomView != null && _recordBottomView!!.visibility == View.VISIBLE) {
            _recordBottomView!!.measure(View.MeasureSpec.makeMeasureSpec(deviceWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(bottomSheetMinHeight, View.MeasureSpec.EXACTLY))
        }

        if (_bottomSearchView != null && _bottomSearchView!!.visibility == View.VISIBLE) {
            _bottomSearchView!!.measure(View.MeasureSpec.makeMeasureSpec(deviceWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(bottomSheetMinHeight, View.MeasureSpec.EXACTLY))
        }

        if (chatSmilesView != null && chatSmilesView!!.visibility == View.VISIBLE) {
            // While the smiles panel is shown, the sheet grows by the keyboard height so the panel
            // takes the keyboard's place. Emoji search adds 96dp more.
            currentHeight += mKeyBoardHeight
            if (chatSmilesView?.bottomBar?.bottomBarState === BottomBar.BottomBarState.SEARCHEMOJI) {
                currentHeight += 96.getDp()
            }
            // The panel gets the full sheet height minus 52dp.
            chatSmilesView?.measure(widthMeasureSpec, currentHeight - 52.getDp())
        }
        // The menu button is anchored to the bottom of the center container, so it stays on the
        // last row as the input grows.
        menuContainerDrawableBottom = (centerContainerDrawableBottom) - menuContainerDrawableTopBottomPadding
        menuContainerDrawableTop = (menuContainerDrawableBottom) - emotionsButtonSize

        whiteBackgroundRight = deviceWidth
        // whiteBackgroundBottom takes thisHeight before it is updated, so it reflects the height
        // from the previous measure pass.
        whiteBackgroundBottom = thisHeight
        thisHeight = currentHeight
        setMeasuredDimension(widthMeasureSpec, currentHeight)
    }

    @SuppressLint("ClickableViewAccessibility")
    public override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Menu and cancel-gif taps are matched against bounds widened by clickAreaHelper
        if (openMenuContainerDrawable != null && !isOutgoingSMS) {
            // Hit tests run only on ACTION_DOWN. A match consumes the event, so later checks never
            // see it.
            if (event != null && event.action == MotionEvent.ACTION_DOWN) {
                openMenuContainerDrawable?.let {
                    it.setBounds(menuContainerDrawableLeft - clickAreaHelper, menuContainerDrawableTop
                            - clickAreaHelper, menuContainerDrawableRight
                            + clickAreaHelper, menuContainerDrawableBottom
                            + clickAreaHelper)
                }
                if (openMenuContainerDrawable!!.bounds.contains(event.x.toInt(), event.y.toInt())) {
                    openMenuClickFunctionality()
                    return true
                }
            }
        }
        // This uses the same bounds as the menu drawable. When the menu is active (not outgoing
        // SMS) and tapped, the menu wins because it is checked first.
        if (cancelGifStateDrawable != null) {
            if (event != null && event.action == MotionEvent.ACTION_DOWN) {
                cancelGifStateDrawable?.let {
                    it.setBounds(menuContainerDrawableLeft - clickAreaHelper, menuContainerDrawableTop
                            - clickAreaHelper, menuContainerDrawableRight
                            + clickAreaHelper, menuContainerDrawableBottom
                            + clickAreaHelper) }
                if (cancelGifStateDrawable!!.bounds.contains(event.x.toInt(), event.y.toInt())) {
                    cancelGifStateFunctionality()
                    return true
                }
            }
        }
        // The smile button is skipped for outgoing SMS, just like the menu.
        if (!isOutgoingSMS && smileButton.onTouchEvent(event)) {
            return true
        }
        if (deleteVoiceFile != null) {
            if (event != null && event.action == MotionEvent.ACTION_DOWN) {
                // Adding 5dp to the touch point is the same as testing against the drawable's
                // bounds moved 5dp up and left.
                if (deleteVoiceFile!!.bounds.contains(event.x.toInt() + 5.getDp(), event.y.toInt() + 5.getDp())) {
                    delegate?.get()?.deleteRecord()
                    return true
                }
            }
        }
        if (playVoiceFile != null) {
            if (event != null && event.action == MotionEvent.ACTION_DOWN) {
                // Play and pause share one rect. Each branch swaps which drawable is non-null and
                // returns, so a single tap toggles exactly once.
                val rect = Rect(playVoiceDrawableLeft, playVoiceDrawableTop, playVoiceDrawableRight, playVoiceDrawableBottom)
                if (rect.contains(event.x.toInt() + 5.getDp(), event.y.toInt() + 5.getDp())) {
                    BaseScreen.getRecordService().playMedia(BaseScreen.getRecordService().outPutFileName, MSG_ID, getAudioWaveView())
                    // After a tap on play, only pauseVoiceFile is set, so the next tap in the same
                    // area pauses.
                    pauseVoiceFile = BitmapDrawable(resources, DrawableManager.getPauseVoiceFileDrawable())
                    playVoiceFile = null
                    invalidate()
                    return true
                }
            }
        }
        if (pauseVoiceFile != null) {
            if (event != null && event.action == MotionEvent.ACTION_DOWN) {
                val rect = Rect(playVoiceDrawableLeft, playVoiceDrawableTop, playVoiceDrawableRight, playVoiceDrawableBottom)
                if (rect.contains(event.x.toInt() + 5.getDp(), event.y.toInt() + 5.getDp())) {
                    BaseScreen.getRecordService().pauseMedia()
                    pauseVoiceFile = null
                    playVoiceFile = BitmapDrawable(resources, DrawableManager.getPlayVoiceFileDrawable())
                    invalidate()
                    return true
                }
            }
        }

        return super.onTouchEvent(event)
    }
}
