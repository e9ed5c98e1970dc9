/*
 * Shows the languages from getLanguageItems as a single-choice list, naming each by its native
 * name when it has one. The selected item's row is checked on creation. A tap passes that item's
 * code to changeLanguage.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import com.zalrebex.zangi.screens.BaseScreenFragment

/** The app languages; the chosen one is stored and the app restarts its screens in it. */
class LanguageScreen : BaseScreenFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val items = getLanguageItems()
        val list = ListView(ctx)
        list.choiceMode = ListView.CHOICE_MODE_SINGLE
        list.adapter = ArrayAdapter(ctx, android.R.layout.simple_list_item_single_choice, items.map { it.nativeName ?: it.name })
        // List positions match indexes in items, so the same index checks a row here and maps a
        // tap back to its code below.
        items.forEachIndexed { i, item -> if (item.isSelected) list.setItemChecked(i, true) }
        list.setOnItemClickListener { _, _, position, _ -> changeLanguage(items[position].code) }
        return list
    }
}
