package com.zalrebex.zangi.core.FileWorker

import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.FilePaths
import com.zalrebex.zangi.core.transport.FileDownloaderImpl
import com.zalrebex.zangi.core.transport.MessageSender
import java.io.File

/** File transfers of messages: held while a call starts, released when the connection comes back. */
object FileTransferManager {
    @Volatile
    var isLocked = false
        private set

    fun lockAllTransfers() {
        isLocked = true
    }

    /** The call screen is done with the connection: transfers go on. */
    fun openAllTransfers() {
        isLocked = false
    }

    fun connectionChanged() {
        isLocked = false
    }

    /** Transfers given up by the user: their end is not reported. */
    private val cancelled = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    /**
     * Stores the file of an outgoing message on the server under its remote path, then sends the
     * message; a failed upload marks it failed.
     */
    fun uploadFile(bean: FileTransferBean) {
        cancelled.remove(bean.msgId)
        MainApplication.getMainExecutor().execute {
            val ok = FileDownloaderImpl.put(bean.fileRemotePath, File(bean.filePath), bean.msgId)
            val storage = ZangiEngine.getInstance().messageStorage
            val message = storage.getLatestMessage(bean.msgId) ?: return@execute
            if (cancelled.remove(bean.msgId)) {
                return@execute
            }
            message.changeTransferStatus(if (ok) MessageTransferStatus.transferDone else MessageTransferStatus.transferFailed)
            storage.storeMessage(message)
            // The stored message keeps neither its extension nor its remote path; the receiver
            // fetches the file by them.
            message.ext = bean.fileExtension
            message.fileRemotePath = bean.fileRemotePath
            val service = Engine.getInstance().getMessagingService() ?: return@execute
            if (ok) {
                service.sendMessagePacket(message, message.to)
            }
            service.retryMessage(message)
        }
    }

    /** Fetches the file of a received message; the messaging service gets it when it is here. */
    fun downloadFileAsync(message: ZangiMessage) {
        val remotePath = message.fileRemotePath ?: return
        cancelled.remove(message.msgId)
        MainApplication.getMainExecutor().execute {
            // The file keeps its type's extension, as a sent one does, so that it opens by its path.
            val ext = if (message.ext.isNullOrEmpty()) "" else "." + message.ext.orEmpty().replace('/', '_')
            val target = File(FilePaths.getReceivedFolder(), remotePath.replace('/', '_') + ext)
            val ok = FileDownloaderImpl.get(remotePath, target, message.msgId)
            if (cancelled.remove(message.msgId)) {
                return@execute
            }
            val service = Engine.getInstance().getMessagingService()
            if (ok && service is MessageSender) {
                service.onFileDownloaded(target.path, message)
            } else if (!ok) {
                message.changeTransferStatus(MessageTransferStatus.transferFailed)
                ZangiEngine.getInstance().messageStorage.updateMessageTransfer(message)
            }
        }
    }

    /** Gives up the transfer of the message; it is stored with the status given. */
    fun cancelTransfer(msgId: String?, status: MessageTransferStatus) {
        msgId ?: return
        cancelled.add(msgId)
        val storage = ZangiEngine.getInstance().messageStorage
        val message = storage.getLatestMessage(msgId) ?: return
        message.changeTransferStatus(status)
        storage.updateMessageTransfer(message)
    }
}
