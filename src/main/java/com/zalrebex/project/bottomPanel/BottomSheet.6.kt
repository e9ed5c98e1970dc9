package com.zalrebex.project.bottomPanel

import android.content.Context
import android.content.DialogInterface
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import com.zalrebex.project.CustomViewGroup
import com.zalrebex.project.R
import com.zalrebex.project.core.gifs.GiphyResult
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.emojies.Emoji
import com.zalrebex.project.getDp
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.project.screens.widget.PasteEditText
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.utils.SimpleTextView
import java.lang.ref.WeakReference

/**
 * Bottom input panel of a conversation. It lays out its child views by hand in onLayout and paints
 * its icons and the smile button itself in onDraw, using the bound fields below.
 */
class BottomSheet : FrameLayout, ChatGalleryView.ChatGalleryCallback,
    ReplyView.ReplyViewDelegate, BottomSearchView.BottomSearchViewDelegate,
    SmileButtonDelegate, ChatSmilesView.ChatSmilesViewDelegate, PasteEditText.PasteEditTextDelegate {
    private var _audioWaveView: AudioWaveView? = null
    private var _bottomSearchView: BottomSearchView? = null
    private var _recordBottomView: RecordBottomView? = null
    private var _voiceTimeText: SimpleTextView? = null
    private var chatSmilesView: ChatSmilesView? = null
    /**
     * Held weakly so the sheet does not keep its delegate alive. Once the delegate is collected,
     * forwarded calls such as onGifLongPress do nothing.
     */
    private var delegate: WeakReference<BottomSheetDelegate>? = null
    private var editMessageContainer: EditView? = null
    private var isTouchEmoji = false
    private var mFantasticGroup: CustomViewGroup? = null
    private var mReplyView: ReplyView? = null
    private var messageInput: PasteEditText? = null
    private var replyHeight = 0
    private var replyTopBottomPadding = 0
    private var thisHeight = 0
    private var bottomSheetMinHeight = 0
    private var fantasticGroupAndSendButtonSize = 0
    private var isRtl = false

    private var editContainerHeight = 0

    private var openMenuContainerDrawable: Drawable? = resources.getDrawable(R.drawable.ic_add)
    private var cancelGifStateDrawable: Drawable? = null
    private val whiteBackground: Drawable? = ColorDrawable(resources.getColor(R.color.color_white))

    private var deleteVoiceFile: BitmapDrawable? = null
    private var playVoiceFile: BitmapDrawable? = null
    private var pauseVoiceFile: BitmapDrawable? = null

    private var centerContainerDrawableLeft = 0
    private var centerContainerDrawableTop = 0
    private var centerContainerDrawableRight = 0
    private var centerContainerDrawableBottom = 0
    private var menuContainerDrawableLeft = 0
    private var menuContainerDrawableTop = 0
    private var menuContainerDrawableRight = 0
    private var menuContainerDrawableBottom = 0
    private var playVoiceDrawableLeft = 0
    private var playVoiceDrawableTop = 0
    private var playVoiceDrawableRight = 0
    private var playVoiceDrawableBottom = 0
    private var whiteBackgroundLeft = 0
    private var whiteBackgroundTop = 0
    private var whiteBackgroundRight = 0
    private var whiteBackgroundBottom = 0

    override fun onClearEmojiRecent() {
        val alertDialogBuilder = AlertDialogUtils.getAlertDialog(context)
        alertDialogBuilder.setMessage(context?.getString(R.string.clear_all_recent_emoji))
        alertDialogBuilder.setPositiveButton(
            context?.getString(R.string.clear)?.toUpperCase()
        ) { dialog: DialogInterface?, which: Int -> getChatSmilesView()?.emojiView?.clearRecentEmoji() }
        alertDialogBuilder.setNegativeButton(
            context?.getString(R.string.cancel)
                ?.toUpperCase()
        ) { dialog: DialogInterface?, which: Int -> }
        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()
        // The width is set after show() so the dialog's default window width does not replace it.
        alertDialog.window!!.setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT)
        AlertDialogUtils.setCurrentDialog(alertDialog)
    }

    /**
     * Must be assigned before onEmojiSelected runs. Otherwise the access throws inside its try
     * block, the error is only logged, and the emoji is not inserted.
     */
    lateinit var messageInputFontMetrics: Paint.FontMetricsInt

    /**
     * Sends a DEL key-down to the input, so deletion follows the EditText's own backspace
     * handling.
     */
    override fun onDeleteSmileClick() {
        val event = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)
        messageInput?.dispatchKeyEvent(event)
    }

    private val containerContainerTopBottomPadding = 0
    private val centerContainerHeight = 0
    private var shadowView: View? = null
    private val shadowViewHeight = 0
    private val emotionsButtonPadding = 0
    private val emotionsButtonSize = 0
    private var sendButton: ImageView? = null

    private val messageInputPadding = getDp(6)
    private var mKeyBoardHeight = 0
    private var isOutgoingSMS = false
    /**
     * Registers this sheet as the button's delegate as soon as it is created.
     */
    var smileButton: SmileButton = SmileButton(context).also { it.setButtonDelegate(this) }
        private set

    private var isLeftHanded = false

    /**
     * Paint order matters: the background goes first. The menu, gif-cancel and delete-voice icons
     * share one slot, and play and pause share another, so an icon drawn later covers an earlier
     * one in the same slot.
     */
    override fun onDraw(canvas: Canvas?) {
        if (canvas == null) {
            return
        }
        whiteBackground?.setBounds(
            whiteBackgroundLeft, whiteBackgroundTop, whiteBackgroundRight, whiteBackgroundBottom
        )
        whiteBackground?.draw(canvas)
        // The menu icon and the smile button are hidden while sending an outgoing SMS.
        if (openMenuContainerDrawable != null && !isOutgoingSMS) {
            openMenuContainerDrawable?.setBounds(
                menuContainerDrawableLeft, menuContainerDrawableTop,
                menuContainerDrawableRight, menuContainerDrawableBottom
            )
            openMenuContainerDrawable?.draw(canvas)
        }
        if (cancelGifStateDrawable != null) {
            cancelGifStateDrawable?.setBounds(
                menuContainerDrawableLeft, menuContainerDrawableTop,
                menuContainerDrawableRight, menuContainerDrawableBottom
            )
            cancelGifStateDrawable?.draw(canvas)
        }
        if (deleteVoiceFile != null) {
            deleteVoiceFile?.setBounds(
                menuContainerDrawableLeft, menuContainerDrawableTop,
                menuContainerDrawableRight, menuContainerDrawableBottom
            )
            deleteVoiceFile?.draw(canvas)
        }
        if (playVoiceFile != null) {
            playVoiceFile?.setBounds(
                playVoiceDrawableLeft, playVoiceDrawableTop,
                playVoiceDrawableRight, playVoiceDrawableBottom
            )
            playVoiceFile?.draw(canvas)
        }
        if (pauseVoiceFile != null) {
            pauseVoiceFile?.setBounds(
                playVoiceDrawableLeft, playVoiceDrawableTop,
                playVoiceDrawableRight, playVoiceDrawableBottom
            )
            pauseVoiceFile?.draw(canvas)
        }
        if (!isOutgoingSMS) {
            smileButton.onDraw(canvas)
        }
    }

    override fun onEmojiSelected(symbol: String) {
        // selectionEnd is -1 when the input has no selection and falls back to 0 when there is no
        // input, so the emoji goes at the start. For example, with the cursor at 4 and a two-char
        // sequence, the cursor ends at 6.
        var selectionEnd = messageInput?.selectionEnd ?: 0
        if (selectionEnd < 0) {
            selectionEnd = 0
        }
        try {
            isTouchEmoji = true
            // isTouchEmoji is set before the text changes and is not reset in this method, even
            // when insertion fails.
            val sequence = Emoji.replaceEmoji(symbol, messageInputFontMetrics, ProjectUtils.dpToPx(25), false)
            // insert() edits the current Editable in place, and setText then applies it again as
            // the whole text.
            messageInput?.setText(messageInput?.text?.insert(selectionEnd, sequence))
            // Place the cursor right after the inserted emoji
            val selection = selectionEnd + sequence.length
            messageInput?.setSelection(selection, selection)
        } catch (e: Exception) {
            Log.i("bottomSheet", e.message)
        }
    }

    override fun onGifLongPress(result: GiphyResult?) {
        delegate?.get()?.onGifLongPress(result)
    }

    /**
     * Edit and reply views end 3dp above the input container's top and rise by their own height
     * plus padding.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // The shadow sits right above the sheet
        shadowView?.layout(0, -shadowViewHeight, right - left, 0)
        if (editMessageContainer?.visibility == View.VISIBLE) {
            editMessageContainer!!.layout(
                left,
                centerContainerDrawableTop - editContainerHeight - replyTopBottomPadding,
                right,
                centerContainerDrawableTop - getDp(3)
            )
        }
        if (mReplyView?.visibility == View.VISIBLE) {
            mReplyView?.layout(
                left,
                centerContainerDrawableTop - replyHeight - replyTopBottomPadding,
                right,
                centerContainerDrawableTop - getDp(3)
            )
        }
        if (messageInput?.visibility == visibility) {
            messageInput?.layout(
                centerContainerDrawableLeft + messageInputPadding,
                centerContainerDrawableTop - getDp(1),
                centerContainerDrawableRight - ProjectUtils.dpToPx(35) - emotionsButtonPadding,
                centerContainerDrawableBottom
            )
        }
        // Fantastic group and send button go to the right edge, or to the left one in left-handed or RTL mode
        if (!isLeftHanded && !isRtl) {
            // Fantastic group and send button share one rectangle 13dp from the edge. Its top is
            // bottom - 31dp and its bottom is bottom - 5dp, so it is 26dp tall.
            if (mFantasticGroup?.visibility == View.VISIBLE) {
                getFantasticGroup()?.layout(
                    right - fantasticGroupAndSendButtonSize - getDp(13),
                    centerContainerDrawableBottom - getDp(36) + getDp(5),
                    right - getDp(13),
                    centerContainerDrawableBottom - getDp(5)
                )
            }
            if (sendButton?.visibility == View.VISIBLE) {
                sendButton?.layout(
                    right - fantasticGroupAndSendButtonSize - getDp(13),
                    centerContainerDrawableBottom - getDp(36) + getDp(5),
                    right - getDp(13),
                    centerContainerDrawableBottom - getDp(5)
                )
            }
        } else {
            if (mFantasticGroup?.visibility == View.VISIBLE) {
                getFantasticGroup()?.layout(
                    getDp(13),
                    centerContainerDrawableBottom - getDp(36) + getDp(5),
                    fantasticGroupAndSendButtonSize + getDp(13),
                    centerContainerDrawableBottom - getDp(5)
                )
            }
            if (sendButton?.visibility == View.VISIBLE) {
                sendButton?.layout(
                    getDp(13),
                    centerContainerDrawableBottom - getDp(36) + getDp(5),
                    fantasticGroupAndSendButtonSize + getDp(13),
                    centerContainerDrawableBottom - getDp(5)
                )
            }
        }
        // Record and search views fill the same band, which starts below the reply area and is
        // bottomSheetMinHeight tall.
        if (_recordBottomView?.visibility == View.VISIBLE) {
            _recordBottomView?.layout(
                left,
                replyHeight + replyTopBottomPadding,
                right,
                bottomSheetMinHeight + replyHeight + replyTopBottomPadding
            )
        }
        if (_bottomSearchView?.visibility == View.VISIBLE) {
            _bottomSearchView?.layout(
                left,
                replyHeight + replyTopBottomPadding,
                right,
                bottomSheetMinHeight + replyHeight + replyTopBottomPadding
            )
        }
        if (_voiceTimeText?.visibility == View.VISIBLE) {
            // Vertically centered inside the input container
            val voiceTimeTop =
                centerContainerDrawableTop + (centerContainerHeight - (_voiceTimeText?.measuredHeight ?: 0)) / 2
            _voiceTimeText?.layout(
                centerContainerDrawableRight - emotionsButtonPadding * 2 - (_voiceTimeText?.measuredWidth ?: 0),
                voiceTimeTop,
                centerContainerDrawableRight - emotionsButtonPadding * 2,
                (_voiceTimeText?.measuredHeight ?: 0) + voiceTimeTop
            )
        }
        // The wave runs from the play icon to one padding left of the voice time text. The text's
        // right edge is at the container right minus 2 paddings, so the wave ends at right - 3
        // paddings - text width.
        if (_audioWaveView?.visibility == View.VISIBLE) {
            _audioWaveView?.layout(
                playVoiceDrawableRight + emotionsButtonPadding,
                centerContainerDrawableTop + getDp(5),
                centerContainerDrawableRight - emotionsButtonPadding * 3 - (_voiceTimeText?.measuredWidth ?: 0),
                centerContainerDrawableBottom - getDp(5)
            )
        }
        if (chatSmilesView?.visibility == View.VISIBLE) {
            // Emoji search needs extra room below the keyboard area
            val smilesBottom =
                if (chatSmilesView?.bottomBar?.bottomBarState == BottomBar.BottomBarState.SEARCHEMOJI) {
                    centerContainerDrawableBottom + containerContainerTopBottomPadding + mKeyBoardHeight + getDp(100)
                } else {
                    centerContainerDrawableBottom + containerContainerTopBottomPadding + mKeyBoardHeight
                }
            chatSmilesView?.layout(
                left,
                centerContainerDrawableBottom + containerContainerTopBottomPadding,
                right,
                smilesBottom
            )
        }
        // The smile button is a square of emotionsButtonSize, inset by emotionsButtonPadding from
        // the container's bottom-right corner. It is not a child view, so it is placed here and
        // drawn in onDraw.
        val smileButtonLeft = centerContainerDrawableRight - emotionsButtonSize - emotionsButtonPadding
        smileButton.onLayout(
            smileButtonLeft,
            centerContainerDrawableBottom - emotionsButtonPadding - emotionsButtonSize,
            emotionsButtonSize + smileButtonLeft,
            centerContainerDrawableBottom - emotionsButtonPadding
        )
        // Pan instead of resizing while the smiles panel is expanded, so the window does not jump
        if (chatSmilesView?.visibility == View.VISIBLE && thisHeight > bottomSheetMinHeight) {
            // The soft-input mode is reapplied on every layout pass, and only while the
            // conversation activity is still referenced.
            ConversationManager.activity?.get()?.window
                ?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        } else {
            ConversationManager.activity?.get()?.window
                ?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
    }

    /**
     * A null context throws NullPointerException here.
     */
    constructor(context: Context?) : super(context!!) {}
    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs) {}
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context!!, attrs, defStyleAttr
    ) {}
}
