package com.zalrebex.project.items.conversationAdapterItems

import android.content.Context
import android.widget.ImageView
import android.widget.ProgressBar

import com.zalrebex.project.R
import com.zalrebex.project.getDp
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.controllers.RecordService
import com.zalrebex.zangi.core.FileWorker.FileTransferManager
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus
import com.zalrebex.zangi.core.model.sms.ZangiMessage

/**
 * A bubble of a message with a file. Its play, reload and cancel buttons and the progress ring share
 * one square and are made on first use; which one shows follows the file's transfer: a running
 * transfer shows the ring and cancel, a failed one reload, a finished one play.
 */
abstract class BaseMediaView(context: Context) : BaseItem(context) {

    companion object {
        /** The recorder and player of voice messages. */
        @JvmStatic
        val recordService: RecordService
            get() = Engine.getInstance().recordService
    }

    var voiceIconsBackground = 0
    var voiceItem = false
    val iconsWidthHeight = getDp(40)
    val faildText: String = context.getString(R.string.transfer_faild_title)

    var mPlayMediaButton: ImageView? = null
    var mReloadMediaButton: ImageView? = null
    var mCancelMediaButton: ImageView? = null
    var mediaProgressBar: ProgressBar? = null

    val playMediaButton: ImageView
        get() = mPlayMediaButton ?: iconButton().also { mPlayMediaButton = it }
    val reloadMediaButton: ImageView
        get() = mReloadMediaButton ?: iconButton().also { mReloadMediaButton = it }
    val cancelMediaButton: ImageView
        get() = mCancelMediaButton ?: iconButton().also { mCancelMediaButton = it }

    private fun iconButton(): ImageView {
        val button = ImageView(context)
        if (voiceIconsBackground != 0) {
            button.setBackgroundResource(voiceIconsBackground)
        }
        button.scaleType = ImageView.ScaleType.CENTER
        addView(button)
        return button
    }

    /** Shows the buttons and the progress that fit the transfer state of the message. */
    abstract fun addProgressModelIfNeeded()

    open fun transferFaild() {
        mPlayMediaButton?.visibility = GONE
    }

    open fun transferOK() {
        mReloadMediaButton?.visibility = GONE
        mCancelMediaButton?.visibility = GONE
    }

    /** Fetches the file of a received message again. */
    fun downloadMessage(message: ZangiMessage) {
        message.changeTransferStatus(MessageTransferStatus.transferDownloading)
        ZangiEngine.getInstance().messageStorage.updateMessageTransfer(message)
        FileTransferManager.downloadFileAsync(message)
        addProgressModelIfNeeded()
    }

    /** Sends the file of an outgoing message again. */
    fun uploadMessage(message: ZangiMessage) {
        message.changeTransferStatus(MessageTransferStatus.transferSending)
        ZangiEngine.getInstance().messageStorage.updateMessageTransfer(message)
        Engine.getInstance().messagingService.startUpload(message, message.from, message.to)
        addProgressModelIfNeeded()
    }

    /** A running transfer: the ring and the cancel button show in the square. */
    fun prepareMediaAnimation(message: ZangiMessage, item: BaseMediaView) {
        if (item.mediaProgressBar == null) {
            item.mediaProgressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).also { addView(it) }
        }
        item.mPlayMediaButton?.visibility = GONE
        item.mReloadMediaButton?.visibility = GONE
        item.cancelMediaButton.visibility = VISIBLE
    }

    fun showUpDownProgress(show: Boolean) {
        mediaProgressBar?.visibility = if (show) VISIBLE else GONE
    }

    /** progress runs from 0 to 1. */
    fun setMediaProgress(message: ZangiMessage, progress: Double, item: BaseMediaView) {
        item.mediaProgressBar?.progress = (progress * 100).toInt()
    }

    fun hideMediaProgress(message: ZangiMessage, item: BaseMediaView) {
        item.mediaProgressBar?.visibility = GONE
        item.mCancelMediaButton?.visibility = GONE
    }

    /** A failed transfer: only the reload button shows in the square. */
    fun failedMedia(message: ZangiMessage, item: BaseMediaView) {
        item.mediaProgressBar?.visibility = GONE
        item.mCancelMediaButton?.visibility = GONE
        item.mPlayMediaButton?.visibility = GONE
        item.reloadMediaButton.visibility = VISIBLE
    }
}
