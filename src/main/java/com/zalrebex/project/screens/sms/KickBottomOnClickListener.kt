package com.zalrebex.project.screens.sms

import android.content.DialogInterface

/**
 * A single shared dialog click listener that does nothing for any button.
 */
internal object KickBottomOnClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {}
}
