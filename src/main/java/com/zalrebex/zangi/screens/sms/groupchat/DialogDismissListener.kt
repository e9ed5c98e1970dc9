/*
 * Button listener that cancels whichever dialog delivered the click.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.content.DialogInterface

internal object DialogDismissListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.cancel()
    }
}
