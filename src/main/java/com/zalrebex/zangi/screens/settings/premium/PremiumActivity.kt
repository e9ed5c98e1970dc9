package com.zalrebex.zangi.screens.settings.premium

import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.upcosystems.upco.R
import com.zalrebex.project.billing.utils.IabHelper
import com.zalrebex.zangi.core.managers.PremiumManager
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity
import com.zalrebex.zangi.utils.ScreenUtils

/**
 * Premium: shows whether the account is premium (as the server said at login) and offers to buy
 * it through in-app billing, which grants nothing unless the store reports a purchase.
 */
class PremiumActivity : AppModeNotifierActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.premium)
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        val pad = ScreenUtils.dpToPx(16)
        root.setPadding(pad, pad, pad, pad)
        val state = TextView(this)
        state.text = getString(R.string.premium) + ": " + PremiumManager.isPremium()
        root.addView(state)
        if (!PremiumManager.isPremium()) {
            val buy = Button(this)
            buy.setText(R.string.premium)
            buy.setOnClickListener {
                IabHelper(this, "").startSetup { result ->
                    if (result.isFailure) Toast.makeText(this, result.message, Toast.LENGTH_SHORT).show()
                }
            }
            root.addView(buy)
        }
        setContentView(root)
    }
}
