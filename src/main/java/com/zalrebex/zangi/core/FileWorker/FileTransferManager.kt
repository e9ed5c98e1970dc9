package com.zalrebex.zangi.core.FileWorker

/** File transfers of messages: held while a call starts, released when the connection comes back. */
object FileTransferManager {
    @Volatile
    var isLocked = false
        private set

    fun lockAllTransfers() {
        isLocked = true
    }

    fun connectionChanged() {
        isLocked = false
    }
}
