/*
 * Builds the number or e-mail page in code: a toolbar and entry fields stacked in a column, with a
 * round arrow button over the bottom end corner. The layout depends on the screen mode given at
 * construction. Taps on the country label go to the delegate, and the fields are public so the
 * page's owner can read and watch them.
 */
package com.zalrebex.zangi.screens.register

import android.content.Context
import android.text.InputType
import android.view.Gravity
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.upcosystems.upco.R

/**
 * The page where the user types a phone number (with its country and calling code) or an e-mail
 * address; the round button submits it.
 */
class EnterEmailScreenView(ctx: Context?, screenEnum: LoginActivity.ScreenEnum) : FrameLayout(ctx!!) {
    val tollBar = Toolbar(context)
    val tvCountry = TextView(context)
    val countryCode = EditText(context)
    val etText = EditText(context)
    var floatingActionButton: FloatingActionButton? = FloatingActionButton(context)
    var delegate: EnterEmailViewModel? = null

    init {
        val column = LinearLayout(context)
        column.orientation = LinearLayout.VERTICAL
        column.addView(tollBar)
        // Only the Phone mode shows the country label and the separate calling-code field; any
        // other mode gets a single e-mail field.
        if (screenEnum == LoginActivity.ScreenEnum.Phone) {
            tvCountry.setOnClickListener { delegate?.onCountryClicked() }
            column.addView(tvCountry)
            val row = LinearLayout(context)
            countryCode.inputType = InputType.TYPE_CLASS_PHONE
            etText.inputType = InputType.TYPE_CLASS_PHONE
            row.addView(countryCode)
            // Zero width with weight 1 gives the number field all of the row's width that the code
            // field leaves.
            row.addView(etText, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            column.addView(row)
        } else {
            etText.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS or InputType.TYPE_CLASS_TEXT
            column.addView(etText)
        }
        addView(column)
        floatingActionButton?.setImageResource(R.drawable.arrow_right)
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END)
        // 16 dp in pixels, e.g. 32 at a density of 2.0.
        val margin = (16 * resources.displayMetrics.density).toInt()
        params.setMargins(margin, margin, margin, margin)
        addView(floatingActionButton, params)
    }
}
