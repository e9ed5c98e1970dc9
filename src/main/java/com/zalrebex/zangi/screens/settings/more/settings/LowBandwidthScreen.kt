/*
 * Builds the low data mode page in code: a switch with its explanation beneath. The switch starts
 * from the stored setting. Each change writes the new value back as the text "true" or "false". It
 * then calls onNetChange with the current network type right away, without waiting for the network
 * to change.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.upcosystems.upco.R
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.NetUtils
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.utils.ScreenUtils

/** Low data mode: one switch, stored under TURN_ON_LOW_BANDWIDTH_MODE; the engine is told at once. */
class LowBandwidthScreen : BaseScreenFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val root = LinearLayout(ctx)
        root.orientation = LinearLayout.VERTICAL
        val pad = ScreenUtils.dpToPx(16)
        root.setPadding(pad, pad, pad, pad)
        val switch = Switch(ctx)
        switch.setText(R.string.low_bandwidch_mode_title)
        // When nothing is stored yet the default is false, so the switch starts off.
        switch.isChecked = getConversationService().getBooleanSetting(AppConstants.TURN_ON_LOW_BANDWIDTH_MODE, false)
        // The value is saved before onNetChange runs, so it is already stored when the engine is
        // called.
        switch.setOnCheckedChangeListener { _, checked ->
            getConversationService().putSetting(AppConstants.TURN_ON_LOW_BANDWIDTH_MODE, checked.toString())
            ZangiWrapper.onNetChange(NetUtils.getNetworkType().code)
        }
        root.addView(switch)
        val text = TextView(ctx)
        text.setText(R.string.low_bandwidch_mode_text)
        root.addView(text)
        return root
    }
}
