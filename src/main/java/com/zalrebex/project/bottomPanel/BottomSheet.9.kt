package com.zalrebex.project.bottomPanel

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.project.CustomViewGroup
import com.zalrebex.project.R
import com.zalrebex.project.adapter.BottomSheetAdapter
import com.zalrebex.project.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.project.core.gifs.GiphyResult
import com.zalrebex.project.core.model.sms.SmileGetterItem
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.ZangiTimer
import com.zalrebex.project.hide
import com.zalrebex.project.interfaces.BottomSheetClickListener
import com.zalrebex.project.items.conversationAdapterItems.BaseMediaView
import com.zalrebex.project.managers.DrawableManager
import com.zalrebex.project.screens.CallingFragmentActivity
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.contacts.BottomSheetMenu
import com.zalrebex.project.screens.gifs.GifLinearLayout
import com.zalrebex.project.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.project.screens.widget.PasteEditText
import com.zalrebex.project.show
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.utils.UIUtils
import java.lang.ref.WeakReference

class BottomSheet(context: Context): FrameLayout(context), ChatGalleryView.ChatGalleryCallback,
    ReplyView.ReplyViewDelegate, BottomSearchView.BottomSearchViewDelegate,
    SmileButtonDelegate, ChatSmilesView.ChatSmilesViewDelegate, PasteEditText.PasteEditTextDelegate {

    private var messageInput: PasteEditText? = null
    private var sendVoiceLayout: RelativeLayout? = null
    private var deleteVoiceFile: BitmapDrawable? = null
    private var playVoiceFile: BitmapDrawable? = null
    private var typingChecker: ZangiTimer? = null
    private var mFantasticGroup: CustomViewGroup? = null
    private var mReplyMessage: ZangiMessage? = null
    private var sendButton: ImageView? = null
    private var sendImageVoice: ImageView? = null
    private var openMenuContainerDrawable: Drawable? = null
    private var centerContainerDrawable: Drawable? = null
    lateinit var smileButton: SmileButton
    private var chatSmilesView: ChatSmilesView? = null
    private var keyboardIsOpen: Boolean = false
    private var isDraftTextEmpty: Boolean = false
    private var isGifLayoutEdited: Boolean = false
    private var isSendTyping: Boolean = false
    private var isVoiceEnable: Boolean = false
    /**
     * The delegate is held weakly, so this view never keeps the delegate alive.
     */
    private var delegate: WeakReference<BottomSheetDelegate>? = null
    private var dialog: Dialog? = null
    private var draftText: String = ""
    private var isLeftHanded: Boolean = false
    private var isRtl: Boolean = false

    private var _recordBottomView: RecordBottomView? = null

    private var _audioWaveView: AudioWaveView? = null

    private var _bottomSearchView: BottomSearchView? = null


    fun setTypingChecker(typingChecker: ZangiTimer?) {
        this.typingChecker = typingChecker
    }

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

    fun setUnsendedText(value: CharSequence) {
        // Restoring unsent text resets the typing flag and makes the send button fully opaque
        // again.
        isSendTyping = false
        sendButton?.alpha = 1f
        // Whitespace-only text clears the input
        if(value.replace(("\\s").toRegex(), "").isEmpty()) {
            messageInput?.setText(null)
        } else {
            messageInput?.setText(value)
        }
    }

    fun setVoiceEnable(isVoiceEnable: Boolean) {
        this.isVoiceEnable = isVoiceEnable
        // The drag group is enabled only while voice input is enabled.
        mFantasticGroup?.isEnabled = isVoiceEnable
    }

    fun set_audioWaveView(_audioWaveView: AudioWaveView?) {
        this._audioWaveView = _audioWaveView
    }

    fun set_bottomSearchView(_bottomSearchView: BottomSearchView?) {
        this._bottomSearchView = _bottomSearchView
    }

    fun set_recordBottomView(_recordBottomView: RecordBottomView?) {
        this._recordBottomView = _recordBottomView
    }

    fun showBottomSearchView() {
        // Resize mode lets the window shrink around the keyboard while the search view is shown.
        ConversationManager.activity?.get()?.window?.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        delegate?.get()?.removeGifLayout()
        isGifLayoutEdited = false
        messageInput?.visibility = View.GONE
        changeSendButtonVisability(false)
        // Clearing the smile tag and both container drawables means no panel state carries over
        // when another bottom view is opened later.
        smileButton.tag = SmileTag.NONE
        openMenuContainerDrawable = null
        centerContainerDrawable = null
        _recordBottomView?.alpha = 1f
        getBottomSearchView().show()
        chatSmilesView?.hide()
        getFantasticGroup()?.hide()
    }

    fun showMenuBottomView() {
        backToFirstState()
        messageInput?.requestFocus()
    }

    fun showRecordBottomView() {
        // Recording hides the hint and the cursor so that neither shows behind the record view.
        messageInput?.hint = ""
        messageInput?.isCursorVisible = false
        hideKeyboardAndChatSmileView()
        changeSendButtonVisability(false)
        smileButton.tag = SmileTag.NONE

        openMenuContainerDrawable = null
        centerContainerDrawable = null
        getRecordBottomView().alpha = 1f
        getRecordBottomView().visibility = View.VISIBLE
        // The cancel label's width is zero until it has been laid out, so the slide-in waits for
        // the next frame. Left-handed mode starts it at -500 and the other mode starts it one
        // label width to the right. For a 240-pixel label that means a move from 240 to 0.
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

    fun showVisualizerBottomView(amplitudes: ByteArray, totalTime: String) {
        // The record view and the wave preview are never visible together. The wave view and timer
        // take its place.
        getRecordBottomView().visibility = View.GONE
        getAudioWaveView().visibility = View.VISIBLE
        getVoiceTimeText().visibility = View.VISIBLE
        BaseMediaView.recordService.setNewTimer(getVoiceTimeText(), true)

        getAudioWaveView().setRawData(amplitudes)
        getAudioWaveView().setWaveFisrtColor(ContextCompat.getColor(context, R.color.amplitude_dark_blue_color))
        messageInput?.visibility = View.GONE
        smileButton.tag = SmileTag.NONE
        openMenuContainerDrawable = null
        // Both drawables are rebuilt from DrawableManager every time a preview is shown.
        playVoiceFile = BitmapDrawable(context.resources, DrawableManager.getPlayVoiceFileDrawable())
        deleteVoiceFile = BitmapDrawable(context.resources, DrawableManager.getDeleteVoiceFileDrawable())

        getVoiceTimeText().text = totalTime
        // Dragging stays off while a finished recording is being previewed.
        mFantasticGroup?.setCanDrag(false)
        // RTL layouts use the left-pointing variant of the blue send arrow.
        if (isRtl) {
            sendImageVoice?.setImageBitmap(DrawableManager.getBottomSheetSendButtonBlueLeft())
        } else {
            sendImageVoice?.setImageBitmap(DrawableManager.getBottomSheetSendButtonBlue())
        }
        sendButton?.visibility = View.GONE
        getFantasticGroup()?.visibility = View.VISIBLE
        sendVoiceLayout?.visibility = View.VISIBLE
    }

    override fun stateClick() {
        when (chatSmilesView?.bottomBar?.bottomBarState) {
            BottomBar.BottomBarState.GIF -> {
                chatSmilesView?.updateViewsVisibility(BottomBar.BottomBarState.GIF)
                // The input text is copied back into draftText only when isDraftTextEmpty is set,
                // which happens only after a plain-text draft was restored in SMILE or STICKER.
                // The input is then cleared and the flag is reset, so switching to GIF twice
                // cannot overwrite the draft with an empty string.
                if (messageInput?.text != null && isDraftTextEmpty) {
                    draftText = messageInput?.text.toString()
                }
                messageInput?.setText(null)
                isDraftTextEmpty = false
                changeMessageInputUi(true)

            }
            BottomBar.BottomBarState.SMILE -> {
                chatSmilesView?.updateViewsVisibility(BottomBar.BottomBarState.SMILE)
                // An empty input gets the saved draft back. Text with emojis is restored as spans
                // and leaves the flag unset, so GIF mode will not copy that text into draftText
                // again. Plain text sets the flag.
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
                // The flag is set before focus is dropped, and requestLayout runs because the
                // panel change alters this view's height.
                keyboardIsOpen = true
                changeMessageInputUi(false)
                messageInput?.clearFocus()
                chatSmilesView?.updateViewsVisibility(BottomBar.BottomBarState.SEARCHEMOJI)
                requestLayout()
            }

            BottomBar.BottomBarState.STICKER -> {
                // This restores the draft by the same rules as SMILE. Here the input is updated
                // before the sticker panel becomes visible, not after.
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

    override fun takePhotoVideoFunctionality() {
        // The reply message is published before the menu appears, so it is already set whichever
        // item gets chosen.
        ConversationManager.mReplyMessage = mReplyMessage

        val bottomSheet = BottomSheetMenu()
        bottomSheet.setHasTitle(false)
        val list: MutableList<BottomSheetAdapter.BottomSheetAdapterItem> = ArrayList()
        list.add(BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_photo, R.string.take_photo_title))
        list.add(BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_video, R.string.take_video_title))
        bottomSheet.setAdapter(BottomSheetAdapter(ConversationManager.activity?.get(), list))
        bottomSheet.setOnItemClickListener(object : BottomSheetClickListener {
            override fun onClick(position: Int) {
                // Positions follow the list order above, with 0 for photo and 1 for video. While
                // chatScreenButtonsState is true, neither action runs and the menu stays open.
                when (position) {
                    0 -> {
                        if (!CallingFragmentActivity.chatScreenButtonsState) {
                            getDelegate()?.get()?.openPhotoCamera()
                            bottomSheet.dismiss()
                            backToFirstState()
                        }
                    }
                    1 -> {
                        if (!CallingFragmentActivity.chatScreenButtonsState) {
                            getDelegate()?.get()?.openVideoCamera()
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
        // Any dialog this view opened earlier is dismissed before the new menu is shown.
        dialog?.dismiss()
        // The menu is shown only while the activity reference is alive and the activity is not
        // finishing. Otherwise nothing is shown.
        if (ConversationManager.activity?.get() != null && !ConversationManager.activity?.get()!!.isFinishing) {
            bottomSheet.show(ConversationManager.activity?.get()?.supportFragmentManager, "asd")
        }

    }
}
