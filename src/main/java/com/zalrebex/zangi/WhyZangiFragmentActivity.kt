/*
 * Shows one padded text view under a title from resources, joining a description string and a link
 * string.
 */
package com.zalrebex.zangi

import android.os.Bundle
import android.widget.TextView
import com.upcosystems.upco.R
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity
import com.zalrebex.zangi.utils.ScreenUtils

/** "Why Upco?": what the app offers, with the link to its site. */
class WhyZangiFragmentActivity : AppModeNotifierActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.why_zangi_title)
        val text = TextView(this)
        // 16dp is turned into device pixels for the padding on all four sides.
        val pad = ScreenUtils.dpToPx(16)
        text.setPadding(pad, pad, pad, pad)
        // The blank line keeps the link apart from the description.
        text.text = getString(R.string.about_credit_ps_text) + "\n\n" + getString(R.string.application_link)
        setContentView(text)
    }
}
