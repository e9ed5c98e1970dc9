package com.zalrebex.project.bottomPanel

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.CountDownTimer
import android.text.StaticLayout
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.zalrebex.project.CustomViewGroup
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.ZangiTimer
import com.zalrebex.project.getDp
import com.zalrebex.project.managers.DrawableManager
import com.zalrebex.project.managers.OrientationManager
import com.zalrebex.project.screens.ChatSensor
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.ConversationScreen
import com.zalrebex.project.screens.gifs.GifLinearLayout
import com.zalrebex.project.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.project.screens.widget.AudioWaveView.OnProgressListener
import com.zalrebex.project.screens.widget.PasteEditText
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.utils.SimpleTextView
import java.lang.ref.WeakReference

/**
 * Input panel at the bottom of a conversation. Passing 0 for keyBoardHeight_ means the height is
 * unknown, and the default is used.
 */
class BottomSheet(_context: Context, isLeftHanded: Boolean, isOutgoingSMS : Boolean, keyBoardHeight_: Int, conv: Conversation?) :
    FrameLayout(_context),
    ChatGalleryView.ChatGalleryCallback,
    ReplyView.ReplyViewDelegate,
    BottomSearchView.BottomSearchViewDelegate,
    SmileButtonDelegate,
    ChatSmilesView.ChatSmilesViewDelegate,
    PasteEditText.PasteEditTextDelegate {

    var pastedText: String? = null
    private var openMenuContainerDrawable: Drawable? = null
    private var centerContainerDrawable: Drawable? = null
    private val whiteBackground: Drawable?
    var delegate: WeakReference<BottomSheetDelegate>? = null
    private var shadowView: View? = null
    private val clickAreaHelper = getDp(5)
    private val shadowViewHeight = getDp(3)

    private var bottomSheetMinHeight = this.context.resources.getDimensionPixelOffset(R.dimen.bottom_sheet_minimum_height)

    private val centerContainerHeight = getDp(36)

    private val containerContainerTopBottomPadding = getDp(8)

    private val menuContainerDrawableTopBottomPadding = getDp(6)
    private val menuContainerDrawableLeftRightPadding = getDp(14)
    private val emotionsButtonPadding = ProjectUtils.dpToPx(5)
    /**
     * This falls back to 0 when there is no context or resource.
     */
    private val messageInputPadding = this.getContext()?.resources?.getDimension(R.dimen.bottom_sheet_message_input_padding)?.toInt() ?: 0
    private val MSG_ID = "withoutMsgId"
    private var smileButton: SmileButton = SmileButton()
    private var mTimer: CountDownTimer? = null
    private var deleteVoiceFile: BitmapDrawable? = null
    private var pauseVoiceFile: BitmapDrawable? = null
    private var playVoiceFile: BitmapDrawable? = null
    private var dialog: Dialog? = null
    private var whiteBackgroundRight: Int = 0
    private var keyboardIsOpen: Boolean = false
    /**
     * -1 means the single-line input height has not been measured.
     */
    private var inputHeigthForOneLine: Int = -1
    private var centerContainerLeft: Int = this.context.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_left_margin)
    private var deletedEmojiCount: Int = 0
    private val emotionsButtonSize = ProjectUtils.dpToPx(24)
    private var messageInputHintForGif: String? = this.getContext()?.resources?.getString(R.string.conversation_hint_text_for_gifs)
    private var messageInputHint: String? = this.getContext()?.resources?.getString(R.string.conversation_hint_text)
    private var _gifsLinearLayout: GifLinearLayout? = null
    private var conversationScreen: ConversationScreen? = null
    private var cancelGifStateDrawable: Drawable? = null
    private var isLandScapeMode: Boolean = false
    private var newDeviceWidth: Int = 0
    private var newDeviceHeight: Int = 0
    /**
     * Index 0 is used as the device width and index 1 as the other screen side.
     */
    private var sizes: IntArray = ProjectUtils.getRealSize(MainApplication.mainContext)

    private var messageInputHeight: Int = 0
    private var mSmileLength: Int = 0
    private var lastTyping: Long = 0
    private var typingChecker: ZangiTimer? = null
    private var isDraftTextEmpty: Boolean = true
    private var isSendTyping: Boolean = true
    private val TYPING_SEND_TIME = 4000L
    /**
     * 4000 + 200 = 4200 ms, which always lands just after one typing send interval has passed.
     */
    private val TYPING_PROGRESS_WAITING = TYPING_SEND_TIME + 200
    private var fireAfterChange = true
    var messageInputTextForGifs: String? = ""
    private var isGifLayoutEdited: Boolean = false
    private var isTouchEmoji = false
    private var isReplyViewShow: Boolean = false
    private var mReplyView: ReplyView? = null
    private var replyMinHeight = this.getContext()?.resources?.getDimension(R.dimen.reply_view_height)?.toInt() ?: 0
    private var replyMaxHeight = this.getContext()?.resources?.getDimension(R.dimen.reply_view_height_for_smile)?.toInt() ?: 0
    private var replyTopBottomPadding = 0
    private var thisHeight = 0
    private var scaleAnimation: ObjectAnimator? = null
    private var currentPosition = 0
    private var mReplyMessage: ZangiMessage? = null
    private var isVoiceEnable: Boolean = true
    private var fantasticGroupAndSendButtonSize = getDp(26)
    private var fantasticAndSendPadding = getDp(11)
    private var chatGalleryView: ChatGalleryView? = null
    private var chatSmilesView: ChatSmilesView? = null
    private var recordState: ChatSensor.RECORD_STATE? = ChatSensor.RECORD_STATE.NONE
    private var draftText = ""
    private var sendImageVoice: ImageView? = null


    private var sendVoiceLayout: RelativeLayout? = null
    private var isLeftHanded = false
    private var isRtl = false
    private var isOutgoingSMS = false
    private var conversation: Conversation? = null
    private var deviceWidth: Int = 0
    private var actionBarHeight: Int = 0


    private var whiteBackgroundLeft: Int = 0
    private var centerContainerRight: Int = 0
    private var whiteBackgroundTop: Int = 0
    private var centerContainerDrawableLeft: Int = 0
    private var centerContainerDrawableTop: Int = 0
    private var centerContainerDrawableRight: Int = 0
    private var centerContainerDrawableBottom: Int = 0
    private var menuContainerDrawableLeft: Int = 0
    private var menuContainerDrawableTop: Int = 0
    private var menuContainerDrawableRight: Int = 0
    private var menuContainerDrawableBottom: Int = 0
    private var whiteBackgroundBottom: Int = 0
    private var playVoiceDrawableLeft: Int = 0
    private var playVoiceDrawableRight: Int = 0
    private lateinit var messageInputFontMetrics: Paint.FontMetricsInt
    private var lastText: String? = null


    private var messageInput: PasteEditText? = null
    var mKeyBoardHeight: Int = 0
    private var _bottomSearchView: BottomSearchView? = null
    private var playVoiceDrawableTop: Int = 0
    private var playVoiceDrawableBottom: Int = 0
    private var isGifLayoutCancled: Boolean = false
    private var inputWidth: Int = 0
    private var messageInputWidth: Int = 0
    private var mFantasticGroup: CustomViewGroup? = null
    private var editMessageContainer: EditView? = null
    private var editContainerHeight: Int = 0
    private var replyHeight: Int = 0
    private var _editedMessage: ZangiMessage? = null
    private var inputTextLayout: StaticLayout? = null
    private var sendButton: ImageView? = null
    private var inputWidthRtlGif = 0
    private var _voiceTimeText: SimpleTextView? = null
    private var _recordBottomView: RecordBottomView? = null
    private var _audioWaveView: AudioWaveView? = null


    /**
     * Leaves gif mode and returns to plain input. It hides the gif row, clears the typed text,
     * restores the smile tab and the default menu drawable, resets the panel state and then
     * redraws.
     */
    private fun cancelGifStateFunctionality() {
        this.isGifLayoutCancled = true
        this.delegate?.get()?.removeGifLayout()
        this.isGifLayoutEdited = false
        _gifsLinearLayout?.visibility = View.GONE
        setItemsParams()
        cancelGifStateDrawable = null

        messageInput?.setText("")

        changeMessageInputUi(false)
        this.chatSmilesView?.bottomBar?.setBottomBarState(BottomBar.BottomBarState.SMILE)
        this.openMenuContainerDrawable = DrawableManager.bottomSheetOpenMenuContainerDrawable

        this.backToFirstState()
        this.invalidate()
    }


    /**
     * Both directions use the same bitmap. In RTL it is only rotated so the arrow points the other
     * way.
     */
    private fun changeSendButtonImage() {
        if (isRtl) {
            sendButton?.rotation = 180f
            sendButton?.setImageBitmap(DrawableManager.bottomSheetSendButtonBlue)
        } else {
            sendButton?.setImageBitmap(DrawableManager.bottomSheetSendButtonBlue)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun createAudioWaveView() {
        ConversationManager.voiceRecordingEnabled = true
        _audioWaveView = AudioWaveView(this.context)
        _audioWaveView?.id = R.id.visualizer_audio_wave_view
        _audioWaveView?.setBackgroundColor(ContextCompat.getColor(this.context, R.color.color_white))
        _audioWaveView?.setChunkHeight(ProjectUtils.dpToPx(20))
        _audioWaveView?.setChunkWidth(ProjectUtils.dpToPx(2))
        _audioWaveView?.setMinChunkHeight(ProjectUtils.dpToPx(2))
        _audioWaveView?.setChunkSpacing(ProjectUtils.dpToPx(1))

        _audioWaveView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // The !! holds because listeners only fire after the view was assigned and added.
                delegate?.get()?.audioWaveViewClick(_audioWaveView!!)
            }
        })

        _audioWaveView?.setOnProgressListener(object : OnProgressListener {
            override fun onProgressChanged(progress: Float, fromUser: Boolean) {}

            override fun onStartTracking(progress: Float) {}

            // Only the release of a drag is forwarded, so playback seeks once per drag rather than
            // on every progress change.
            override fun onStopTracking(progress: Float) {
                delegate?.get()?.seekTo(_audioWaveView!!)
            }
        })
        addView(_audioWaveView)
    }

    init {
        openMenuContainerDrawable = DrawableManager.bottomSheetOpenMenuContainerDrawable
        centerContainerDrawable = DrawableManager.bottomSheetCenterContainerDrawable
        whiteBackground = DrawableManager.bottomSheetShapeDrawable
        // ViewGroups skip onDraw by default. Without this line, the drawables this panel paints
        // would never appear.
        setWillNotDraw(false)
        this.isLeftHanded = isLeftHanded
        isRtl = OrientationManager.isRtl
        this.isOutgoingSMS = isOutgoingSMS
        mKeyBoardHeight = keyBoardHeight_
        // A missing or implausible keyboard height falls back to a default height
        if (keyBoardHeight_ != 0) {
            // For example, on a 1080x2340 screen the upper limit is 2340 / 1.5 = 1560 px, so 1600
            // is replaced. With a 150 px minimum sheet height, anything up to 450 px is also
            // replaced.
            val maxScreenSize = Math.max(sizes[0], sizes[1]).toDouble()
            if (keyBoardHeight_ >= maxScreenSize / 1.5 || keyBoardHeight_ <= bottomSheetMinHeight * 3) {
                mKeyBoardHeight = getDp(280)
            }
        } else {
            mKeyBoardHeight = getDp(280)
        }
        this.conversation = conv
        // The button holds this panel only weakly, so it cannot keep the panel alive after the
        // screen is gone.
        smileButton.setDelegate(WeakReference(this))
        smileButton.tag = SmileTag.SMILE
        // This resolves to null when the activity reference is gone, which leaves rotation null.
        val windowActivity = ConversationManager.activity?.get() as Activity?
        val rotation = windowActivity?.windowManager?.defaultDisplay?.rotation
        this.deviceWidth = sizes[0]
        getScreenAndViewDiffHeight()
        val typedValue = TypedValue()
        // actionBarHeight stays 0 when the theme does not define actionBarSize.
        if (context.theme.resolveAttribute(
                android.R.attr.actionBarSize,
                typedValue,
                true
            )
        ) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(
                typedValue.data, resources.displayMetrics
            )
        }
        // The right-handed LTR layout starts the center container at the left margin and puts the
        // menu button at the left edge. Left-handed or RTL layouts mirror both against the device
        // width.
        if (!this.isLeftHanded && !isRtl) {
            centerContainerDrawableLeft = this.centerContainerLeft
            centerContainerDrawableTop = this.containerContainerTopBottomPadding
            centerContainerDrawableRight =
                this.deviceWidth - this.centerContainerRight

            menuContainerDrawableLeft = menuContainerDrawableLeftRightPadding
            menuContainerDrawableRight =
                menuContainerDrawableLeftRightPadding + emotionsButtonSize
        } else {
            centerContainerDrawableTop = this.containerContainerTopBottomPadding
            centerContainerDrawableLeft = this.centerContainerRight
            centerContainerDrawableRight =
                this.deviceWidth - this.centerContainerLeft

            // The menu button is anchored 14dp in from the right edge and is emotionsButtonSize
            // wide. For example, at density 3 on a 1080 px screen, the right edge is 1080 - 42 =
            // 1038 and the left edge is 1038 - 72 = 966.
            menuContainerDrawableRight =
                this.deviceWidth - menuContainerDrawableLeftRightPadding
            menuContainerDrawableLeft =
                menuContainerDrawableRight - emotionsButtonSize
        }

        // This reduces to centerContainerDrawableRight - 35dp - centerContainerDrawableLeft -
        // padding - emotionsButtonPadding. For example, at density 3 with left 100, right 1080 and
        // padding 24, the width is 1080 - 105 - 100 - 24 - 15 = 836 px.
        this.inputWidth =
            (this.deviceWidth - emotionsButtonPadding
                    - (centerContainerDrawableLeft + (this.context?.resources?.getDimension(R.dimen.padding)?.toInt() ?: 0)) - (this.deviceWidth - (centerContainerDrawableRight - ProjectUtils.dpToPx(
                35
            ))))


        this.messageInputWidth = inputWidth
        createShadowView()
        createMessageInput()
        // A null single-line height is stored as -1, the same "not measured" value the field
        // starts with.
        this.inputHeigthForOneLine = getMessageInputSingleLineHeight(messageInputWidth) ?: -1
        createSendButton()
        createTimer()
        // This must follow createMessageInput(), or the !! throws.
        messageInputFontMetrics = messageInput!!.paint.fontMetricsInt
        this.lastText = ""
    }
}
