package com.zalrebex.project.core.FileWorker

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * Progress of the file transfers by message id (0 to 1), and the view following each one. A
 * transfer reports through setProgress; until it does, its progress is 0.
 */
object FileTransferProgress {
    private val models = ConcurrentHashMap<String, WeakReference<FileTransferManagerProgressModel>>()
    private val progress = ConcurrentHashMap<String, Double>()

    fun addProgressModel(msgId: String?, model: FileTransferManagerProgressModel) {
        msgId ?: return
        models[msgId] = WeakReference(model)
    }

    fun getProgress(msgId: String?): Double = msgId?.let { progress[it] } ?: 0.0

    fun setProgress(msgId: String, value: Double) {
        progress[msgId] = value
        models[msgId]?.get()?.onProgressChanged(value)
    }
}
