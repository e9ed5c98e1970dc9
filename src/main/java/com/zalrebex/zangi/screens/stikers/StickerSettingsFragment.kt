/*
 * Lists every known sticker pack with a check box that mirrors its show flag; ticking or unticking
 * a row saves the new flag for that pack at once.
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

/** Shows or hides each pack in the chat's sticker panel. */
class StickerSettingsFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val service = ZangiStickerServiceImpl.getInstance()
        val packs = service.allBuckets
        val list = ListView(inflater.context)
        list.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        list.adapter = ArrayAdapter(inflater.context, android.R.layout.simple_list_item_multiple_choice, packs.map { it.name ?: it.key ?: "" })
        // Rows follow the order of packs, so index i sets the box of packs[i].
        packs.forEachIndexed { i, pack -> list.setItemChecked(i, pack.isShow) }
        // In multiple-choice mode the list flips the row's checked state before this listener
        // runs, so isItemChecked gives the new value to store.
        list.setOnItemClickListener { _, _, position, _ ->
            service.updateBucketIsShow(packs[position].id, list.isItemChecked(position))
        }
        return list
    }
}
