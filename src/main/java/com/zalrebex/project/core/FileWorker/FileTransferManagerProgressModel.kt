package com.zalrebex.project.core.FileWorker

/** A view that follows the transfer of a message's file; progress runs from 0 to 1. */
interface FileTransferManagerProgressModel {
    fun onProgressChanged(progress: Double)
}
