package com.zalrebex.zangi.mediabrowser

import android.os.Bundle
import android.widget.ImageView
import android.widget.MediaController
import android.widget.VideoView
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.utils.BitmapUtils

/**
 * Shows the photo or video of one chat message full screen: the message of the "message_id"
 * extra (in the chat of "message_jid"). A video plays with the system controls.
 */
class ApplicationGalleryBrowser : AppModeNotifierActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sInstance = this
        val message = ZangiEngine.getInstance().getMessageStorage().getMessageById(intent.getStringExtra("message_id"))
        if (message == null) {
            finish()
            return
        }
        if (message.messageType == MessageType.video) {
            val video = VideoView(this)
            setContentView(video)
            video.setMediaController(MediaController(this))
            video.setVideoPath(message.filePath)
            video.start()
        } else {
            val image = ImageView(this)
            image.scaleType = ImageView.ScaleType.FIT_CENTER
            setContentView(image)
            image.setImageBitmap(BitmapUtils.getBitmapFromPath(message.filePath ?: message.thumbPath, false))
        }
    }

    override fun onDestroy() {
        if (sInstance === this) {
            sInstance = null
        }
        super.onDestroy()
    }

    companion object {
        /** The browser on show, if any. */
        @JvmField
        var sInstance: ApplicationGalleryBrowser? = null
    }
}
