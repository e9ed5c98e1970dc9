/*
 * Builds and runs the input bar at the bottom of a chat: a FrameLayout that creates its own
 * children in code, sizes them in onMeasure, places them in onLayout, paints its background and
 * icons in onDraw and hit-tests those icons in onTouchEvent. The message field, shadow and send
 * button are built in init. The voice group, record bar, audio wave, search bar, smiles panel,
 * gallery dialog, reply and edit bars and link preview are built on first use and then shown or
 * hidden. onMeasure writes the container and icon coordinates that onLayout, onDraw and
 * onTouchEvent read, so those fields are only current after a measure pass. The mode is kept in
 * the smile button's SmileTag, the smiles panel's BottomBar state (SMILE, GIF, SEARCHEMOJI,
 * STICKER) and a few flags, and backToFirstState returns all of them to plain text entry. Sends
 * and other user actions go through checkNumberIsBlocked and then to a weakly held delegate.
 */
package com.zalrebex.project.bottomPanel

import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.Editable
import android.text.InputType
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.StaticLayout
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.project.CustomViewGroup
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.core.services.impl.MessagingService
import com.zalrebex.zangi.MainApplication
import com.zalrebex.project.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.project.adapter.BottomSheetAdapter
import com.zalrebex.project.call.CallHelper
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.zangi.core.model.sms.Giphy as GiphyResult
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.signal.AVSession
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ZangiTimer
import com.zalrebex.project.emojies.Emoji
import com.zalrebex.project.enums.MultySelectType
import com.zalrebex.project.getDp
import com.zalrebex.project.hide
import com.zalrebex.project.interfaces.BottomSheetClickListener
import com.zalrebex.project.isShow
import com.zalrebex.zangi.managers.ConversationDrawableCache as DrawableManager
import com.zalrebex.project.managers.OrientationManager
import com.zalrebex.zangi.screens.BaseFragmentActivity
import com.zalrebex.zangi.screens.BaseScreenFragment as BaseScreen
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.project.screens.ChatSensor
import com.zalrebex.zangi.screens.ChatScreenManager as ConversationManager
import com.zalrebex.project.screens.ConversationScreen
import com.zalrebex.project.screens.contacts.BottomSheetMenu
import com.zalrebex.project.screens.contacts.MultiSelectListFragment
import com.zalrebex.project.screens.gifs.GifLinearLayout
import com.zalrebex.zangi.screens.phone.VideoCallScreen as ScreenVideoCall
import com.zalrebex.zangi.screens.sms.MapLocationPicker
import com.zalrebex.zangi.screens.sms.gallery.enums.DestinationType
import com.zalrebex.project.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.project.screens.widget.AudioWaveView.OnProgressListener
import com.zalrebex.project.screens.widget.PasteEditText
import com.zalrebex.project.show
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.utils.SimpleTextView
import com.zalrebex.project.utils.UIUtils
import com.zalrebex.project.utils.UrlDetectItem
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.TimerTask
import kotlin.math.min

/**
 * Input panel at the bottom of a conversation. Passing 0 for keyBoardHeight_ means the height is
 * unknown, and the default is used.
 *
 * Input bar at the bottom of a chat. It holds the message field, the send button and, for chats
 * that are not outgoing SMS, a voice-record group, and it passes user actions to the delegate.
 *
 * Bottom input panel of a conversation. It lays out its child views by hand in onLayout and paints
 * its icons and the smile button itself in onDraw, using the bound fields below.
 *
 * Chat input panel that hosts the message field, reply and edit bars and the gallery, smiles and
 * GIF panels, and receives their callbacks.
 */
class BottomSheet(_context: Context, isLeftHanded: Boolean, isOutgoingSMS : Boolean, keyBoardHeight_: Int, conv: Conversation?) :
    FrameLayout(_context),
    ChatGalleryView.ChatGalleryCallback,
    ReplyView.ReplyViewDelegate,
    BottomSearchView.BottomSearchViewDelegate,
    SmileButtonDelegate,
    ChatSmilesView.ChatSmilesViewDelegate,
    PasteEditText.PasteEditTextDelegate {
    /**
     * Text handed over by the paste path. onPaste parses it for emojis and replaces the whole
     * input text with it.
     */
    var pastedText: String? = null
    /**
     * Plus icon drawn at the menu bounds. When it is null, onDraw skips it and onTouchEvent
     * ignores taps there, so setting it to null both hides and disables the menu.
     */
    private var openMenuContainerDrawable: Drawable? = null
    /**
     * Input-container background. It is nulled while recording or searching and restored by
     * backToFirstState; onMeasure only invalidates it.
     */
    private var centerContainerDrawable: Drawable? = null
    /**
     * Painted first in onDraw, across the whiteBackground* bounds, so every other icon and every
     * child view lands on top of it.
     */
    private val whiteBackground: Drawable?
    /**
     * Held weakly so the sheet never keeps its delegate alive. Every call goes through get() and
     * is skipped once the delegate has been collected.
     *
     * The delegate is held weakly, so every call through it is skipped once it has been collected.
     *
     * Held weakly so the sheet does not keep its delegate alive. Once the delegate is collected,
     * forwarded calls such as onGifLongPress do nothing.
     *
     * Held weakly, so every call goes through get() and is skipped once the delegate has been
     * collected.
     *
     * The delegate is held weakly, so this view never keeps the delegate alive.
     */
    internal var delegate: WeakReference<BottomSheetDelegate>? = null
    private var shadowView: View? = null
    /**
     * Margin added on each side of the menu and cancel-GIF icon bounds when a touch is tested, so
     * a tap up to 5dp outside the drawn icon still counts.
     */
    private val clickAreaHelper = getDp(5)
    /**
     * The shadow view is laid out at negative y with this height, so it paints just above the
     * sheet's top edge.
     */
    private val shadowViewHeight = getDp(3)

    /**
     * Starting height for onMeasure and the fixed height of the record and search bars. Once the
     * sheet is measured taller than this with the smiles panel open, the soft input mode switches
     * to pan.
     */
    private var bottomSheetMinHeight = this.context.resources.getDimensionPixelOffset(R.dimen.bottom_sheet_minimum_height)

    /**
     * Input height for a single line. It is also used to centre the voice time text vertically
     * inside the container.
     */
    private val centerContainerHeight = getDp(36)

    /**
     * Gap above the input container and below it before the smiles panel;
     * centerContainerDrawableTop starts from this value in every measure pass.
     */
    private val containerContainerTopBottomPadding = getDp(8)

    private val menuContainerDrawableTopBottomPadding = getDp(6)
    private val menuContainerDrawableLeftRightPadding = getDp(14)
    private val emotionsButtonPadding = ProjectUtils.dpToPx(5)
    /**
     * Left inset of the text field inside the container's left edge; 0 if the resource can't be
     * read.
     */
    private val messageInputPadding = this.getContext()?.resources?.getDimension(R.dimen.bottom_sheet_message_input_padding)?.toInt() ?: 0
    /**
     * Fixed message id passed to playMedia when the unsent recording is previewed from the play
     * icon.
     */
    private val MSG_ID = "withoutMsgId"
    /**
     * Drawn and hit-tested by this view rather than added as a child. Its tag decides what a tap
     * does: SMILE opens the smiles panel, KEYBOARD brings the keyboard back, CLEAR empties the
     * input, and NONE does nothing.
     */
    var smileButton: SmileButton = SmileButton()
    internal var mTimer: CountDownTimer? = null
    /**
     * The three voice icons are drawn only while non-null. Tapping play swaps it for pause and the
     * reverse, and hideVoicePlayView nulls all three.
     */
    private var deleteVoiceFile: BitmapDrawable? = null
    private var pauseVoiceFile: BitmapDrawable? = null
    private var playVoiceFile: BitmapDrawable? = null
    /**
     * Gallery dialog. It is built on the first menu tap, reused afterwards, and dismissed by every
     * action that leaves the menu.
     */
    private var dialog: Dialog? = null
    private var whiteBackgroundRight: Int = 0
    /**
     * Tracked only from this class's clicks, the back key and stateClick, not from window insets,
     * so it can disagree with the real keyboard.
     */
    var keyboardIsOpen = false
    /**
     * Pixel height of one text line at the input width, -1 until measured. onMeasure multiplies it
     * by the line count for inputs of two to five lines.
     */
    private var inputHeigthForOneLine: Int = -1
    private var centerContainerLeft: Int = this.context.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_left_margin)
    /**
     * The count from the last beforeTextChanged. messageInputAfterTextChanged strips the rest of a
     * smile only when exactly one char was removed.
     */
    private var deletedEmojiCount: Int = 0
    private val emotionsButtonSize = ProjectUtils.dpToPx(24)
    /**
     * Hint shown while the input is used as a GIF search field. correctMessageInput treats this
     * hint as a marker that GIF mode is on.
     */
    var messageInputHintForGif: String? = this.getContext()?.resources?.getString(R.string.conversation_hint_text_for_gifs)
    private var messageInputHint: String? = this.getContext()?.resources?.getString(R.string.conversation_hint_text)
    /**
     * Supplied by the delegate on first access through gifsLinearLayout.
     */
    @JvmField
    var _gifsLinearLayout: GifLinearLayout? = null
    var conversationScreen: ConversationScreen? = null
    private var cancelGifStateDrawable: Drawable? = null
    /**
     * Set by getScreenAndViewDiffHeight from the display rotation; 90 and 270 count as landscape.
     */
    private var isLandScapeMode: Boolean = false
    /**
     * Width worked out for the current orientation. changeConfiguration compares it with
     * deviceWidth to decide whether to rebuild.
     */
    private var newDeviceWidth: Int = 0
    private var newDeviceHeight: Int = 0
    /**
     * Real screen size. Index 0 is taken as the width and index 1 as the height throughout this
     * class.
     */
    private var sizes: IntArray = ProjectUtils.getRealSize(MainApplication.mainContext)

    private var messageInputHeight: Int = 0
    /**
     * Length of the smile just before the cursor, recorded when text shrinks; 0 means there is
     * nothing more to strip after the change.
     */
    private var mSmileLength: Int = 0
    /**
     * elapsedRealtime of the last typing event sent, or of the last quick change that pushed the
     * pause check back.
     */
    private var lastTyping: Long = 0
    /**
     * One-shot timer. While it is non-null a typing event has been sent and its pause check is
     * pending; invalidateTypingChecker cancels it and sets it back to null.
     */
    private var typingChecker: ZangiTimer? = null
    /**
     * Lets stateClick save the input into draftText only once per GIF visit. It is cleared when
     * GIF mode stashes the text and set again when a plain draft is restored.
     */
    private var isDraftTextEmpty: Boolean = true
    /**
     * False until the first text change arms typing detection. setUnsendedText resets it, so the
     * next change only re-arms and sends nothing.
     */
    private var isSendTyping = false
    private val TYPING_SEND_TIME = 4000L
    /**
     * The checker fires 4200 ms after a typing event, 200 ms past the 4000 ms window that
     * didTextChangePause tests against, so an untouched input always falls outside the window.
     */
    private val TYPING_PROGRESS_WAITING = TYPING_SEND_TIME + 200
    /**
     * Set to false for the moment messageInputAfterTextChanged deletes the rest of a smile, so
     * that nested edit can be told apart.
     */
    var fireAfterChange = true
    /**
     * Search text passed to the GIF layout when openGifLayout shows it.
     */
    var messageInputTextForGifs: String? = ""

    /**
     * True only between openGifLayout and the next reset; every path that removes the GIF layout
     * clears it.
     */
    var isGifLayoutEdited = false
        private set

    /**
     * Set when an emoji is inserted from the panel; nothing in this class resets it.
     */
    var isTouchEmoji = false
    /**
     * Set from outside through setReplyViewShow. deleteReplyView does nothing while it is false.
     */
    private var isReplyViewShow: Boolean = false
    var mReplyView: ReplyView? = null
        private set
    /** The preview of the link being typed, above the input. */
    var linkPreviewView: TextView? = null
        private set
    /**
     * Bar height for plain content, also used for the link preview row and by getBottomPadding.
     * replyMaxHeight below is used when a reply or edit bar shows emoji.
     */
    private var replyMinHeight = this.getContext()?.resources?.getDimension(R.dimen.reply_view_height)?.toInt() ?: 0
    private var replyMaxHeight = this.getContext()?.resources?.getDimension(R.dimen.reply_view_height_for_smile)?.toInt() ?: 0
    /**
     * Set to 6 in onMeasure while a reply or edit bar is visible. The value is in pixels as
     * written, not converted from dp.
     */
    private var replyTopBottomPadding = 0
    /**
     * The height from the previous measure pass. onMeasure copies it into whiteBackgroundBottom
     * before storing the new height, so the background bottom is one pass behind.
     */
    private var thisHeight = 0
    /**
     * The send-button scale animation. It is cancelled before a new one starts, so two never run
     * together.
     */
    private var scaleAnimation: ObjectAnimator? = null
    private var currentPosition = 0
    /**
     * Message being replied to. Opening the gallery, camera, location or contacts, or sending a
     * sticker, hands it to ConversationManager.replyMessage; sendGif passes it to the send and
     * then clears it.
     */
    var mReplyMessage: ZangiMessage? = null
    /**
     * Copied into the voice group when set, so a group built later still starts with the current
     * value.
     */
    var isVoiceEnable: Boolean = true
        set(value) {
            field = value
            mFantasticGroup?.isEnabled = value
        }
    /**
     * Side of the square that both the voice group and the send button are measured and laid out
     * in.
     */
    private var fantasticGroupAndSendButtonSize = getDp(26)
    /**
     * Inset of the input container from the screen edge while GIF search hides the buttons on that
     * side.
     */
    private var fantasticAndSendPadding = getDp(11)
    private var chatGalleryView: ChatGalleryView? = null
    var chatSmilesView: ChatSmilesView? = null
        private set
    /**
     * LOCK makes the record bar's cancel text a tappable button; every other state shows a
     * slide-to-cancel hint.
     */
    private var recordState: ChatSensor.RECORD_STATE? = ChatSensor.RECORD_STATE.NONE
    /**
     * Text set aside while the input is used as a GIF search field. SMILE and STICKER put it back
     * into an empty input, and a send clears it.
     */
    internal var draftText = ""
    /**
     * Lives inside the voice group. changeSendButtonVisability toggles it against the send button.
     */
    var sendImageVoice: ImageView? = null
        private set

    /**
     * Also a child of the voice group and given the same view id as sendImageVoice; a tap on it
     * sends the recorded voice.
     */
    var sendVoiceLayout: RelativeLayout? = null
        private set
    /**
     * Either this or isRtl mirrors the layout: the menu icon goes to the right and the send and
     * voice buttons to the left.
     */
    private var isLeftHanded = false
    private var isRtl = false

    var isOutgoingSMS = false
    var conversation: Conversation? = null
    /**
     * Width used for all horizontal math in place of this view's width; changeConfiguration
     * updates it on rotation.
     */
    private var deviceWidth: Int = 0
    private var actionBarHeight: Int = 0

    /**
     * Hand-computed bounds. init, reCreateView, backToFirstState and changeMessageInputUi set the
     * horizontal ones and onMeasure sets the vertical ones; onLayout, onDraw and onTouchEvent only
     * read them.
     */
    private var whiteBackgroundLeft: Int = 0
    private var centerContainerRight: Int = 0
    private var whiteBackgroundTop: Int = 0
    /**
     * The input-container rectangle. The text field, smile button, voice widgets and the smiles
     * panel are all placed relative to it.
     */
    private var centerContainerDrawableLeft: Int = 0
    private var centerContainerDrawableTop: Int = 0
    private var centerContainerDrawableRight: Int = 0
    private var centerContainerDrawableBottom: Int = 0
    /**
     * Menu icon rectangle. Left and right come from the handedness setup, and top and bottom are
     * recomputed in each onMeasure from the container bottom.
     */
    private var menuContainerDrawableLeft: Int = 0
    private var menuContainerDrawableTop: Int = 0
    private var menuContainerDrawableRight: Int = 0
    private var menuContainerDrawableBottom: Int = 0
    private var whiteBackgroundBottom: Int = 0
    /**
     * Play and pause icon rectangle, computed in onMeasure only while the audio wave is visible.
     */
    private var playVoiceDrawableLeft: Int = 0
    private var playVoiceDrawableRight: Int = 0

    /**
     * Set at the end of init. onPaste and onEmojiSelected read it to size emoji images, so they
     * must not run before construction ends.
     */
    lateinit var messageInputFontMetrics: Paint.FontMetricsInt
    lateinit var lastText: String

    /**
     * Created in init; many methods use !! on it and expect it to be non-null from then on.
     */
    var messageInput: PasteEditText? = null
        private set
    /**
     * Height given to the smiles panel. init replaces a missing or implausible value with 280dp.
     */
    var mKeyBoardHeight: Int = 0

    var _bottomSearchView: BottomSearchView? = null
        private set
    private var playVoiceDrawableTop: Int = 0
    private var playVoiceDrawableBottom: Int = 0
    /**
     * Set when the user cancels GIF search. While it is set and the keyboard is open,
     * openGifLayout returns without showing anything; a tap on the input outside GIF state clears
     * it.
     */
    private var isGifLayoutCancled: Boolean = false
    private var inputWidth: Int = 0
    /**
     * Width used for the input's text layout. It is normally inputWidth, but mirrored GIF mode
     * swaps in inputWidthRtlGif.
     */
    private var messageInputWidth: Int = 0
    var mFantasticGroup: CustomViewGroup? = null
        private set
    private var editMessageContainer: EditView? = null
    private var editContainerHeight: Int = 0
    private var replyHeight: Int = 0
    private var _editedMessage: ZangiMessage? = null
    /**
     * Scratch StaticLayout, rebuilt by createInputTextLayout and getMessageInputSingleLineHeight
     * before each read of its height or width.
     */
    private var inputTextLayout: StaticLayout? = null
    var sendButton: ImageView? = null
        private set
    /**
     * Input width for mirrored GIF mode. 0 means it has not been computed yet.
     */
    private var inputWidthRtlGif = 0
    private var _voiceTimeText: SimpleTextView? = null
    private var _recordBottomView: RecordBottomView? = null
    private var _audioWaveView: AudioWaveView? = null

    /**
     * Runs on a tap on the cancel icon. It marks GIF search as cancelled, drops the GIF layout,
     * clears the search text and puts the bar back to SMILE before backToFirstState restores
     * normal input.
     */
    private fun cancelGifStateFunctionality() {
        this.isGifLayoutCancled = true
        this.delegate?.get()?.removeGifLayout()
        this.isGifLayoutEdited = false
        _gifsLinearLayout?.visibility = View.GONE
        setItemsParams()
        cancelGifStateDrawable = null

        // Clearing the search text here means backToFirstState later re-sets an empty input, so no
        // GIF query is left in the message field.
        messageInput?.setText("")

        changeMessageInputUi(false)
        this.chatSmilesView?.bottomBar?.setBottomBarState(BottomBar.BottomBarState.SMILE)
        this.openMenuContainerDrawable = DrawableManager.plusActionDrawable

        this.backToFirstState()
        this.invalidate()
    }

    /**
     * Both branches set the same bitmap. In RTL the button is additionally turned 180 degrees so
     * the arrow points the other way.
     */
    private fun changeSendButtonImage() {
        if (isRtl) {
            sendButton?.rotation = 180f
            sendButton?.setImageBitmap(DrawableManager.sendBlueBitmap)
        } else {
            sendButton?.setImageBitmap(DrawableManager.sendBlueBitmap)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun createAudioWaveView() {
        // Creating the wave also turns voice recording on in ConversationManager, as a side effect
        // of first access.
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
                delegate?.get()?.audioWaveViewClick(_audioWaveView!!)
            }
        })

        // Only the end of a drag is forwarded, so the playback position changes once, when the
        // finger lifts.
        _audioWaveView?.setOnProgressListener(object : OnProgressListener {
            override fun onProgressChanged(progress: Float, fromUser: Boolean) {}

            override fun onStartTracking(progress: Float) {}

            override fun onStopTracking(progress: Float) {
                delegate?.get()?.seekTo(_audioWaveView!!)
            }
        })
        addView(_audioWaveView)
    }

    /**
     * Set to 1 by the text watcher whenever the text or its emoji spans change; nothing in this
     * class reads it.
     */
    var typeCallback: Int = 0
    /**
     * Exposes isSendTyping. It is separate from the private sendTyping() function, which sends the
     * typing event.
     */
    var sendTyping: Boolean get() = isSendTyping; set(value) { isSendTyping = value }
    fun get_audioWaveView(): AudioWaveView? = _audioWaveView
    fun get_recordBottomView(): RecordBottomView? = _recordBottomView
    fun setRecordState(state: ChatSensor.RECORD_STATE?) { recordState = state }
    fun setReplyViewShow(show: Boolean) { isReplyViewShow = show }
    fun setPlayVoiceFile(drawable: BitmapDrawable?) { playVoiceFile = drawable; invalidate() }
    fun setPauseVoiceFile(drawable: BitmapDrawable?) { pauseVoiceFile = drawable; invalidate() }

    /**
     * Reading it creates and attaches the wave the first time, so code that only checks visibility
     * uses _audioWaveView instead.
     */
    val audioWaveView: AudioWaveView
        get() {
            if (_audioWaveView == null) {
                createAudioWaveView()
            }
            return _audioWaveView!!
        }
    /**
     * Creates the voice group on first read. For outgoing SMS createFantasticGroup returns at
     * once, so this stays null. Code that only wants to hide the group checks mFantasticGroup
     * first so the read does not build it.
     */
    val fantasticGroup: CustomViewGroup?
        get() {
            if (mFantasticGroup == null) {
                createFantasticGroup()
            }
            return mFantasticGroup
        }

    /**
     * Sums the space the panel must leave for bars above the input. Each visible reply or edit bar
     * adds replyMinHeight, and a visible GIF layout in GIF state adds 100dp only in landscape with
     * the keyboard closed. With the reply bar shown alone, the result is replyMinHeight.
     */
    override fun getBottomPadding(): Int {
            var padding = 0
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

    /**
     * On first read it asks the delegate for the layout and registers this sheet on it, so the
     * delegate must be set and alive. Every read also makes the layout visible.
     */
    val gifsLinearLayout: GifLinearLayout
        get() {
            if (_gifsLinearLayout == null) {
                _gifsLinearLayout = delegate!!.get()!!.getGifLayout()
                _gifsLinearLayout!!.setDelegate(this)
            }
            _gifsLinearLayout?.visibility = View.VISIBLE
            return _gifsLinearLayout!!
        }

    val voiceTimeText: SimpleTextView
        get() {
            if (_voiceTimeText == null) {
                createVoiceTimeText()
            }
            return _voiceTimeText!!
        }

    /**
     * The input's current text, or empty when it is null. It throws if the input was never
     * created.
     */
    val unsendedText: CharSequence
        get() = messageInput!!.text ?: ""
    /**
     * Setting null hides the edit bar and clears the input's tag. A message drops any reply bar
     * and target, shows the edit bar and loads the message text into the input. Both paths end
     * with a params-changed broadcast.
     */
    var editedMessage: ZangiMessage?
        get() = _editedMessage
        set(message) {
            _editedMessage = message
            if (message == null) {
                messageInput!!.tag = ""
                editMessageContainer?.visibility = GONE
            } else {
                if (mReplyView != null && mReplyView!!.parent != null) {
                    mReplyView!!.visibility = GONE
                    removeView(mReplyView)
                    mReplyView = null
                    mReplyMessage = null
                }
                initEditView(context, message.msg!!)

                val text = message.msg
                val builder = SpannableStringBuilder()
                // When the text holds emojis the parsed spans are shown and a space is appended
                // after them; plain text goes through setText, which also moves the cursor to the
                // end.
                if (SmileGetterItem.parseEmojisResult(text!!, builder, context!!.resources)) {
                    ProjectUtils.highlightText(messageInput, builder, null, TextView.BufferType.SPANNABLE)
                    messageInput?.append(" ")
                } else {
                    setText(text!!)
                }
            }
            setItemsParams()
        }

    val text: CharSequence
        get() = messageInput!!.text ?: ""

    /**
     * The order matters. The keyboard height and screen metrics come first, then the horizontal
     * bounds, then the child views. The single-line height and font metrics read the input's
     * paint, so they follow createMessageInput.
     */
    init {
        openMenuContainerDrawable = DrawableManager.plusActionDrawable
        centerContainerDrawable = DrawableManager.editTextInputBackground
        whiteBackground = DrawableManager.bottomSheetBackground
        setWillNotDraw(false)
        this.isLeftHanded = isLeftHanded
        isRtl = OrientationManager.isRtl
        this.isOutgoingSMS = isOutgoingSMS
        mKeyBoardHeight = keyBoardHeight_
        // A missing or implausible keyboard height falls back to a default height
        if (keyBoardHeight_ != 0) {
            val maxScreenSize = Math.max(sizes[0], sizes[1]).toDouble()
            // Example: with a longer screen side of 2400 px the upper limit is 1600 px. A reported
            // height of 1600 px or more falls back to 280dp, and so does one at or below three
            // times the minimum sheet height.
            if (keyBoardHeight_ >= maxScreenSize / 1.5 || keyBoardHeight_ <= bottomSheetMinHeight * 3) {
                mKeyBoardHeight = getDp(280)
            }
        } else {
            mKeyBoardHeight = getDp(280)
        }
        this.conversation = conv
        // The smile button reports its clicks back through this weak reference; its first mode is
        // SMILE.
        smileButton.setDelegate(WeakReference(this))
        smileButton.tag = SmileTag.SMILE
        val windowActivity = ConversationManager.fragmentActivityRef?.get() as Activity?
        val rotation = windowActivity?.windowManager?.defaultDisplay?.rotation
        this.deviceWidth = sizes[0]
        // Sets centerContainerRight and the landscape flag, which the horizontal bounds below
        // depend on.
        getScreenAndViewDiffHeight()
        val typedValue = TypedValue()
        // Resolves the theme's action bar size into pixels; it stays 0 if the theme has no such
        // attribute.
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
        // Right-handed LTR: the container runs from the left margin to deviceWidth minus the right
        // margin, and the menu icon sits 14dp from the left edge. The mirrored branch swaps the
        // margins and puts the icon 14dp from the right edge.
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

            menuContainerDrawableRight =
                this.deviceWidth - menuContainerDrawableLeftRightPadding
            menuContainerDrawableLeft =
                menuContainerDrawableRight - emotionsButtonSize
        }

        // This simplifies to containerRight - 35dp - containerLeft - padding -
        // emotionsButtonPadding. Example at density 3 with a container from 60 to 960 and a 16 px
        // padding: 960 - 105 - 60 - 16 - 15 = 764 px.
        this.inputWidth =
            (this.deviceWidth - emotionsButtonPadding
                    - (centerContainerDrawableLeft + (this.context?.resources?.getDimension(R.dimen.padding)?.toInt() ?: 0)) - (this.deviceWidth - (centerContainerDrawableRight - ProjectUtils.dpToPx(
                35
            ))))


        this.messageInputWidth = inputWidth
        createShadowView()
        createMessageInput()
        // Measures an empty one-line layout at the input width; it falls back to -1 if no layout
        // was made.
        this.inputHeigthForOneLine = getMessageInputSingleLineHeight(messageInputWidth) ?: -1
        createSendButton()
        createTimer()
        messageInputFontMetrics = messageInput!!.paint.fontMetricsInt
        this.lastText = ""
    }

    /**
     * Builds the voice group once, except for outgoing SMS chats. It holds the voice image and the
     * send-voice layout, passes the record bar to the group as its cancel layout (the bar may not
     * exist yet), and forwards every record gesture to the delegate.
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
        mFantasticGroup!!.isEnabled = isVoiceEnable
        createSendVoiceLayout()
        createSendImageVoice()
        // During an active call the mic is dimmed to 40% and the send-voice layout is made fully
        // transparent.
        if (AVSession.hasActiveSession()) {
            sendImageVoice!!.alpha = 0.4f
            sendVoiceLayout!!.alpha = 0.0f
        }
        mFantasticGroup!!.setCancelLayout(_recordBottomView)
        mFantasticGroup!!.setOnEventListener(
            object : CustomViewGroup.OnEventListener {
                override fun onViewDragStateChanged(stateType: Int) {
                    delegate?.get()?.onRecordViewDragStateChanged(stateType)
                }

                override fun onCanceled() {
                    delegate?.get()?.onRecordViewCanceled()
                }

                override fun onLocked() {
                    delegate?.get()?.onRecordLocked()
                }

                override fun onTouchDown() {
                    delegate?.get()?.onRecordTouchDown()
                }

                override fun onTouchUp() {
                    delegate?.get()?.onRecordTouchUp()
                }

                override fun onStopButtonClick(view: LottieAnimationView) {
                    delegate?.get()?.onRecordStopButtonClick(view)
                }
            },
        )
        addView(mFantasticGroup)
    }

    /**
     * Lays out the current input text at the given width into inputTextLayout, with alignment
     * normal and no extra spacing. It always returns true.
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

    /**
     * Creates the text field and wires its paste, key, click and text-change callbacks; the
     * watchers here drive the send/voice switch, typing events and emoji spans.
     */
    private fun createMessageInput() {
        messageInput = PasteEditText(context)
        messageInput!!.setDelegate(WeakReference(this))
        messageInput!!.setPadding(ProjectUtils.dpToPx(1), ProjectUtils.dpToPx(1), ProjectUtils.dpToPx(1), ProjectUtils.dpToPx(1))
        messageInput!!.id = R.id.message_input
        messageInput!!.setBackgroundColor(Color.TRANSPARENT)
        messageInput!!.isCursorVisible = true
        // Focus is requested in a posted task, after the view has been added, not during
        // construction.
        MainApplication.mainHandler.post(object : Runnable {
            override fun run() {
                messageInput!!.requestFocus()
            }
        })
        messageInput!!.hint = messageInputHint
        // Shows a send action on the keyboard and keeps the extract editor off in landscape;
        // maxLines 5 matches the five-line cap in onMeasure.
        messageInput!!.imeOptions = EditorInfo.IME_FLAG_NO_ENTER_ACTION or EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_ACTION_SEND
        messageInput!!.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        messageInput!!.maxLines = 5
        messageInput!!.setEllipsize(TextUtils.TruncateAt.END)
        messageInput!!.setTextColor(ContextCompat.getColor(context, R.color.app_gray_1))
        messageInput!!.setHintTextColor(ContextCompat.getColor(context, R.color.message_input_hint_color))
        messageInput!!.textSize = 18f
        messageInput!!.editTextPasteListenerHelper(object : PasteEditText.OnCutCopyPasteListener {
            // Only the release of the back key counts. It resets the panel when this class thought
            // the keyboard was open, then marks it closed either way.
            override fun onKeyPreIme(keyCode: Int, event: KeyEvent?) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.action == KeyEvent.ACTION_UP) {
                    if (keyboardIsOpen) {
                        backToFirstState()
                    }
                    keyboardIsOpen = false
                }
            }

            // The pasted text replaces the whole input rather than being inserted at the cursor,
            // and the cursor then goes to the end. setSelection is guarded because the new length
            // may not match.
            override fun onPaste() {
                val emojiSpanned = SpannableStringBuilder()
                if (SmileGetterItem.parseEmojisResult(pastedText, emojiSpanned, resources)) {
                    ProjectUtils.highlightText(messageInput, emojiSpanned, null, TextView.BufferType.SPANNABLE)
                } else {
                    messageInput!!.setText(Emoji.replaceEmoji(pastedText, messageInputFontMetrics, ProjectUtils.dpToPx(25), false))
                }
                try {
                    messageInput!!.setSelection(messageInput!!.text?.length ?: 0)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun saveIncompleteAndDraftText() {
                delegate?.get()?.saveIncompleteAndDraftText()
            }
        })

        // In GIF state a tap reopens the GIF layout unless it is already shown with the keyboard
        // open. Otherwise emoji search falls back to SMILE and the cancelled flag clears. The soft
        // input mode is then picked the same way onLayout picks it.
        messageInput!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val chatSmilesView = chatSmilesView
                if (chatSmilesView?.bottomBar?.bottomBarState == BottomBar.BottomBarState.GIF) {
                    if (!keyboardIsOpen || !isGifLayoutEdited) openGifLayout()
                } else {
                    if (chatSmilesView?.bottomBar?.bottomBarState == BottomBar.BottomBarState.SEARCHEMOJI) chatSmilesView?.bottomBar?.setBottomBarState(BottomBar.BottomBarState.SMILE)
                    isGifLayoutCancled = false
                }
                smileButton!!.tag = SmileTag.SMILE
                if (chatSmilesView != null && chatSmilesView!!.visibility == VISIBLE && thisHeight > bottomSheetMinHeight) {
                    ConversationManager.fragmentActivityRef?.get()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
                } else {
                    ConversationManager.fragmentActivityRef?.get()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                }
                keyboardIsOpen = true
                messageInput?.isFocusableInTouchMode = true
            }
        })

        messageInput!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            // tmpString has all whitespace removed. For a single space in LTR the second branch
            // passes true; for three spaces it passes false. The third branch is reached only when
            // the text is null, since empty text lands in the second.
            override fun onTextChanged(charSequence: CharSequence?, p1: Int, p2: Int, p3: Int) {
                smileButton!!.lockSmileTag()
                val tmpString = charSequence?.toString()?.replace("\\s+".toRegex(), "")
                if (!TextUtils.isEmpty(tmpString)) {
                    typeCallback = 1
                    changeSendButtonVisability(isOutgoingSMS)
                } else if (tmpString == "") {
                    typeCallback = 1
                    changeSendButtonVisability((!isRtl && (charSequence?.length?.compareTo(1) ?: 0) == 0) || isOutgoingSMS)
                } else if (charSequence == null || charSequence.isEmpty()) changeSendButtonVisability((!isRtl) || isOutgoingSMS)

                if (!TextUtils.isEmpty(charSequence)) {
                    // Posted so the emoji spans are applied after this watcher returns, not while
                    // the edit is still in progress. Text the input already shows is not set again,
                    // as setting it would come back here without end. The input's text is read
                    // when the post runs: charSequence may be an earlier text it no longer shows.
                    MainApplication.mainHandler.post {
                        val emojiSpanned = SpannableStringBuilder()
                        if (SmileGetterItem.parseEmojisResult(messageInput?.text?.toString(), emojiSpanned, resources) && emojiSpanned.toString() != messageInput?.text?.toString()) {
                            ProjectUtils.highlightText(messageInput, emojiSpanned, null, TextView.BufferType.SPANNABLE)
                            typeCallback = 1
                        }
                        messageInput?.movementMethod = LinkMovementMethod()
                    }
                }
                correctMessageInput()
            }

            override fun afterTextChanged(p0: Editable?) {
                // Runs on every change but a restored draft, before the conversation checks below can return early.
                if (messageInput?.takeNotFireTextChanged() != true) createTypingChecker()

                if (conversation == null) {
                    return
                }
                // Continues only when checkNumberIsBlocked returns true and the chat is not a
                // group call.
                val isNumberBlocked = conversation!!.e164number.let { it == null || it.length <= 1 || Engine.getInstance().blockContactService.getBlockedNumber(it) == null }
                if (!isNumberBlocked) {
                    return
                }
                if (conversation!!.isGroupCall) {
                    return
                }
                // The layout built here is dropped straight away; onMeasure builds its own from
                // the current text.
                val ed = createInputTextLayout(getWidth())
                if (ed) {
                    inputTextLayout = null
                }
            }
        })

        messageInput!!.addTextChangedListener(MessageInputTextWatcher(this))
        addView(messageInput)
    }

    /**
     * Returns at once if the button already exists. For chats that are not outgoing SMS it starts
     * with the grey mic bitmap, and changeSendButtonImage swaps in the send arrow once there is
     * text.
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
            sendButton!!.setImageBitmap(DrawableManager.micIconGreyBitmap)
        } else {
            if (isRtl) {
                // View.foreground exists only from API 23, so older devices get the RTL arrow as
                // the image instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    sendButton!!.foreground = ContextCompat.getDrawable(context, R.drawable.ic_send_left)
                } else {
                    sendButton!!.setImageResource(R.drawable.ic_send_left)
                }
            } else {
                sendButton!!.setImageBitmap(DrawableManager.sendBlueBitmap)
            }
        }
        sendButton!!.visibility = View.VISIBLE
        // After the blocked check, draftText is dropped and whitespace-only input is cleared
        // without sending. Otherwise, for chats other than outgoing SMS, the voice group comes
        // back before the send. In edit mode the edit is sent only when a message is being edited.
        sendButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (checkNumberIsBlocked(conversation!!.e164number)) {
                    draftText = ""
                    if (TextUtils.isEmpty(Regex("\\s").replace(messageInput?.text.toString(), ""))) {
                        setText("")
                        return
                    }
                    if (!isOutgoingSMS) {
                        changeSendButtonVisability(false)
                        fantasticGroup?.visibility = View.VISIBLE
                    }
                    if (isEditMode()) {
                        if (editedMessage != null) {
                            delegate?.get()?.sendEditedMessage()
                        }
                    } else {
                        delegate?.get()?.sendTextMessage()
                    }
                }
            }
        })
        addView(sendButton)
    }

    /**
     * Grey mic shown in the voice group while the input is empty; showVisualizerBottomView swaps
     * it for a send arrow.
     */
    private fun createSendImageVoice() {
        sendImageVoice = ImageView(context)
        sendImageVoice!!.id = R.id.send_voice
        sendImageVoice!!.setImageBitmap(DrawableManager.micIconGreyBitmap)
        mFantasticGroup?.addView(sendImageVoice)
    }

    /**
     * A tap normalizes the input through correctMessageInput and then asks the delegate to send
     * the voice, unless the number is blocked.
     */
    private fun createSendVoiceLayout() {
        val mSendVoiceLayout = RelativeLayout(context)
        sendVoiceLayout = mSendVoiceLayout
        mSendVoiceLayout.id = R.id.send_voice
        sendVoiceLayout!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (checkNumberIsBlocked(conversation!!.e164number)) {
                    correctMessageInput()
                    delegate?.get()?.sendVoiceButtonClick()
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
     * Builds the 500 ms GIF-search timer (mTimer) on the main looper, where CountDownTimer needs
     * to be created.
     */
    private fun createTimer() {
        Handler(Looper.getMainLooper()).post(CreateTimerRunnable(this))
    }

    // The first text change only arms the checker; later changes send a typing event
    // unless the previous change was less than 2 seconds ago.
    private fun createTypingChecker() {
        if (!isSendTyping) {
            isSendTyping = true
        } else {
            val nowTyping = SystemClock.elapsedRealtime()
            val time = nowTyping - lastTyping
            // With no checker pending, a typing event goes out at once. With one pending, a change
            // under 2000 ms after lastTyping only pushes the pause check back, and any longer gap,
            // such as 2500 ms or 5000 ms, sends again. Each send honours the SHOW_TYPING setting,
            // which defaults to true.
            if (typingChecker == null) {
                if (BaseScreen.getStorageService().getBoolean("SHOW_TYPING", true)) {
                    sendTyping()
                }
            } else {
                if (time < 2000) {
                    lastTyping = SystemClock.elapsedRealtime()
                } else if (3 > time || TYPING_SEND_TIME <= time) {
                    if (BaseScreen.getStorageService().getBoolean("SHOW_TYPING", true)) {
                        sendTyping()
                    }
                } else {
                    if (BaseScreen.getStorageService().getBoolean("SHOW_TYPING", true)) {
                        sendTyping()
                    }
                }
            }
        }
    }

    /**
     * Created on first access and measured at its text's painted width; showVisualizerBottomView
     * sets the recording's total time.
     */
    private fun createVoiceTimeText() {
        _voiceTimeText = SimpleTextView(getContext())
        _voiceTimeText!!.id = R.id.visualizer_audio_time
        _voiceTimeText!!.setTextColor(ContextCompat.getColor(getContext(), R.color.color_black))
        _voiceTimeText!!.setTextSize(15)
        _voiceTimeText!!.text = "22:22"
        _voiceTimeText!!.setAlign(Layout.Alignment.ALIGN_CENTER)
        addView(_voiceTimeText)
    }

    /**
     * Switches from the keyboard to the smiles panel: hides the keyboard, sets pan mode and flips
     * the tag to KEYBOARD so the next tap brings the keyboard back. In GIF state the input first
     * switches to GIF search UI.
     */
    private fun emotionsButtonClick() {
        if (checkNumberIsBlocked(conversation!!.e164number)) {
            if (chatSmilesView?.bottomBar?.bottomBarState == BottomBar.BottomBarState.GIF) changeMessageInputUi(true)
            keyboardIsOpen = false
            smileButton.tag = SmileTag.KEYBOARD
            invalidate()
            delegate?.get()?.hideKeyPadFromBottomSheet(messageInput!!)
            ConversationManager.fragmentActivityRef?.get()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
            if (chatSmilesView == null) {
                // The panel is built on first use with the keyboard height. Inside this branch the
                // panel is null, so the state argument is always SMILE.
                chatSmilesView = ChatSmilesView(context, mKeyBoardHeight, deviceWidth, chatSmilesView?.bottomBar?.bottomBarState ?: BottomBar.BottomBarState.SMILE, this)
                addView(chatSmilesView)
            }
            chatSmilesView?.visibility = View.VISIBLE
            requestLayout()
        }
    }

    /**
     * Re-reads the screen size. Rotation 90 or 270 takes the larger side as the width and a
     * landscape right margin (mirrored or not); any other rotation, including an unknown one when
     * no activity is held, takes the smaller side and the portrait margin.
     */
    private fun getScreenAndViewDiffHeight() {
        sizes = ProjectUtils.getRealSize(MainApplication.mainContext)
        val info = ConversationManager.fragmentActivityRef?.get()?.windowManager?.defaultDisplay
        val rotation = info?.rotation
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            isLandScapeMode = true
            newDeviceWidth = sizes[0].coerceAtLeast(sizes[1])
            newDeviceHeight = sizes[1]
            centerContainerRight = if (isRtl || isLeftHanded) {
                context.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_right_margin_land_scape_isrtl)
            } else {
                context.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_right_margin_land_scape)
            }
        } else {
            isLandScapeMode = false
            centerContainerRight = context.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_right_margin)
            newDeviceWidth = sizes[0].coerceAtMost(sizes[1])
            newDeviceHeight = sizes[1]
        }
    }

    /**
     * Creates the edit bar once and then only updates its text; its cancel button ends edit mode
     * through the editedMessage setter.
     */
    private fun initEditView(context: Context?, editMessage: String?) {
        if (editMessageContainer == null) {
            editMessageContainer = EditView(context!!)
            setItemsParams()
            addView(editMessageContainer)
        }
        editMessageContainer!!.setVisibility(View.VISIBLE)
        editMessageContainer!!.setEditText(editMessage)
        val editCancel = editMessageContainer!!.editCancel
        // Cancel clears the edited message through editedMessage = null.
        editCancel?.setOnClickListener { editedMessage = null }
    }

    /**
     * Switches between the send button and the voice layout. When the target is already showing,
     * it flips at once with no animation. Otherwise the send button scales over 150 ms; a show
     * swaps at the animation start and a hide swaps at its end, so the button shrinks before the
     * voice layout appears.
     */
    private fun onVisibilityChange(visibility: Int) {
        val showSendButton = visibility == VISIBLE
        scaleAnimation?.cancel()
        if (showSendButton) {
            sendButton?.scaleX = 1f
            sendButton?.scaleY = 1f
            sendButton?.invalidate()
        }
        if (showSendButton && sendButton != null && sendButton!!.visibility == View.VISIBLE) {
            changeSendButtonVisability(true)
            sendButton?.bringToFront()
            sendVoiceLayout?.visibility = View.GONE
            return
        } else if (!showSendButton && sendVoiceLayout != null && sendVoiceLayout!!.visibility == View.VISIBLE) {
            changeSendButtonVisability(false)
            sendVoiceLayout?.visibility = View.VISIBLE
            return
        }
        val fantasticGroup = fantasticGroup
        fantasticGroup?.visibility =View.VISIBLE
        val show = if (showSendButton) 0f else 1f
        val hide = if (showSendButton) 1f else 0f
        scaleAnimation?.cancel()
        scaleAnimation = UIUtils.scaleAnimation(sendButton, show, hide, 150)
        if (scaleAnimation != null) {
            scaleAnimation!!.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    if (showSendButton) {
                        changeSendButtonVisability(true)
                        sendButton?.bringToFront()
                        sendVoiceLayout?.visibility = View.GONE
                    }
                }

                override fun onAnimationEnd(animation: Animator) {
                    if (!showSendButton) {
                        changeSendButtonVisability(false)
                        sendVoiceLayout?.visibility = View.VISIBLE
                    }
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {
                }
            })
        }
        scaleAnimation?.start()
    }

    /**
     * Brings the keyboard back in place of the smiles panel. The tag returns to SMILE and the
     * delegate shows the keyboard on the input. Unless asked to keep the panel, GIF state first
     * returns the input to normal UI.
     */
    private fun openKeyboardButtonClick(closeSmileView: Boolean) {
        if (!closeSmileView) {
            if (chatSmilesView?.bottomBar?.bottomBarState == BottomBar.BottomBarState.GIF) changeMessageInputUi(false)
        }
        smileButton.tag = SmileTag.SMILE
        invalidate()
        requestLayout()
        if (chatSmilesView != null && chatSmilesView!!.visibility == View.VISIBLE && thisHeight > bottomSheetMinHeight) {
            ConversationManager.fragmentActivityRef?.get()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        } else {
            ConversationManager.fragmentActivityRef?.get()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        delegate?.get()?.showKeyPadFromBottomSheet(messageInput!!)
        keyboardIsOpen = true
    }

    /**
     * After the blocked check, it shows the attachment gallery in a dimmed dialog at the bottom of
     * the screen, 250dp tall and as wide as the screen's shorter side. The dialog and gallery are
     * built once and then reused, with the selection cleared before each show.
     */
    private fun openMenuClickFunctionality() {
        if (checkNumberIsBlocked(conversation!!.e164number)) {
            dialog?.dismiss()
            if (dialog == null) {
                if (ConversationManager.fragmentActivityRef != null) {
                    if (chatGalleryView == null) {
                        val h = 250.getDp()
                        chatGalleryView = ChatGalleryView(context, h)
                        chatGalleryView!!.setChatGalleryListener(this)
                        chatGalleryView!!.setConversationId(conversation?.conversationJid)
                    }
                }
                dialog = Dialog(context, R.style.AppBottomSheetDialogTheme)
                val h = min(sizes[0], sizes[1])
                dialog?.setContentView(chatGalleryView!!, ViewGroup.LayoutParams(h, 250.getDp()))
                val window = dialog!!.window
                val wparams = window!!.attributes
                // Assigning flags replaces the window's previous flags with just these two.
                wparams.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM or
                        WindowManager.LayoutParams.FLAG_DIM_BEHIND
                wparams.gravity = Gravity.BOTTOM
                wparams.dimAmount = 0.4f
                window.attributes = wparams
                openMenuContainerDrawable = DrawableManager.plusActionDrawable
            } else {
                if (!dialog!!.isShowing) {
                    chatGalleryView?.clearSelectedItems(true)
                }
            }
            chatGalleryView?.setAnimation(false)
            chatGalleryView?.clearSelectedItems(true)
            dialog?.show()
            messageInput?.requestFocus()
        }
    }

    /**
     * Recomputes the input width and container bounds for a new deviceWidth with the same formula
     * as init, then restores GIF or normal input UI to match the current mode.
     */
    private fun reCreateView() {
        centerContainerDrawableRight = deviceWidth - centerContainerRight
        val ll = deviceWidth - emotionsButtonPadding - (centerContainerDrawableLeft + (context?.resources?.getDimension(R.dimen.padding)?.toInt() ?: 0))
        val rr = deviceWidth - (centerContainerDrawableRight - ProjectUtils.dpToPx(35))
        inputWidth = ll - rr
        messageInputWidth = inputWidth
        if (isRtl || isLeftHanded) {
            centerContainerDrawableTop = containerContainerTopBottomPadding
            centerContainerDrawableRight = deviceWidth - centerContainerLeft
            menuContainerDrawableRight = deviceWidth - menuContainerDrawableLeftRightPadding
            menuContainerDrawableLeft = menuContainerDrawableRight - emotionsButtonSize
        } else {
            centerContainerDrawableLeft = centerContainerLeft
            centerContainerDrawableTop = containerContainerTopBottomPadding
            menuContainerDrawableLeft = menuContainerDrawableLeftRightPadding
            menuContainerDrawableRight = menuContainerDrawableLeft + emotionsButtonSize
        }
        // GIF input layout: edited GIF layout with the keyboard open, or GIF tab shown with the keyboard closed
        if (keyboardIsOpen && isGifLayoutEdited || !keyboardIsOpen && chatSmilesView?.bottomBar?.bottomBarState == BottomBar.BottomBarState.GIF) {
            changeMessageInputUi(true)
        } else if (keyboardIsOpen) {
            changeMessageInputUi(false)
        } else {
            changeMessageInputUi(false)
        }
    }

    /**
     * Does nothing in GIF state. Otherwise it replaces any pending checker with one that fires
     * after 4200 ms into didTextChangePause, reports typing to the delegate when SHOW_TYPING
     * allows it, and stamps lastTyping.
     */
    private fun sendTyping() {
        if (chatSmilesView?.bottomBar?.bottomBarState == BottomBar.BottomBarState.GIF) return

        invalidateTypingChecker()
        typingChecker = ZangiTimer("Typing Checker timer")
        typingChecker!!.schedule(object : TimerTask() {
            override fun run() {
                invalidateTypingChecker()
                didTextChangePause()
            }
        }, TYPING_PROGRESS_WAITING)
        if (BaseScreen.getStorageService().getBoolean("SHOW_TYPING", true)) {
            delegate?.get()?.didTyping(true)
        }
        lastTyping = SystemClock.elapsedRealtime()
    }

    /**
     * Only broadcasts STICKER_ITEM_PARAMS_CHANGED; listeners re-read the sizes after a bar is
     * added or removed.
     */
    private fun setItemsParams() {
        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.STICKER_ITEM_PARAMS_CHANGED, null)
    }

    // Dims the voice button while a call (app or GSM) is in progress
    private fun transparentInActiveSesion() {
        if (AVSession.hasActiveSession() || ZangiEngine.getInstance().zangiMediaRoutingService.isInGSMCall) {
            sendImageVoice?.alpha = 0.4.toFloat()
            // In both branches the send-voice layout stays fully transparent; only the mic image
            // changes opacity.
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

    /**
     * Resets the sheet to plain text entry with the keyboard. It clears GIF, search, record and
     * panel states, re-sets the input's own text so emoji spans are applied again, restores the
     * hint, icons and container bounds, and shows send or voice depending on whether there is
     * text.
     */
    fun backToFirstState() {
        ConversationManager.fragmentActivityRef?.get()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        chatSmilesView?.bottomBar?.setBottomBarState(BottomBar.BottomBarState.SMILE)
        chatSmilesView?.updateViewsVisibility(BottomBar.BottomBarState.SMILE)
        delegate?.get()?.removeGifLayout()
        isGifLayoutEdited = false
        val ss = SpannableStringBuilder()
        val hasAnimEmoji = SmileGetterItem.parseEmojisResult(unsendedText.toString(), ss, resources)
        if (hasAnimEmoji) {
            ProjectUtils.highlightText(messageInput, ss, null, TextView.BufferType.SPANNABLE)
        } else {
            // Setting the input to its own text runs the text watchers again.
            messageInput!!.setText(unsendedText)
        }
        messageInput?.hint = messageInputHint
        messageInput?.isCursorVisible = true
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
        if (!isOutgoingSMS) {
            // An empty input shows the voice group, reset to its idle state; text shows the send
            // button and hides the group only if it was already built.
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
        centerContainerDrawable = DrawableManager.editTextInputBackground
        openMenuContainerDrawable = DrawableManager.plusActionDrawable
        cancelGifStateDrawable = null
    }

    /**
     * Call after a configuration change. Only a width change rebuilds the bounds and the smiles
     * panel: turning a 1080 × 2400 screen to landscape makes the width 2400, which differs from
     * 1080.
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
     * true turns the input into a GIF search field: the text is cleared, the GIF hint is shown,
     * the container widens over the hidden buttons, and send and voice are hidden. false restores
     * normal input and the button that fits the text. Afterwards, a visible record bar or audio
     * wave hides the smile and menu icons either way.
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
                // Computed only while still 0, so the first mirrored GIF switch fixes the width
                // used by all later ones.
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
            messageInput?.hint =
                if (_recordBottomView != null && _recordBottomView?.visibility == View.VISIBLE) "" else messageInputHint
            cancelGifStateDrawable = null
            openMenuContainerDrawable = DrawableManager.plusActionDrawable
            // With the keyboard open the button offers smiles. Otherwise any tag other than SMILE,
            // such as NONE or CLEAR, becomes KEYBOARD, while SMILE stays as it is.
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
     * Does nothing for outgoing SMS, which keep the send button they were created with. true shows
     * the send button with its arrow image and hides the mic image; false does the reverse. The
     * voice group's own visibility is left to the callers.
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
     * Returns true when sending is allowed. A null number, or one of length 0 or 1, is allowed
     * without a lookup; a blocked number shows the blocked-contact alert and returns false.
     */
    fun checkNumberIsBlocked(number: String?): Boolean {
        if (number != null && number.length > 1) {
            if (Engine.getInstance().blockContactService.getBlockedNumber(number) != null) {
                CallHelper.blockedContactCallOrSendMessageAlert(ConversationManager.fragmentActivityRef?.get(), number, null)
                return false
            }
        }
        return true
    }

    /**
     * On first use for chats other than outgoing SMS, hides the send button and builds the voice
     * group in its place.
     */
    fun configureFantasticGroup() {
        if (!isOutgoingSMS && mFantasticGroup == null) {
            sendButton?.visibility = GONE
            changeSendButtonImage()
            createFantasticGroup()
        }
    }

    /**
     * Styles the record bar's cancel text for the current record state. Locked recording turns it
     * into a caps "cancel" button in the app colour, which cancels the recording and removes the
     * group's transparent layout. Otherwise it is a slide hint, and its click listener is removed.
     */
    fun configureRecordCancelView() {
        if (recordState == ChatSensor.RECORD_STATE.LOCK) {
            getRecordBottomView().recordCancelText!!.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            getRecordBottomView().recordCancelText!!.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.app_main_color,
                )
            )
            getRecordBottomView().recordCancelText!!.setText(R.string.cancel)
            getRecordBottomView().recordCancelText!!.isAllCaps = true
            getRecordBottomView().recordCancelText!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    correctMessageInput()
                    delegate?.get()?.onRecordCancel()
                    mFantasticGroup?.removeTransparentLayout()
                }
            })

        } else {
            // The arrow sits on the left when isRtl and isLeftHanded are equal, and on the right
            // when they differ.
            if (isRtl) {
                if (isLeftHanded) {
                    getRecordBottomView().recordCancelText!!.setCompoundDrawablesWithIntrinsicBounds(R.drawable.cancel_left, 0, 0, 0)
                } else {
                    getRecordBottomView().recordCancelText!!.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cancel_right, 0)
                }
            } else {
                if (isLeftHanded) {
                    getRecordBottomView().recordCancelText!!.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cancel_right, 0)
                } else {
                    getRecordBottomView().recordCancelText!!.setCompoundDrawablesWithIntrinsicBounds(R.drawable.cancel_left, 0, 0, 0)
                }
            }
            getRecordBottomView().recordCancelText?.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.slide_to_cancel_color,
                )
            )
            getRecordBottomView().recordCancelText?.setText(R.string.cancel_recording_text)
            getRecordBottomView().recordCancelText?.gravity = Gravity.CENTER
            getRecordBottomView().recordCancelText?.isAllCaps = false
            getRecordBottomView().recordCancelText?.setOnClickListener(null)
        }
    }

    /**
     * Runs the input through setUnsendedText, so whitespace-only text clears and typing detection
     * resets, then makes the cursor visible again.
     */
    fun correctMessageInput() {
        var gifText: CharSequence? = messageInput?.text
        if (messageInput == null || gifText == null) {
            gifText = ""
        }
        setUnsendedText(gifText)
        // The GIF search hint stays while it shows: the text watcher reads it to take the text as
        // a GIF query.
        if (messageInput?.hint != messageInputHintForGif) messageInput?.hint = messageInputHint
        messageInput?.isCursorVisible = true
    }

    /**
     * In group chats outside search mode, forwards cursor moves to that conversation's tag
     * chooser, found in a static map keyed by the conversation.
     */
    override fun cursorIsMoved() {
        if (conversation?.isGroup == true && delegate?.get()?.let { !it.isConversationInSearchMode() } == true) {
            val tagChooseViewController =
                GroupMemberTagChooseViewController.map[conversation]
            tagChooseViewController?.cursorIsMoved()
        }
    }

    /**
     * Removes every child but clears only these three fields; the other child fields still point
     * at the detached views, so their lazy getters will not rebuild them.
     */
    fun deleteAll() {
        mReplyView = null
        chatSmilesView = null
        chatGalleryView = null
        this.removeAllViews()
    }

    /**
     * Sends only a key-down DEL, which the input handles as one backspace at the cursor.
     */
    override fun deleteClick() {
        messageInput?.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
    }

    /**
     * Acts only when the reply bar is marked shown. It drops the local reply target but leaves
     * ConversationManager.replyMessage alone, unlike removeReplyView.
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

    /**
     * Called by the checker 4200 ms after a typing event. The send repeats only if lastTyping was
     * pushed forward meanwhile: an event at 0 and a change at 1500 ms give 4200 - 1500 = 2700 <
     * 4000, so typing goes out again while the input has text; with no change, 4200 ≥ 4000 and
     * typing stops.
     */
    fun didTextChangePause() {
        invalidateTypingChecker()
        if (SystemClock.elapsedRealtime() - lastTyping < TYPING_SEND_TIME && BaseScreen.getStorageService().getBoolean("SHOW_TYPING", true)) {
            if (typingChecker == null && !TextUtils.isEmpty(messageInput!!.text)) {
                sendTyping()
            }
        }
    }

    /**
     * Built and attached on first use; it reports back through a weak reference to this sheet.
     */
    fun getBottomSearchView(): BottomSearchView {
        if (_bottomSearchView == null) {
            _bottomSearchView = BottomSearchView(context)
            _bottomSearchView?.setDelegate(WeakReference(this))
            this.addView(_bottomSearchView)
        }
        return _bottomSearchView!!
    }

    /**
     * Both width callbacks report deviceWidth, the orientation-aware screen width, not this view's
     * measured width.
     */
    override fun getCurrentWidth(): Int {
        return deviceWidth
    }

    override fun getScreenWidth(): Int {
        return deviceWidth
    }

    /**
     * An empty StaticLayout still has one line, so its height is the single-line height at that
     * width. The parameter shadows the deviceWidth field, and the call overwrites inputTextLayout.
     */
    fun getMessageInputSingleLineHeight(deviceWidth: Int): Int? {
        inputTextLayout = StaticLayout("", 0, 0, messageInput?.paint, deviceWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0.0f, false)
        return inputTextLayout?.height
    }

    /**
     * Built on first use. It is handed to the voice group again because the group may have been
     * created while the bar did not exist yet.
     */
    fun getRecordBottomView(): RecordBottomView {
        if (_recordBottomView == null) {
            _recordBottomView = RecordBottomView(context, isLeftHanded)
            addView(_recordBottomView)
            mFantasticGroup?.setCancelLayout(_recordBottomView)
        }
        return _recordBottomView!!
    }

    fun hideBottomSearchView() {
        _bottomSearchView?.visibility = View.GONE
    }

    fun hideKeyboardAndChatSmileView() {
        delegate?.get()?.hideKeyPadFromBottomSheet(messageInput!!)
        chatSmilesView?.hide()
    }

    /**
     * Leaves the recording preview: hides the record, wave and time views and drops the voice
     * icons so onDraw and onTouchEvent skip them. It also quits GIF state, restores the send/voice
     * button for the current text and clears the voice-draft flag.
     */
    fun hideVoicePlayView() {
        _recordBottomView?.visibility = View.GONE
        _audioWaveView?.visibility = View.GONE
        _voiceTimeText?.visibility = View.GONE
        playVoiceFile = null
        deleteVoiceFile = null
        pauseVoiceFile = null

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
            if (text.isNullOrEmpty()) {
                sendButton?.alpha = 1f
                fantasticGroup?.visibility = View.VISIBLE
                fantasticGroup?.reset()
                changeSendButtonVisability(false)
            } else {
                if (mFantasticGroup != null) {
                    fantasticGroup?.visibility = View.GONE
                }
                changeSendButtonVisability(true)
            }
        }
        messageInput?.isEnabled = true
        smileButton!!.setTag(SmileTag.SMILE)
        centerContainerDrawable = DrawableManager.editTextInputBackground
        openMenuContainerDrawable = DrawableManager.plusActionDrawable
        ConversationManager.hasVoiceDraft = false
    }

    /**
     * Shows the preview of the link in the typed text (title and description, image), while the
     * input still holds that text; an item without a fetched page or null hides it.
     */
    fun showLinkPreview(item: UrlDetectItem?, typed: String?) {
        // A result for text the input no longer holds is ignored, while a null item always hides
        // the preview.
        if (item != null && messageInput?.text?.toString() != typed) {
            return
        }
        val title = item?.title
        if (item == null || !item.isLink || title == null) {
            linkPreviewView?.visibility = GONE
        } else {
            if (linkPreviewView == null) {
                linkPreviewView = TextView(context)
                linkPreviewView!!.setBackgroundColor(Color.WHITE)
                linkPreviewView!!.maxLines = 2
                linkPreviewView!!.compoundDrawablePadding = getDp(6)
                addView(linkPreviewView)
            }
            // Title alone, or title and description on two lines; maxLines 2 cuts anything longer.
            linkPreviewView!!.text = if (item.desctiprion.isNullOrEmpty()) title else title + "\n" + item.desctiprion
            val image = item.image?.let { BitmapDrawable(resources, it) }
            // The image is a square of the preview row's height, so it fills the row.
            image?.setBounds(0, 0, replyMinHeight, replyMinHeight)
            linkPreviewView!!.setCompoundDrawables(image, null, null, null)
            linkPreviewView!!.visibility = VISIBLE
        }
        // onMeasure reserves a row for a visible preview, so the sheet's height changes with it.
        requestLayout()
    }

    /**
     * Replying ends any edit first, replaces an existing reply bar with a new one for this
     * message, broadcasts the size change and opens the keyboard.
     */
    fun initReplyView(context: Context, message: ZangiMessage, _charSequence: CharSequence) {
        mReplyMessage = message
        editedMessage = null
        if (mReplyView?.parent != null) {
            this.removeView(mReplyView)
            mReplyView = null
        }
        mReplyView = ReplyView(context, message.messageType, message.imageUrl)
        mReplyView?.setDelegate(this)
        mReplyView?.configureView(message, _charSequence)
        setItemsParams()
        addView(mReplyView)
        delegate?.get()?.showKeyPadFromBottomSheet(messageInput!!)
    }

    /**
     * Cancels and purges the pending checker and sets it to null, which makes the next change send
     * a typing event at once.
     */
    fun invalidateTypingChecker() {
        if (typingChecker != null) {
            typingChecker?.cancel()
            typingChecker?.purge()
            typingChecker = null
        }
    }

    fun isEditMode(): Boolean {
        return editMessageContainer?.isShow() == true
    }

    /**
     * True when any one of the wave, record bar or time text exists and is VISIBLE.
     */
    fun isVoiceViewVisible(): Boolean {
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
        fireAfterChange = false
        // Example: a two-char smile ending at 6 has one char deleted, leaving the cursor at 5. 5 -
        // (2 - 1) = 4, so chars 4 to 5, the smile's other half, are removed. Only a single-char
        // delete that did not come from the emoji back key does this.
        val forwardDeleteAtCursor = messageInput!!.selectionStart - (mSmileLength - 1)
        val deletePoint = messageInput!!.selectionStart
        if (forwardDeleteAtCursor >= 0 && !ZangiEngine.getInstance().isEmojiBackPressed && deletedEmojiCount == 1) {
            messageInput?.text?.delete(forwardDeleteAtCursor, deletePoint)
        }
        ZangiEngine.getInstance().isEmojiBackPressed = false
        fireAfterChange = true
    }

    /**
     * Measures a smile only when the change removes text (count larger than after); it stores the
     * removed count in every case.
     */
    fun messageInputBeforeTextChanged(s: CharSequence?, count: Int, after: Int) {
        mSmileLength = 0
        if (count - after > 0) {
            val cursorPosition = messageInput!!.selectionStart
            // With the cursor at the end, or with none (-1, as after a setText), the whole text is
            // scanned. Otherwise only the part before the cursor, since that is where the erased char sits.
            mSmileLength = if (cursorPosition == s!!.length || cursorPosition < 0) {
                SmileGetterItem.getLastSmileLength(s.toString())
            } else {
                SmileGetterItem.getLastSmileLength(s.subSequence(0, cursorPosition).toString())
            }
        }
        deletedEmojiCount = count
    }

    fun messageInputOnTextChanged(text: CharSequence?) {
        if (text?.toString()?.isEmpty() == true) {
            // Both branches end at 18 sp, since setTextSize(float) also uses sp.
            messageInput!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f)
        } else {
            messageInput!!.setTextSize(18.0f)
        }

        // Input is limited to 15000 characters
        if (text?.toString()?.length ?: 0 > 15000) {
            // Keeps the first 15000 chars, moves the cursor to the end and shows a toast. Setting
            // the text runs this again at exactly 15000 chars, which passes, and this call returns
            // before typing or button updates.
            val st = text.toString().substring(0, 15000)
            setText(st)
            messageInput?.setSelection(messageInput?.text?.length ?: 0)
            Toast.makeText(context, context?.resources?.getString(R.string.character_limit), Toast.LENGTH_SHORT).show()
            return
        }
        if (!TextUtils.isEmpty(messageInput!!.text)) {
            createTypingChecker()
        }
        if (!isOutgoingSMS) {
            // GIF search with its cancel icon shown hides the send button and the voice group.
            // Edit mode always shows send. Otherwise send shows only for non-empty text outside
            // GIF state.
            if (chatSmilesView?.getBottomBar()?.getBottomBarState() == BottomBar.BottomBarState.GIF && cancelGifStateDrawable != null) {
                sendAndVoiceButtonsVisibility(false)
                fantasticGroup?.visibility = View.GONE
            } else {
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

    /**
     * Asks for confirmation before clearing recent emojis; only the positive button clears them.
     */
    override fun onClearEmojiRecent() {
        val alertDialogBuilder = DialogUtils.createAlertDialogBuilder(context)
        alertDialogBuilder.setMessage(context?.getString(R.string.clear_all_recent_emoji))
        alertDialogBuilder.setPositiveButton(
            context?.getString(R.string.clear)?.uppercase()
        ) { dialog: DialogInterface?, which: Int -> chatSmilesView?.emojiView?.clearRecentEmoji() }
        alertDialogBuilder.setNegativeButton(
            context?.getString(R.string.cancel)
                ?.uppercase(), ClearEmojiRecentClickListener
        )
        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()
        alertDialog.window!!.setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
        DialogUtils.applyDialogStyle(alertDialog)
    }

    override fun onDeleteSmileClick() {
        val event = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)
        messageInput?.dispatchKeyEvent(event)
    }

    /**
     * The drawables are painted before the child views, which FrameLayout draws afterwards, so the
     * text field and buttons cover them where they overlap. The cancel and delete icons reuse the
     * menu icon's rectangle.
     */
    override fun onDraw(canvas: Canvas) {
        whiteBackground?.setBounds(
            whiteBackgroundLeft, whiteBackgroundTop, whiteBackgroundRight, whiteBackgroundBottom
        )
        whiteBackground?.draw(canvas)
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
        // A missing selection (-1) is clamped to 0, so the emoji then goes to the start of the
        // text.
        var selectionEnd = messageInput?.selectionEnd ?: 0
        if (selectionEnd < 0) {
            selectionEnd = 0
        }
        try {
            isTouchEmoji = true
            val sequence = Emoji.replaceEmoji(symbol, messageInputFontMetrics, ProjectUtils.dpToPx(25), false)
            // The Editable is changed in place and then set again, which runs the watchers once
            // for the whole insert.
            messageInput?.setText(messageInput?.text?.insert(selectionEnd, sequence))
            // Place the cursor right after the inserted emoji
            val selection = selectionEnd + sequence.length
            messageInput?.setSelection(selection, selection)
        } catch (e: Exception) {
            Log.i("bottomSheet", e.message)
        }
    }

    override fun onGifLongPress(result: GiphyResult?) {
        result?.let { delegate?.get()?.onGifLongPress(it) }
    }

    /**
     * Places each visible child inside the rectangles onMeasure computed, so it relies on a
     * measure pass having run first.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // The shadow sits right above the sheet
        shadowView?.layout(0, -shadowViewHeight, right - left, 0)
        if (linkPreviewView?.visibility == View.VISIBLE) {
            linkPreviewView!!.layout(left, containerContainerTopBottomPadding, right, containerContainerTopBottomPadding + replyMinHeight)
        }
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
        // Laid out only while its visibility equals this sheet's own; the search and voice preview
        // modes set it GONE.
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
            // The group and the send button share one square, 13dp from the edge. Its top is the
            // container bottom minus 36dp plus 5dp and its bottom is the container bottom minus
            // 5dp, so it is 26dp tall, the same as fantasticGroupAndSendButtonSize.
            if (mFantasticGroup?.visibility == View.VISIBLE) {
                fantasticGroup?.layout(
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
                fantasticGroup?.layout(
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
        // The record and search bars sit below any reply bar, with bottomSheetMinHeight as their
        // height, on top of the input row.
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
        // The wave fills the space between the play icon and the time text, 5dp inside the
        // container at the top and bottom.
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
        // The smile button sits inside the right end of the container, 5dp from its right and
        // bottom edges.
        val smileButtonLeft = centerContainerDrawableRight - emotionsButtonSize - emotionsButtonPadding
        smileButton.onLayout(
            smileButtonLeft,
            centerContainerDrawableBottom - emotionsButtonPadding - emotionsButtonSize,
            emotionsButtonSize + smileButtonLeft,
            centerContainerDrawableBottom - emotionsButtonPadding
        )
        // Pan instead of resizing while the smiles panel is expanded, so the window does not jump
        if (chatSmilesView?.visibility == View.VISIBLE && thisHeight > bottomSheetMinHeight) {
            ConversationManager.fragmentActivityRef?.get()?.window
                ?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        } else {
            ConversationManager.fragmentActivityRef?.get()?.window
                ?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
    }

    /**
     * Any tap first leaves emoji search for SMILE, then acts on the tag. CLEAR empties the input
     * and hides both the send button and the voice group; NONE does nothing.
     */
    override fun onSmileButtonClick(tag: SmileTag) {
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
                    // In landscape the panel is told how much space the reply, edit and GIF bars
                    // take.
                    chatSmilesView?.setViewsBottomPadding(getBottomPadding())
                }
            }
            SmileTag.CLEAR -> {
                setUnsendedText("")
                changeSendButtonVisability(false)
                if (mFantasticGroup != null) {
                    fantasticGroup?.visibility = View.GONE
                }
            }
            else -> {
            }
        }
    }

    /**
     * Adds the smile to the input and re-lays it out on the next frame, after the text has
     * changed.
     */
    override fun onSmileItemClick(smiley: SpannableStringBuilder) {
        ProjectUtils.highlightText(messageInput, smiley, null)
        messageInput?.let {
            // Line count may have changed, so the input has to be measured again
            it.post { it.requestLayout() }
        }
    }

    override fun onStickerClick(name: String) {
        // The reply target is handed over before the blocked check, so it is set even when nothing
        // is sent.
        ConversationManager.replyMessage = mReplyMessage
        if (checkNumberIsBlocked(conversation!!.e164number)) {
            delegate?.get()?.sendStickerMessage(name)
        }
    }

    /**
     * Builds the height from the top down. The link preview, edit bar and reply bar each push the
     * container top lower. The input adds its own height plus 16dp, and the smiles panel adds the
     * keyboard height. The container, menu and play rectangles for layout and drawing are written
     * along the way.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var currentHeight: Int
        currentHeight = 0
        replyHeight = currentHeight
        replyTopBottomPadding = 0
        editContainerHeight = 0
        // A placeholder height that the input branch replaces whenever the input is laid out with
        // the sheet.
        currentHeight = bottomSheetMinHeight
        centerContainerDrawableTop = containerContainerTopBottomPadding
        shadowView?.let {
            shadowView!!.measure(widthMeasureSpec, shadowViewHeight)
        }
        // The link preview stands above them all.
        if (linkPreviewView?.visibility == View.VISIBLE) {
            linkPreviewView!!.measure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(replyMinHeight, View.MeasureSpec.EXACTLY))
            centerContainerDrawableTop += replyMinHeight
            currentHeight += replyMinHeight
        }
        if (editMessageContainer != null && editMessageContainer!!.visibility == View.VISIBLE) {
            replyTopBottomPadding = 6
            // Emoji content gets the taller bar; either way 6dp is added to the height.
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
                    inputHeigthForOneLine = inputTextLayout!!.height
                }
                if ((messageInput?.lineCount ?: 1) == 1) centerContainerHeight else (messageInput?.lineCount ?: 0) * inputHeigthForOneLine + 16.getDp()
            } else {
                5 * inputHeigthForOneLine + 16.getDp()
            }
            messageInput?.run {
                messageInput?.measure(View.MeasureSpec.makeMeasureSpec(inputTextLayout!!.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(messageInputHeight, View.MeasureSpec.EXACTLY))
            }
            // The final height is the input, its 16dp margin, the bars and the preview row.
            currentHeight = messageInputHeight + 16.getDp() + replyHeight + editContainerHeight +
                (if (linkPreviewView?.visibility == View.VISIBLE) replyMinHeight else 0)

            centerContainerDrawable?.run { invalidateDrawable(this) }
        }
        // The container bottom is the input's measured bottom, so every icon aligned to the bottom
        // moves as the input grows.
        centerContainerDrawableBottom = centerContainerDrawableTop + messageInput!!.measuredHeight

        if (sendButton?.visibility == View.VISIBLE) {
            sendButton?.measure(View.MeasureSpec.makeMeasureSpec(fantasticGroupAndSendButtonSize, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(fantasticGroupAndSendButtonSize, View.MeasureSpec.EXACTLY))
        }
        if (mFantasticGroup != null && mFantasticGroup!!.visibility == View.VISIBLE) {
            fantasticGroup?.measure(View.MeasureSpec.makeMeasureSpec(fantasticGroupAndSendButtonSize, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(fantasticGroupAndSendButtonSize, View.MeasureSpec.EXACTLY))
        }
        if (_voiceTimeText != null && _voiceTimeText!!.visibility == View.VISIBLE) {
            val widthVoiceTimeSpec = View.MeasureSpec.makeMeasureSpec(_voiceTimeText!!.textWidthPaint, View.MeasureSpec.EXACTLY)
            val heightVoiceTimeSpec = View.MeasureSpec.makeMeasureSpec(20.getDp(), View.MeasureSpec.EXACTLY)
            _voiceTimeText?.run { _voiceTimeText?.measure(widthVoiceTimeSpec, heightVoiceTimeSpec) }
        }
        if (_audioWaveView != null && _audioWaveView!!.visibility == View.VISIBLE) {
            // The play icon sits 10dp inside the container's left edge and spans its height minus
            // 5dp at the top and bottom.
            playVoiceDrawableLeft = (centerContainerDrawableLeft) + emotionsButtonPadding * 2
            playVoiceDrawableTop = (centerContainerDrawableTop) + 5.getDp()
            playVoiceDrawableRight = (playVoiceDrawableLeft) + emotionsButtonSize
            playVoiceDrawableBottom = (centerContainerDrawableBottom) - 5.getDp()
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
            // The panel opens under the input at keyboard height, plus 96dp for emoji search.
            currentHeight += mKeyBoardHeight
            if (chatSmilesView?.bottomBar?.bottomBarState === BottomBar.BottomBarState.SEARCHEMOJI) {
                currentHeight += 96.getDp()
            }
            chatSmilesView?.measure(widthMeasureSpec, currentHeight - 52.getDp())
        }
        // The menu icon is a 24dp square whose bottom sits 6dp above the container bottom, so it
        // stays on the last line as the input grows.
        menuContainerDrawableBottom = (centerContainerDrawableBottom) - menuContainerDrawableTopBottomPadding
        menuContainerDrawableTop = (menuContainerDrawableBottom) - emotionsButtonSize

        whiteBackgroundRight = deviceWidth
        // whiteBackgroundBottom takes the old height before thisHeight is updated.
        whiteBackgroundBottom = thisHeight
        thisHeight = currentHeight
        setMeasuredDimension(widthMeasureSpec, currentHeight)
    }

    @SuppressLint("ClickableViewAccessibility")
    public override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Menu and cancel-gif taps are matched against bounds widened by clickAreaHelper
        if (openMenuContainerDrawable != null && !isOutgoingSMS) {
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
        // The smile button sees every event, not only down, for chats other than outgoing SMS.
        if (!isOutgoingSMS && smileButton.onTouchEvent(event)) {
            return true
        }
        if (deleteVoiceFile != null) {
            if (event != null && event.action == MotionEvent.ACTION_DOWN) {
                // The delete icon's bounds are set only in onDraw, so before the first paint there
                // is nothing to hit. The touch point is moved 5dp right and down instead of
                // widening the rectangle.
                if (deleteVoiceFile!!.bounds.contains(event.x.toInt() + 5.getDp(), event.y.toInt() + 5.getDp())) {
                    delegate?.get()?.deleteRecord()
                    return true
                }
            }
        }
        if (playVoiceFile != null) {
            if (event != null && event.action == MotionEvent.ACTION_DOWN) {
                val rect = Rect(playVoiceDrawableLeft, playVoiceDrawableTop, playVoiceDrawableRight, playVoiceDrawableBottom)
                if (rect.contains(event.x.toInt() + 5.getDp(), event.y.toInt() + 5.getDp())) {
                    // Starts the recorded file on the audio wave and swaps the play icon for
                    // pause; the pause branch below does the reverse.
                    BaseScreen.getMediaManager().playMedia(BaseScreen.getMediaManager().outPutFileName, MSG_ID, audioWaveView)
                    pauseVoiceFile = BitmapDrawable(resources, DrawableManager.pauseVoiceBitmap)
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
                    BaseScreen.getMediaManager().pauseMedia()
                    pauseVoiceFile = null
                    playVoiceFile = BitmapDrawable(resources, DrawableManager.playVoiceBitmap)
                    invalidate()
                    return true
                }
            }
        }

        return super.onTouchEvent(event)
    }

    /**
     * The reply target moves to ConversationManager before the gallery opens for a result, and the
     * sheet then returns to plain input.
     */
    override fun openEditGalleryActivity(bundle: Bundle) {
        ConversationManager.replyMessage = mReplyMessage
        mReplyMessage = null
        BaseScreen.getScreenService().openZangiImageGalleryActivityForResult(
            ConversationManager.fragmentActivityRef?.get(),
            null,
            Constants.IMAGE_EDIT_RESULT_CODE,
            bundle
        )
        if (dialog != null) {
            dialog!!.dismiss()
        }
        backToFirstState()
    }

    /**
     * Same hand-off as the edit gallery, opening the file gallery for images and videos.
     */
    override fun openFileGalleryActivity(bundle: Bundle) {
        ConversationManager.replyMessage = mReplyMessage
        mReplyMessage = null
        BaseScreen.getScreenService().openZangiFileGalleryActivity(
            ConversationManager.fragmentActivityRef?.get(),
            DestinationType.SELECT_IMAGE_AND_VIDEO,
            bundle
        )
        if (dialog != null) {
            dialog!!.dismiss()
        }
        backToFirstState()
    }

    fun openGifLayout() {
        val bottomBarState = chatSmilesView?.bottomBar?.bottomBarState
        if (bottomBarState == BottomBar.BottomBarState.GIF) {
            if (keyboardIsOpen && isGifLayoutCancled) {
                return
            }
            gifsLinearLayout?.tag = 1
            delegate?.get()?.showGifLayout()
            isGifLayoutEdited = true
            setItemsParams()
            gifsLinearLayout!!.visibility = VISIBLE
            gifsLinearLayout!!.setSearchedText(messageInputTextForGifs)
            gifsLinearLayout!!.update()
            cancelGifStateDrawable = DrawableManager.cancelIconDrawable
            openMenuContainerDrawable = null
            changeMessageInputUi(true)
            invalidate()
            messageInput?.isFocusableInTouchMode = true
        }
    }
    override fun openKeyPad(view: View?) {
        view?.let { delegate?.get()?.showKeyPadFromBottomSheet(it) }
    }
    override fun openLocationActivity() {
        val openLocationActivityString = context.getString(R.string.GPS_text)
        // A null setting skips the GPS prompt and opens the map picker directly.
        val description = Settings.Secure.getString(ConversationManager.fragmentActivityRef?.get()?.contentResolver, Settings.Secure.LOCATION_PROVIDERS_ALLOWED)
        // Ask to turn on GPS when it is missing from the allowed location providers
        if (description != null && !description.contains("gps", false)) {
            val builder = DialogUtils.createAlertDialogBuilder(ConversationManager.fragmentActivityRef?.get())

            builder.setTitle(R.string.GPS_title)
            builder.setMessage(openLocationActivityString)
            builder.setPositiveButton(context.getString(R.string.turn_on).uppercase(Locale.getDefault())) { _, _ ->
                ConversationManager.fragmentActivityRef?.get()?.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
            builder.setNegativeButton(context.getString(R.string.cancel).uppercase(Locale.getDefault()), null)
            val alert = builder.create()
            alert.show()
            alert.window?.setLayout(DialogUtils.getDialogWidth(), WindowManager.LayoutParams.WRAP_CONTENT)
            DialogUtils.applyDialogStyle(alert)
        } else {
            val intent = Intent(ConversationManager.fragmentActivityRef?.get(), MapLocationPicker::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP)
            (delegate?.get() as? androidx.fragment.app.Fragment)?.startActivityForResult(intent, Constants.MAP_RESULT_CODE)
        }
        // The reply target is handed over on both paths, including when only the GPS prompt is
        // shown.
        ConversationManager.replyMessage = mReplyMessage
        mReplyMessage = null
        if (dialog != null) {
            dialog!!.dismiss()
        }
        backToFirstState()
    }
    override fun openNativeFiles() {
        delegate?.get()?.openNativeFiles()
        if (dialog != null) {
            dialog!!.dismiss()
        }
        backToFirstState()
    }

    override fun openSendContactActivity() {
        // While the chat is maximized over a video call in the calling screen, contacts open as a
        // new activity with the fragment class as an extra; otherwise the screen service shows the
        // fragment in place.
        if (CallingFragmentActivity.getInstance() != null && ScreenVideoCall.fromVideo && ScreenVideoCall.isChatMaximizedGlobal) {
            val mCurrentActivity: Context? = context
            if (mCurrentActivity != null) {
                ConversationManager.replyMessage = mReplyMessage
                mReplyMessage = null
                val intent = Intent(mCurrentActivity, BaseFragmentActivity::class.java)
                intent.putExtra(Constants.LOAD_ONLY_NOT_ZANGI_CONTACTS, MultySelectType.CONVERSTAION_CONTACTS)
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                intent.putExtra("com.upcosystems.upco.FragmentName", MultiSelectListFragment::class.java)
                mCurrentActivity.startActivity(intent)
                Engine.getInstance().screenService.setCurrentScreen(MultiSelectListFragment::class.java.name)
                if (dialog != null) {
                    dialog!!.dismiss()
                }
                backToFirstState()
            }
        } else {
            ConversationManager.replyMessage = mReplyMessage
            mReplyMessage = null
            val intent: Intent = Intent()
            intent.putExtra(Constants.LOAD_ONLY_NOT_ZANGI_CONTACTS, MultySelectType.CONVERSTAION_CONTACTS)
            BaseScreen.getScreenService().showFragment(MultiSelectListFragment::class.java, intent, null, false)
            if (dialog != null) {
                dialog!!.dismiss()
            }
            backToFirstState()
        }
    }

    /**
     * Clears the reply target both here and in ConversationManager and removes the bar. Unlike
     * deleteReplyView it does not depend on or reset isReplyViewShow.
     */
    fun removeReplyView() {
        if (mReplyMessage != null) {
            mReplyMessage = null
        }
        if (ConversationManager.replyMessage != null) {
            ConversationManager.replyMessage = null
        }
        if (mReplyView != null && mReplyView!!.parent != null) {
            removeView(mReplyView)
            mReplyView = null
        }
        setItemsParams()
    }

    override fun replyCancelButtonClick() {
        removeReplyView()
        // The conversation keeps no reply target afterwards.
        conversation?.replyMessageId = null
    }

    fun sendAndVoiceButtonsVisibility(event: Boolean) {
        val getter = delegate?.get()
        // Shows the send button only when asked and a live delegate reports the chat is not in
        // search mode; a collected delegate means hide.
        var visibility = if (event && getter != null && !getter.isConversationInSearchMode()) VISIBLE else View.GONE
        onVisibilityChange(visibility)
    }

    override fun sendGif(giphyResult: GiphyResult?) {
        if (checkNumberIsBlocked(conversation!!.e164number)) {
            // Sends to ConversationManager's current conversation, not to this sheet's
            // conversation field, with the reply target, which is then cleared.
            Engine.getInstance().messagingService.sendGif(giphyResult, ConversationManager.currentConversation?.conversationJid, ConversationManager.currentConversation?.isGroup, false, mReplyMessage)
            mReplyMessage = null
        }
    }

    /**
     * A null selection does nothing. The hand-off runs on the background executor and reads the
     * selection there, while the reset and dismiss run at once without waiting for it.
     */
    override fun sendSelectedFiles() {
        if (chatGalleryView?.selectedItems == null) {
            return
        }

        if (checkNumberIsBlocked(conversation!!.e164number)) {
            MainApplication.mainExecutor.submit(object : Runnable {
                override fun run() {
                    val getter = delegate?.get()
                    if (getter != null) {
                        getter.sendButtonClick(chatGalleryView?.selectedItems!!)
                    }
                    chatGalleryView?.clearSelectedItems(false)
                }
            })
            backToFirstState()
            if (dialog != null) {
                dialog!!.dismiss()
            }
        }

    }

    fun setDelegate(delegate: WeakReference<BottomSheetDelegate>?) {
        this.delegate = delegate
    }

    fun getDelegate(): WeakReference<BottomSheetDelegate>? = delegate

    /**
     * Whitespace-only text clears the input, and an empty string into an empty input is skipped;
     * anything else is set with the cursor at the end. Example: "  " becomes null, and "" over
     * "abc" sets empty text.
     */
    fun setText(text: CharSequence) {
        if (text != "" && TextUtils.isEmpty(text.replace("\\s".toRegex(), ""))) {
            messageInput?.setText(null)
        } else if (!(text == "" && messageInput?.text.toString() == "")) {
            messageInput?.setText(text)
            if (messageInput != null) {
                val length = messageInput!!.text?.length
                messageInput!!.setSelection(length ?: 0)
            }
        }
    }

    fun setTypingChecker(typingChecker: ZangiTimer?) {
        this.typingChecker = typingChecker
    }

    /**
     * Implemented by the hosting screen. The sheet calls it only through the weak delegate
     * reference, for sending, keyboard control, GIF layout hosting and every recording gesture.
     */
    interface BottomSheetDelegate {
        fun arrowUpClick()
        fun arrowDownClick()
        fun openPhotoCamera()
        fun openVideoCamera()
        fun openNativeFiles()
        fun seekTo(audioWaveView: AudioWaveView)
        fun sendTextMessage()
        fun sendEditedMessage()
        fun audioWaveViewClick(audioWaveView: AudioWaveView)
        fun didTyping(isTyping: Boolean)
        fun sendStickerMessage(stickerName: String)
        fun getGifLayout(): GifLinearLayout
        fun sendButtonClick(imageVideoTransferModels: List<ImageVideoTransferModel>)
        fun showKeyPadFromBottomSheet(bottomBarContainer: View)
        fun hideKeyPadFromBottomSheet(bottomBarContainer: View)
        fun saveIncompleteAndDraftText()
        fun showGifLayout()
        fun removeGifLayout()
        fun onGifLongPress(giphyResult: GiphyResult)
        fun isConversationInSearchMode(): Boolean
        fun sendVoiceButtonClick()
        fun deleteRecord()
        fun onRecordViewDragStateChanged(newState: Int)
        fun onRecordCancel()
        fun onRecordTouchDown()
        fun onRecordTouchUp()
        fun onRecordViewCanceled()
        fun onRecordStopButtonClick(stopLottie: LottieAnimationView)
        fun onRecordLocked()
    }

    /**
     * Also disarms typing detection and restores the send button's full opacity.
     */
    fun setUnsendedText(value: CharSequence) {
        isSendTyping = false
        sendButton?.alpha = 1f
        // Whitespace-only text clears the input. The text the input already holds is not set again:
        // correctMessageInput calls this from the input's own watcher, which would fire once more.
        val text = if (value.replace(("\\s").toRegex(), "").isEmpty()) "" else value
        if (messageInput?.text?.toString() != text.toString()) {
            messageInput?.setText(text)
        }
    }

    /**
     * These setters replace the references only; they neither add nor remove the child views.
     */
    fun set_audioWaveView(_audioWaveView: AudioWaveView?) {
        this._audioWaveView = _audioWaveView
    }

    fun set_bottomSearchView(_bottomSearchView: BottomSearchView?) {
        this._bottomSearchView = _bottomSearchView
    }

    fun set_recordBottomView(_recordBottomView: RecordBottomView?) {
        this._recordBottomView = _recordBottomView
    }

    /**
     * Replaces the input row with the search bar: hides the input, buttons, icons, smiles panel
     * and GIF layout. Reading fantasticGroup here builds the group if it doesn't exist yet.
     */
    fun showBottomSearchView() {
        ConversationManager.fragmentActivityRef?.get()?.window?.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        delegate?.get()?.removeGifLayout()
        isGifLayoutEdited = false
        messageInput?.visibility = View.GONE
        changeSendButtonVisability(false)
        smileButton.tag = SmileTag.NONE
        openMenuContainerDrawable = null
        centerContainerDrawable = null
        _recordBottomView?.alpha = 1f
        getBottomSearchView().show()
        chatSmilesView?.hide()
        fantasticGroup?.hide()
    }

    /**
     * Resets to plain input, then focuses the text field.
     */
    fun showMenuBottomView() {
        backToFirstState()
        messageInput?.requestFocus()
    }

    /**
     * Shows the recording bar in place of the input: the keyboard and panel close, the hint and
     * cursor disappear and the icons are removed. The cancel text then slides in over 100 ms.
     */
    fun showRecordBottomView() {
        messageInput?.hint = ""
        messageInput?.isCursorVisible = false
        hideKeyboardAndChatSmileView()
        changeSendButtonVisability(false)
        smileButton.tag = SmileTag.NONE

        openMenuContainerDrawable = null
        centerContainerDrawable = null
        getRecordBottomView().alpha = 1f
        getRecordBottomView().visibility = View.VISIBLE
        // Posted so the text's width is known after layout. Left-handed layouts slide it in from
        // 500 px to the left, others from its own width to the right.
        getRecordBottomView().recordCancelText!!.post {
            if (isLeftHanded) {
                val animator = UIUtils.translateXAnimation(getRecordBottomView().recordCancelText, -500f, 0f, 100)
                animator.interpolator = AccelerateDecelerateInterpolator()
                animator.start()
            } else {
                val width = getRecordBottomView().recordCancelText!!.width.toFloat()
                val animator = UIUtils.translateXAnimation(getRecordBottomView().recordCancelText, width, 0f, 100)
                animator.interpolator = AccelerateDecelerateInterpolator()
                animator.start()
            }
        }
    }

    /**
     * Shows the finished recording for review: the wave with its amplitudes, the total time, and
     * play and delete icons drawn by onDraw. The voice image becomes a send arrow, and dragging
     * the group is turned off so a tap sends.
     */
    fun showVisualizerBottomView(amplitudes: ByteArray, totalTime: String) {
        getRecordBottomView().visibility = View.GONE
        audioWaveView.visibility = View.VISIBLE
        voiceTimeText.visibility = View.VISIBLE
        BaseScreen.getMediaManager().setNewTimer(voiceTimeText, true)

        audioWaveView.setRawData(amplitudes)
        audioWaveView.setWaveFisrtColor(ContextCompat.getColor(context, R.color.amplitude_dark_blue_color))
        messageInput?.visibility = View.GONE
        smileButton.tag = SmileTag.NONE
        openMenuContainerDrawable = null
        playVoiceFile = BitmapDrawable(context.resources, DrawableManager.playVoiceBitmap)
        deleteVoiceFile = BitmapDrawable(context.resources, DrawableManager.deleteVoiceBitmap)

        voiceTimeText.text = totalTime
        mFantasticGroup?.setCanDrag(false)
        if (isRtl) {
            sendImageVoice?.setImageResource(R.drawable.ic_send_left)
        } else {
            sendImageVoice?.setImageBitmap(DrawableManager.sendBlueBitmap)
        }
        sendButton?.visibility = View.GONE
        fantasticGroup?.visibility = View.VISIBLE
        sendVoiceLayout?.visibility = View.VISIBLE
    }

    /**
     * Reacts to a bottom-bar switch already made. Typing "hello" then choosing GIF saves "hello"
     * and clears the input; choosing SMILE or STICKER with the input still empty puts it back and
     * sets the flag again.
     */
    override fun stateClick() {
        when (chatSmilesView?.bottomBar?.bottomBarState) {
            BottomBar.BottomBarState.GIF -> {
                chatSmilesView?.updateViewsVisibility(BottomBar.BottomBarState.GIF)
                if (messageInput?.text != null && isDraftTextEmpty) {
                    draftText = messageInput?.text.toString()
                }
                messageInput?.setText(null)
                isDraftTextEmpty = false
                changeMessageInputUi(true)

            }
            BottomBar.BottomBarState.SMILE -> {
                chatSmilesView?.updateViewsVisibility(BottomBar.BottomBarState.SMILE)
                if (messageInput?.text == null || messageInput?.text!!.isEmpty()) {
                    val spannableStringBuilder = SpannableStringBuilder()
                    if (SmileGetterItem.parseEmojisResult(draftText, spannableStringBuilder, this.resources)) {
                        ProjectUtils.highlightText(messageInput, spannableStringBuilder, null, TextView.BufferType.SPANNABLE)
                    } else {
                        messageInput!!.setText(draftText)
                        isDraftTextEmpty = true
                    }
                }
                changeMessageInputUi(false)
            }

            BottomBar.BottomBarState.SEARCHEMOJI -> {
                // Emoji search counts as keyboard open and takes focus off the input, so the
                // search field in the panel gets the typing.
                keyboardIsOpen = true
                changeMessageInputUi(false)
                messageInput?.clearFocus()
                chatSmilesView?.updateViewsVisibility(BottomBar.BottomBarState.SEARCHEMOJI)
                requestLayout()
            }

            BottomBar.BottomBarState.STICKER -> {
                if (messageInput?.text == null || messageInput?.text!!.isEmpty()) {
                    val spannableStringBuilder = SpannableStringBuilder()
                    if (SmileGetterItem.parseEmojisResult(draftText, spannableStringBuilder, this.resources)) {
                        ProjectUtils.highlightText(messageInput, spannableStringBuilder, null, TextView.BufferType.SPANNABLE)
                    } else {
                        messageInput!!.setText(draftText)
                        isDraftTextEmpty = true
                    }
                }
                changeMessageInputUi(false)
                chatSmilesView?.updateViewsVisibility(BottomBar.BottomBarState.STICKER)
            }
            else -> {

            }
        }
    }

    /**
     * Offers take-photo and take-video in a menu sheet. Taps are ignored while the calling
     * screen's button state is set, and the menu shows only while the activity is alive. The reply
     * target is handed over before anything is picked.
     */
    override fun takePhotoVideoFunctionality() {
        ConversationManager.replyMessage = mReplyMessage

        val bottomSheet = BottomSheetMenu()
        bottomSheet.setHasTitle(false)
        val list: MutableList<BottomSheetAdapter.BottomSheetAdapterItem> = ArrayList()
        list.add(BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_photo, R.string.take_photo_title))
        list.add(BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_video, R.string.take_video_title))
        bottomSheet.setAdapter(BottomSheetAdapter(ConversationManager.fragmentActivityRef?.get(), list))
        bottomSheet.setOnItemClickListener(object : BottomSheetClickListener {
            override fun onClick(position: Int) {
                when (position) {
                    0 -> {
                        if (!CallingFragmentActivity.chatScreenButtonsState) {
                            delegate?.get()?.openPhotoCamera()
                            bottomSheet.dismiss()
                            backToFirstState()
                        }
                    }
                    1 -> {
                        if (!CallingFragmentActivity.chatScreenButtonsState) {
                            delegate?.get()?.openVideoCamera()
                            bottomSheet.dismiss()
                            backToFirstState()
                        }
                    }
                    else -> {
                        bottomSheet.dismiss()
                        backToFirstState()
                    }
                }
            }
        })
        dialog?.dismiss()
        if (ConversationManager.fragmentActivityRef?.get() != null && !ConversationManager.fragmentActivityRef?.get()!!.isFinishing) {
            bottomSheet.show(ConversationManager.fragmentActivityRef?.get()!!.supportFragmentManager, "asd")
        }

    }
}
