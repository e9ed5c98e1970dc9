/*
 * Builds the chat settings page in code: a padded column holding one button that opens the text
 * size dialog. Nothing is read or stored here; showFontScaleDialog handles both the dialog and the
 * chosen size.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import com.upcosystems.upco.R
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.utils.ScreenUtils

/** Chat settings: the chat text size. */
class ChatSettingsScreen : BaseScreenFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val root = LinearLayout(ctx)
        root.orientation = LinearLayout.VERTICAL
        // dpToPx turns 16 dp into pixels for the current screen density.
        val pad = ScreenUtils.dpToPx(16)
        root.setPadding(pad, pad, pad, pad)
        val textSize = Button(ctx)
        textSize.setText(R.string.font_scale_size_alert_title)
        textSize.setOnClickListener { showFontScaleDialog() }
        root.addView(textSize)
        return root
    }
}
