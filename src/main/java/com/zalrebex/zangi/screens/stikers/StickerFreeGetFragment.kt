/*
 * Shows the free-sticker title string, centred, as the whole screen; it has no other views or
 * actions.
 */
package com.zalrebex.zangi.screens.stikers

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.upcosystems.upco.R

/** The free-sticker offer: how to get the free packs. */
class StickerFreeGetFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(inflater.context).apply {
            // Centres the text within the TextView, which fills the given container.
            gravity = Gravity.CENTER
            setText(R.string.get_free_title)
        }
}
