/*
 * Settings screen for web desk login: a short text and a button that opens the QR scanner, which
 * does the login itself.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.upcosystems.upco.R
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.camera.QrScanFragment
import com.zalrebex.zangi.utils.ScreenUtils

/** Web desk: explains the QR login and opens the scanner. */
class WebDeskScreen : BaseScreenFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val root = LinearLayout(ctx)
        root.orientation = LinearLayout.VERTICAL
        val pad = ScreenUtils.dpToPx(16)
        root.setPadding(pad, pad, pad, pad)
        val text = TextView(ctx)
        text.setText(R.string.web_desk_qr_scan_err_text)
        root.addView(text)
        val scan = Button(ctx)
        scan.setText(R.string.web_desk_text)
        // The scanner opens through the call controller's screen stack, so this screen stays under
        // it and comes back on Back.
        scan.setOnClickListener { getCallController().openScreen(QrScanFragment::class.java) }
        root.addView(scan)
        return root
    }
}
