/*
 * Draws one voice-message bubble in a conversation list. It builds its own duration text, waveform
 * and optional "listened" dot, then sizes and places every child by hand in onMeasure and
 * onLayout. updateItem binds a message: it sets the direction-specific paddings and icons, loads
 * the waveform, reattaches to the shared recordService when that message is the one playing, and
 * wires the click handlers. addProgressModelIfNeeded reads the message's transfer status to choose
 * among the reload, cancel, progress and play states. While a transfer runs, it registers the item
 * with FileTransferProgress so that onProgressChanged can update the bar.
 */
package com.zalrebex.project.items.conversationAdapterItems

import android.content.Context
import android.graphics.Rect
import android.util.TypedValue
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.zalrebex.zangi.Engine
import com.zalrebex.project.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.project.getDp
import com.zalrebex.project.core.FileWorker.FileTransferManagerProgressModel
import com.zalrebex.project.core.FileWorker.FileTransferProgress
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.signal.AVSession
import com.zalrebex.zangi.screens.BaseScreenFragment as BaseScreen
import com.zalrebex.zangi.screens.ChatScreenManager as ConversationManager
import com.zalrebex.project.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.project.screens.widget.AudioWaveView.OnProgressListener
import com.zalrebex.zangi.controllers.RecordService as MediaRecordAndPlay
import com.zalrebex.project.utils.ConversationAdapterHelper
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.utils.UIUtils

import java.io.File
import java.io.IOException

/**
 * When isEmpti is true, the init block sets neither the item dimensions nor any child views.
 */
class VoiceItem(context: Context, isEmpti: Boolean) : BaseMediaView(context), FileTransferManagerProgressModel {
    private val audioWaveHeight = getDp(24)
    private val iconsLeftPadding = context.resources?.getDimensionPixelOffset(R.dimen.voice_file_contact_icon_left_padding) ?: 0
    private val iconsTopPadding = context.resources?.getDimensionPixelOffset(R.dimen.voice_file_contact_icon_top_padding) ?: 0
    private val audioWaveLeftPadding = getDp(10)
    private val audioWaveRightPadding = getDp(10)
    private var audioWaveView: AudioWaveView? = null
    /**
     * The first tap on play always shows the pause icon. Later taps take the icon from
     * recordService.isPlayPaused instead.
     */
    private var isFirst = true
    private var tvMessageDuration: TextView? = null
    private var listenedView: View? = null
    /**
     * Holds the same bounds that onLayout gives the listened dot, recomputed on every layout pass.
     */
    private val listenedViewRect = Rect()
    private val listenedViewSize = getDp(5)
    /**
     * True removes the dot and false adds it. requestLayout makes onLayout place the new dot or
     * drop the old one from the row.
     */
    var isListened: Boolean = false
        set(listened) {
            field = listened
            if (listened) {
                removeListenedView()
            } else {
                createListenedView()
            }
            requestLayout()
        }

    init {
        if (!isEmpti) {
            setViewDimensions()
            createView()
        }
    }

    private fun setViewDimensions() {
        // A fixed height of 63dp and a width taken from a dimension resource. onMeasure reports
        // these as the item size whatever specs the parent passes.
        baseItemHeight = getDp(63)
        baseItemWidth = context.resources?.getDimensionPixelOffset(R.dimen.conversation_bubble_container_size) ?: 0
        voiceIconsBackground = R.drawable.circle_voice_icons_bg
        voiceItem = true
    }

    private fun createView() {
        createTvMessageDuration()
        createAudioWaveView()
    }

    private fun createAudioWaveView() {
        audioWaveView = AudioWaveView(context).apply {
            id = R.id.voice_audio_wave_view
            expansionAnimated = false
            chunkSpacing = getDp(1)
            chunkWidth = getDp(2)
            minChunkHeight = getDp(2)

        }
        addView(audioWaveView)
    }

    private fun createListenedView() {
        // This guard stops a second dot from being added when isListened is set to false again.
        if (listenedView != null) return
        listenedView = View(context)
        listenedView!!.background = ContextCompat.getDrawable(context, R.drawable.circle_voice_icons_bg)
        addView(listenedView)
    }

    private fun createTvMessageDuration() {
        tvMessageDuration = TextView(context).apply {
            id = R.id.voice_tv_message
            setTextColor(ContextCompat.getColor(context, R.color.voice_time_color))
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9.6f)
        }
        addView(tvMessageDuration)
    }

    /**
     * Called on each bind. message must be assigned before initAudioWaveView and
     * addProgressModelIfNeeded run, because both dereference it with !!.
     */
    fun updateItem(message: ZangiMessage, position: Int, conversationAdapterHelper: ConversationAdapterHelper, isLast: Boolean, baseView: ConversationItemView) {
        this.message = message
        lastMessage = isLast
        if (message.isIncoming) {
            timeRightDrawableLeftPadding = 0
            timeRightPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_date_right_end_padding)
                ?: 0
            reloadMediaButton.setImageResource(R.drawable.ic_voice_download)
        } else {
            timeRightPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_outgoing_messages_date_right_end_padding)
                ?: 0
            timeRightDrawableLeftPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_date_right_drawable_left_padding)
                ?: 0
            reloadMediaButton.setImageResource(R.drawable.ic_voice_upload)
        }
        cancelMediaButton.setImageResource(R.drawable.ic_voice_cancel)
        conversationAdapterHelper.setAlpha(message, baseView)
        UIUtils.setHumanReadableDuration(message.msg, tvMessageDuration)
        initAudioWaveView()
        addProgressModelIfNeeded()

        // Playback is blocked during an active AV session or a GSM call by disabling the play
        // button and dimming it to 0.4 alpha.
        if (AVSession.hasActiveSession() || ZangiEngine.getInstance().zangiMediaRoutingService.isInGSMCall) {
            mPlayMediaButton?.isEnabled = false
            mPlayMediaButton?.alpha = 0.4f
        } else {
            playMediaButton.isEnabled = true
            playMediaButton.alpha = 1f
        }
        makeClickListeners(position, baseView, message)
    }

    private fun initAudioWaveView() {
        audioWaveView!!.expansionAnimated = false
        audioWaveView!!.chunkWidth = ProjectUtils.dpToPx(2)
        // byteData feeds the waveform bars. A null value clears the data the waveform view holds
        // from an earlier message.
        if (message!!.byteData != null) {
            audioWaveView!!.setRawData(message!!.byteData!!)

        } else {
            audioWaveView!!.setRawData(null)
        }
        audioWaveView!!.onProgressListener = object : OnProgressListener {
            override fun onProgressChanged(amplitude: Float, fromUser: Boolean) {}

            override fun onStartTracking(amplitude: Float) {}

            // Seeking happens only when the user releases the drag. The waveform's float progress
            // is truncated to Int before it goes to the service.
            override fun onStopTracking(amplitude: Float) {
                recordService.seekToPos(message!!.filePath, message!!.msgId, audioWaveView, audioWaveView!!.progress.toInt())
            }
        }
        // Progress restarts at zero. The service takes over this waveform and duration label only
        // if its currentVoiceId matches this message, so it can keep updating them during
        // playback.
        audioWaveView!!.progress = 0f
        if (recordService.currentVoiceId == message!!.msgId!!) {
            recordService.setNewVisualizer(audioWaveView)
            recordService.setNewTimer(tvMessageDuration, false)
        }
    }

    private fun makeClickListeners(position: Int, baseView: ConversationItemView, message: ZangiMessage) {
        setOnClickListener {
            delegate?.bubbleClick(position, baseView, message)
        }
        setOnLongClickListener {
            delegate?.itemsOnLongClickFunctionality(position, baseView)
            true
        }
        audioWaveView?.setOnLongClickListener {
            delegate?.itemsOnLongClickFunctionality(position, baseView)
            true
        }
        // In selection mode a tap selects the item instead of playing it. Otherwise playback runs
        // only while ConversationManager.isConversationsEnabled is true.
        playMediaButton.setOnClickListener {
            if (baseView.isInSelectedMode) {
                delegate?.itemsOnClickFunctionality(position, baseView)
            } else if (ConversationManager.isConversationsEnabled) {
                try {
                    if (isFirst) {
                        isFirst = false
                        // The icon is switched before playMedia is called, so if an IOException
                        // occurs the catch block puts the play icon back.
                        playMediaButton.setImageResource(R.drawable.ic_voice_pause)
                    } else {
                        if (recordService.isPlayPaused) {
                            playMediaButton.setImageResource(R.drawable.ic_voice_pause)
                        } else {

                            playMediaButton.setImageResource(R.drawable.ic_voice_play)
                        }
                    }
                    recordService.setNewTimer(tvMessageDuration, false)
                    // Incoming messages pass the absolute form of the stored path. Outgoing ones
                    // pass the path as it is stored.
                    if (message.isIncoming) {
                        val file = File(message.filePath)
                        recordService.playMedia(file.absolutePath, message.msgId, audioWaveView)
                    } else {
                        recordService.playMedia(message.filePath, message.msgId, audioWaveView)
                    }
                    // Records which message the shared service is handling. initAudioWaveView and
                    // addProgressModelIfNeeded compare against this ID when rebinding.
                    recordService.setCurrentVoiceId(message.msgId)
                } catch (e: IOException) {
                    e.printStackTrace()
                    playMediaButton.setImageResource(R.drawable.ic_voice_play)
                }
            }
        }
        // Retries the transfer in the message's direction: incoming messages download and outgoing
        // ones upload.
        mReloadMediaButton?.setOnClickListener {
            if (baseView.isInSelectedMode) {
                delegate?.itemsOnClickFunctionality(position, baseView)
            } else if (message.isIncoming) {
                downloadMessage(message)
            } else {
                uploadMessage(message)
            }
        }
        mCancelMediaButton?.setOnClickListener {
            if (baseView.isInSelectedMode) {
                delegate?.itemsOnClickFunctionality(position, baseView)
            } else {
                // When cancelUploadProcess returns true, the message is marked transferFailed,
                // saved, and shown in the failed state. When it returns false, transferOK puts
                // back the normal look.
                if (Engine.getInstance().messagingService.cancelUploadProcess(message)) {
                    message.transferStatus = MessageTransferStatus.transferFailed
                    ZangiEngine.getInstance().messageStorage.updateMessageStatus(message)
                    failedMedia(message, this@VoiceItem)
                    transferFaild()
                } else {
                    transferOK()
                }
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The reload, cancel, progress and play controls share one square slot of
        // iconsWidthHeight. Each button is measured only when visible, while the progress bar is
        // always measured.
        mReloadMediaButton?.apply {
            if (visibility == VISIBLE) {
                measure(MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY))
            }
        }
        mCancelMediaButton?.apply {
            if (visibility == VISIBLE) {
                measure(MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY))
            }
        }
        mediaProgressBar?.measure(MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY))
        mPlayMediaButton?.apply {
            if (visibility == VISIBLE) {
                measure(MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY))
            }
        }
        measureChild(audioWaveView!!, widthMeasureSpec, heightMeasureSpec)
        audioWaveView?.measure(widthMeasureSpec, audioWaveHeight)
        // The duration label gets exactly its text width plus 5dp and its text height, so it fits
        // the current duration or failure text.
        tvMessageDuration?.let { messageDuration ->
            messageDuration.measure(
                MeasureSpec.makeMeasureSpec(messageDuration.text.toString().getTextWidth(messageDuration.paint) + getDp(5), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(messageDuration.text.toString().getTextHeight(messageDuration.paint), MeasureSpec.EXACTLY))
        }
        listenedView?.measure(MeasureSpec.makeMeasureSpec(listenedViewSize, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(listenedViewSize, MeasureSpec.EXACTLY))
        // The date width is capped at its text width plus the drawable padding, which updateItem
        // sets to zero for incoming messages.
        messageDate.measure(MeasureSpec.makeMeasureSpec(messageDate.textWidthPaint + timeRightDrawableLeftPadding, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(messageDate.textHeightPaint, MeasureSpec.EXACTLY))

        setMeasuredDimension(baseItemWidth, baseItemHeight)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Every control icon uses the same rectangle, so visibility alone decides which one shows.
        // With dp equal to px, a left padding of 12 and a size of 40 give the box 12..52.
        val cLeft = iconsLeftPadding
        val cTop = iconsTopPadding
        val cRight = cLeft + iconsWidthHeight
        val cBottom = cTop + iconsWidthHeight

        mReloadMediaButton?.apply {
            if (visibility == VISIBLE) {
                layout(cLeft, cTop, cRight, cBottom)
            }
        }
        mCancelMediaButton?.apply {
            if (visibility == VISIBLE) {
                layout(cLeft, cTop, cRight, cBottom)
            }
        }
        mediaProgressBar?.layout(cLeft, cTop, cRight, cBottom)
        mPlayMediaButton?.apply {
            if (visibility == VISIBLE) {
                layout(cLeft, cTop, cRight, cBottom)
            }
        }
        // The waveform starts after the icon column plus 10dp and stretches to 10dp before the
        // item's right edge. Example: 12 + 40 + 10 = 62, up to 250 − 10 = 240 for a width of 250.
        var audioWaveLeft = iconsLeftPadding + iconsWidthHeight + audioWaveLeftPadding
        var audioWaveTop = getDp(19)
        var audioWaveRight = baseItemWidth - audioWaveRightPadding
        var audioWaveBottom = audioWaveTop + audioWaveHeight
        audioWaveView!!.layout(audioWaveLeft, audioWaveTop, audioWaveRight, audioWaveBottom)

        var tLeft = iconsLeftPadding + iconsWidthHeight + audioWaveLeftPadding
        // The duration label's vertical position comes from the date's measured height and
        // timeBottomPadding, not from its own height. Its bottom therefore tracks the date row,
        // sitting about one padding plus 1dp above it.
        var tTop = height - messageDate.measuredHeight - timeBottomPadding - getDp(1) - timeBottomPadding
        var tRight = tLeft + tvMessageDuration!!.measuredWidth
        var tBottom = tTop + messageDate.measuredHeight + timeBottomPadding / 3
        tvMessageDuration?.layout(tLeft, tTop, tRight, tBottom)
        listenedView?.apply {
            // The dot starts one dot-width past the end of the label and is centred on it
            // vertically. With tTop 40, tBottom 52 and size 5, the top is 40 + (12 − 5) / 2 = 43
            // and the bottom is 48.
            layout(tRight + listenedViewSize, tTop + (tBottom - tTop - listenedViewSize) / 2,
                tRight + listenedViewSize + listenedViewSize, tTop + (tBottom - tTop - listenedViewSize) / 2 + listenedViewSize)
            listenedViewRect.left = tRight + listenedViewSize
            listenedViewRect.top = tTop + (tBottom - tTop - listenedViewSize) / 2
            listenedViewRect.right = tRight + listenedViewSize + listenedViewSize
            listenedViewRect.bottom = tTop + (tBottom - tTop - listenedViewSize) / 2 + listenedViewSize
        }

        // The date is aligned to the right and bottom edges, inset by timeRightPadding and
        // timeBottomPadding.
        val dateLeft = baseItemWidth - messageDate.measuredWidth - timeRightPadding
        val dateTop = height - messageDate.measuredHeight - timeBottomPadding
        val dataRight = baseItemWidth - timeRightPadding
        val dateBottom = height - timeBottomPadding
        messageDate.layout(dateLeft, dateTop, dataRight, dateBottom)
    }

    /**
     * The dot is removed and its reference cleared only if it is still a child. Otherwise
     * listenedView keeps its value.
     */
    private fun removeListenedView() {
        if (listenedView == null) return
        var i = 0
        val childCount = childCount
        while (i < childCount) {
            if (getChildAt(i) == listenedView) {
                removeView(listenedView)
                listenedView = null
                return
            }
            i++
        }
    }

    /**
     * Chooses the visible state from the transfer status: in progress, failed, or finished.
     */
    override fun addProgressModelIfNeeded() {
        if (message == null) return

        val status = message!!.transferStatus

        // The reload button shows for a failed message and is hidden otherwise. This happens
        // before the early return below, so it applies even when no screen service exists.
        if (message!!.isMessageTransferStatusFaild) {
            reloadMediaButton.visibility = VISIBLE
        } else if (mReloadMediaButton != null) {
            mReloadMediaButton!!.visibility = GONE
        }

        // While a transfer is in progress, the item registers for progress callbacks and shows the
        // progress already stored for the message ID, so a rebound bubble does not start at zero.
        if (status == MessageTransferStatus.transferSending || status == MessageTransferStatus.transferDownloading) {
            // Without a screen service, onProgressChanged could not post to the main thread, so no
            // progress model is added.
            if (BaseScreen.getScreenService() == null) {
                return
            }
            prepareMediaAnimation(message!!, this)

            FileTransferProgress.addProgressModel(message!!.msgId, this)

            val progress = FileTransferProgress.getProgress(message!!.msgId)
            showUpDownProgress(true)
            setMediaProgress(message!!, progress, this)
        } else if (message!!.isMessageTransferStatusFaild) {
            showUpDownProgress(false)
            failedMedia(message!!, this)
            transferFaild()
        } else {
            transferOK()
            showUpDownProgress(false)
            playMediaButton.visibility = VISIBLE
            if (recordService.currentVoiceId == message!!.msgId && recordService.mediaPlayState == MediaRecordAndPlay.MediaState.IN_PLAY) {
                playMediaButton.setImageResource(R.drawable.ic_voice_pause)
            } else {
                playMediaButton.setImageResource(R.drawable.ic_voice_play)
            }
            hideMediaProgress(message!!, this)
        }
    }

    /**
     * Callbacks are posted to the main thread through the screen service before the views are
     * touched. Values of 1 or more are ignored here, so the final state comes from a later call to
     * addProgressModelIfNeeded.
     */
    override fun onProgressChanged(progress: Double) {
        BaseScreen.getScreenService().runOnMainThread {
            if (progress < 1) {
                setMediaProgress(message!!, progress, this@VoiceItem)
            }
        }
    }

    /**
     * The duration label is replaced by faildText in red.
     */
    override fun transferFaild() {
        super.transferFaild()
        tvMessageDuration?.text = faildText
        tvMessageDuration?.setTextColor(ContextCompat.getColor(context, R.color.app_red_1))
    }

    /**
     * Only the label colour is restored here. The duration text itself is set again by updateItem.
     */
    override fun transferOK() {
        super.transferOK()
        tvMessageDuration?.setTextColor(ContextCompat.getColor(context, R.color.voice_time_color))
    }

}
