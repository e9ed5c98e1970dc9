/*
 * Lists the names of the sticker packs the service knows at the moment the view is built, after
 * asking the service to fetch the featured list.
 */
package com.zalrebex.zangi.screens.stikers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.zalrebex.project.core.services.impl.ZangiStickerServiceImpl

/** The sticker market: every pack known on the device, downloaded or not; fetches the market list. */
class StickerListFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val service = ZangiStickerServiceImpl.getInstance()
        // The list is built right after this call from allBuckets as it stands then; it is not
        // refreshed later.
        service.loadFeaturedStickers()
        val list = ListView(inflater.context)
        // Each row shows the name, else the key, else an empty string.
        list.adapter = ArrayAdapter(inflater.context, android.R.layout.simple_list_item_1, service.allBuckets.map { it.name ?: it.key ?: "" })
        return list
    }
}
