/*
 * Lists the market's sticker packs and downloads a tapped free one. A callback registered for
 * "market.json" fills the packs and adapter once the market list file is fetched. A tap on a free
 * pack that is not yet downloaded fetches its pack list, saves the bucket, then fetches every
 * picture and marks the bucket downloaded after the last one.
 */
package com.zalrebex.zangi.screens.stikers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.zalrebex.project.core.model.http.StickerListItem
import com.zalrebex.project.core.model.sticker.Bucket
import com.zalrebex.project.core.services.impl.ZangiStickerServiceImpl
import com.zalrebex.project.core.services.impl.ZangiStickerServiceImpl.AwsEventCallbackAdapter
import java.io.File

/**
 * The sticker market: the packs of the market list. Tapping a free pack downloads its list and
 * pictures and adds it to the chat's sticker panel.
 */
class StickerPackFragment : Fragment() {
    private val service = ZangiStickerServiceImpl.getInstance()
    /**
     * Kept in the same order as the adapter's rows, so a row position indexes this list.
     */
    private val packs = ArrayList<StickerListItem>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = ListView(inflater.context)
        val adapter = ArrayAdapter<String>(inflater.context, android.R.layout.simple_list_item_1)
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ -> addPack(packs[position]) }
        // Registered before loadFeaturedStickers starts the fetch, so this callback is in place
        // when the fetch completes.
        service.registerAwsCallback("market.json", object : AwsEventCallbackAdapter() {
            override fun onComplete(id: Int, filePath: String) {
                // A missing body or item list returns without touching the current rows.
                val items = service.downloadMarketList(filePath, "market.json").body?.items ?: return
                // The lists are changed inside list.post, on the thread that draws the list, so
                // both are replaced together and positions stay matched.
                list.post {
                    packs.clear()
                    packs.addAll(items)
                    adapter.clear()
                    adapter.addAll(items.map { it.name ?: it.key ?: "" })
                }
            }
        })
        service.loadFeaturedStickers()
        return list
    }

    /** Paid packs are not added: billing answers unpaid. */
    private fun addPack(item: StickerListItem) {
        // Paid packs return here, as do packs whose bucket is already marked downloaded; a pack
        // with no saved bucket goes on.
        if (!item.free || service.getBucketByKey(item.bucketId)?.isDownloaded == true) {
            return
        }
        // Files go to filesDir/STICKER_BUCKET/<bucketId>.
        val dir = File(File(requireContext().filesDir, ZangiStickerServiceImpl.STICKER_BUCKET), item.bucketId.toString())
        val listKey = item.bucketId.toString() + "/" + ZangiStickerServiceImpl.PACK_LIST
        service.loadStickersBucket(ZangiStickerServiceImpl.STICKER_BUCKET, listKey, File(dir, ZangiStickerServiceImpl.PACK_LIST).path, 0, activity, object : AwsEventCallbackAdapter() {
            override fun onComplete(id: Int, filePath: String) {
                // Saves the bucket only once its pack list is fetched, so the bucket's pictures
                // can be read back on the next line.
                val bucket = Bucket()
                bucket.id = item.bucketId
                bucket.key = item.key
                bucket.name = item.name
                service.saveBucketWithAllData(bucket)
                val pictures = service.getAllBucketImagesByBucketId(bucket.id)
                // Counts pictures still downloading; with 3 pictures it goes 3, 2, 1, 0, and the
                // third completion marks the pack downloaded.
                var left = pictures.size
                for (picture in pictures) {
                    service.downloadSingleSticker(ZangiStickerServiceImpl.STICKER_BUCKET, item.bucketId.toString() + "/" + picture.name,
                        File(dir, picture.name).path, object : AwsEventCallbackAdapter() {
                            override fun onComplete(id: Int, filePath: String) {
                                // Completions may come on several threads, so the count is changed
                                // under one lock.
                                synchronized(pictures) {
                                    if (--left == 0) service.updateBucketIsDownloaded(bucket.id, true)
                                }
                            }
                        }, false)
                }
            }
        })
    }
}
