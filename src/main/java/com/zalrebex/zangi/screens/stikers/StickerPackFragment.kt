package com.zalrebex.zangi.screens.stikers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.zalrebex.project.core.services.impl.ZangiStickerServiceImpl

/** The sticker packs on the device (shown ones), by their sort order. */
class StickerPackFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = ListView(inflater.context)
        val packs = ZangiStickerServiceImpl.getInstance().allBuckets.filter { it.isShow }
        list.adapter = ArrayAdapter(inflater.context, android.R.layout.simple_list_item_1, packs.map { it.name ?: it.key ?: "" })
        return list
    }
}
