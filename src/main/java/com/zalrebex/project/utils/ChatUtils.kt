package com.zalrebex.project.utils

import android.content.Context
import android.net.Uri
import android.util.Log
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.FileWorker.FileTransferModelParametrs
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.MessagingService
import java.io.File

/** Sends a file picked from another app into a chat, as an image, video or file message. */
object ChatUtils {

    @JvmStatic
    fun sendImage(conversation: Conversation?, path: String?) {
        if (conversation == null || path == null) return
        send(MessagingService.createImageMessage(conversation.conversationJid, null, path, "", conversation.isGroup), null)
    }

    @JvmStatic
    fun sendVideo(conversation: Conversation?, path: String?) {
        if (conversation == null || path == null) return
        send(MessagingService.createVideoMessage(conversation.conversationJid, null, path, "", conversation.isGroup), null)
    }

    /** An audio file goes as a file message, so it keeps its name and extension. */
    @JvmStatic
    fun sendAudio(conversation: Conversation?, path: String?, name: String?, ext: String?) {
        sendDocument(conversation, path, name, ext)
    }

    @JvmStatic
    fun sendDocument(conversation: Conversation?, path: String?, name: String?, ext: String?) {
        sendFile(conversation, path, name, ext, null)
    }

    /** A cloud document is copied into the app's storage first, then sent as a file (as a reply when one is given). */
    @JvmStatic
    fun sendFileFromGoogleDrive(context: Context?, conversation: Conversation?, uri: Uri, name: String?, ext: String?, replyMessage: ZangiMessage?) {
        MainApplication.getExecutor().execute {
            val path = try {
                ZangiFileUtils.copyFileInAppStorageIfNeededAndReturnPath(uri)
            } catch (e: Exception) {
                Log.e("ChatUtils", "Could not copy the shared document into app storage", e)
                null
            }
            sendFile(conversation, path, name, ext, replyMessage)
        }
    }

    private fun sendFile(conversation: Conversation?, path: String?, name: String?, ext: String?, replyMessage: ZangiMessage?) {
        if (conversation == null || path == null) return
        val file = File(path)
        val params = FileTransferModelParametrs()
        params.fileUrl = path
        // A picked file of no known type keeps its own extension, apart from its name.
        params.fileType = if (ext.isNullOrEmpty()) file.extension else ext
        params.fileName = name?.removeSuffix("." + params.fileType) ?: file.nameWithoutExtension
        params.fileSize = file.length()
        val time = System.currentTimeMillis()
        val message = ZangiMessage()
        message.to = conversation.conversationJid
        message.chat = conversation.conversationJid
        message.isIncoming = false
        message.isGroup = conversation.isGroup
        message.filePath = path
        message.time = time
        message.msgId = "msgId$time"
        message.messageType = MessageType.file
        message.msgInfo = params.toMsgInfo()
        send(message, replyMessage)
    }

    private fun send(message: ZangiMessage, replyMessage: ZangiMessage?) {
        Engine.getInstance().messagingService.sendFileMessage(message, replyMessage)
    }
}
