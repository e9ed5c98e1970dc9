/*
 * Keeps a process-wide registry of photo and video transfers tied to gallery entries.
 * startTransfer or addTransfers puts a model in allTransfers, in the photo or video list, and in
 * transferModelsById keyed by image or video id. removeTransfer calls remove() on a model and then
 * drops it from all of these. Most methods lock on the object itself, and nested locking is
 * reentrant, as when removeAllTransfers calls clearAll.
 */
package com.zalrebex.zangi.screens.sms.gallery

import com.zalrebex.zangi.core.FileWorker.ImageTransferModel
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.zangi.core.FileWorker.VideoTransferModel
import com.zalrebex.zangi.core.enums.GalleryObjectType
import com.zalrebex.zangi.core.utils.GalleryObject
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry

object GalleryTransferManager {

    /**
     * All registered transfers in insertion order; takeTransferAt indexes into it.
     */
    val allTransfers = ArrayList<ImageVideoTransferModel>()
    val photoTransfers = ArrayList<ImageVideoTransferModel>()
    val videoTransfers = ArrayList<ImageVideoTransferModel>()

    /**
     * Photo and video ids share this int key space, so equal numbers overwrite each other.
     */
    private val transferModelsById = HashMap<Int, ImageVideoTransferModel>()

    /**
     * A null or unrecognized object has id -1 and matches any model whose object also maps to -1.
     */
    fun containsGalleryObject(galleryObject: GalleryObject?): Boolean {
        synchronized(GalleryTransferManager) {
            for (model in allTransfers) {
                val objectId = getGalleryObjectId(model.galleryObject)
                val targetId = getGalleryObjectId(galleryObject)
                if (objectId == targetId) return true
            }
            return false
        }
    }

    /**
     * remove() runs on every model under the lock before clearAll empties the collections.
     */
    fun removeAllTransfers() {
        synchronized(GalleryTransferManager) {
            for (model in allTransfers) {
                model.remove()
            }
        }
        clearAll()
    }

    /**
     * -1 stands for null or any type other than VideoEntry and PhotoEntry.
     */
    private fun getGalleryObjectId(v: GalleryObject?): Int {
        if (v is VideoEntry) {
            return v.videoId
        } else if (v is PhotoEntry) {
            return v.imageId
        }
        return -1
    }

    /**
     * An id of -1 or an unknown id leaves transfer null, which removeTransfer ignores.
     */
    fun removeTransferForObject(galleryObject: GalleryObject?) {
        var transfer: ImageVideoTransferModel? = null
        synchronized(GalleryTransferManager) {
            val id = getGalleryObjectId(galleryObject)
            if (id != -1) transfer = transferModelsById[id]
        }
        removeTransfer(transfer)
    }

    /**
     * Drops the model everywhere without calling remove(); it takes no lock itself.
     */
    fun forgetTransfer(model: ImageVideoTransferModel?) {
        if (model == null) return
        allTransfers.remove(model)
        photoTransfers.remove(model)
        videoTransfers.remove(model)
        transferModelsById.remove(model.galleryId)
    }

    /**
     * Other GalleryObject types are ignored.
     */
    fun startTransfer(objectType: GalleryObject, conversationId: String) {
        synchronized(GalleryTransferManager) {
            if (objectType is VideoEntry) {
                startVideoTransfer(objectType, conversationId)
            } else if (objectType is PhotoEntry) {
                startPhotoTransfer(objectType, conversationId)
            }
        }
    }

    fun removeTransfer(model: ImageVideoTransferModel?) {
        if (model == null) return
        synchronized(GalleryTransferManager) {
            model.remove()
            forgetTransfer(model)
        }
    }

    /**
     * An out-of-range position gives null: with three transfers, 3 or -1 returns null.
     */
    fun takeTransferAt(position: Int): ImageVideoTransferModel? {
        if (position < 0 || position >= allTransfers.size) return null

        var transfer: ImageVideoTransferModel? = null
        synchronized(GalleryTransferManager) {
            transfer = allTransfers[position]
        }
        removeTransfer(transfer)
        return transfer
    }

    fun clearAll() {
        synchronized(GalleryTransferManager) {
            allTransfers.clear()
            photoTransfers.clear()
            videoTransfers.clear()
            transferModelsById.clear()
        }
    }

    /**
     * Anything not typed PHOTO_ENTRY, a null galleryObject included, takes the video branch, where
     * the cast to VideoEntry throws if the object is not one.
     */
    fun addTransfers(list: ArrayList<ImageVideoTransferModel>) {
        synchronized(GalleryTransferManager) {
            allTransfers.addAll(list)
            for (transfer in list) {
                if (transfer.galleryObject?.type === GalleryObjectType.PHOTO_ENTRY) {
                    photoTransfers.add(transfer)
                    transferModelsById[(transfer.galleryObject as PhotoEntry).imageId] = transfer
                } else {
                    videoTransfers.add(transfer)
                    transferModelsById[(transfer.galleryObject as VideoEntry).videoId] = transfer
                }
            }
        }
    }

    /**
     * prepareAsync() starts inside apply, after the fields are set and before the model is
     * registered.
     */
    private fun startPhotoTransfer(entry: PhotoEntry, conversationId: String) {
        val transfer = ImageTransferModel().apply {
            galleryObject = entry
            galleryId = entry.imageId
            imageUrl = entry.path
            this.conversationId = conversationId
            prepareAsync()
        }
        addTransfer(transfer)
        transferModelsById[entry.imageId] = transfer
    }

    /**
     * Touches only allTransfers and photoTransfers; the caller fills the id map, as
     * startPhotoTransfer does.
     */
    fun addTransfer(transfer: ImageVideoTransferModel) {
        allTransfers.add(transfer)
        photoTransfers.add(transfer)
    }

    private fun startVideoTransfer(entry: VideoEntry, conversationId: String) {
        val transfer = VideoTransferModel().apply {
            galleryObject = entry
            galleryId = entry.videoId
            videoUrl = entry.path
            this.conversationId = conversationId
            prepareAsync()
        }
        allTransfers.add(transfer)
        videoTransfers.add(transfer)
        transferModelsById[entry.videoId] = transfer
    }
}
