/*
 * Button listener that cancels the AlertDialog given at construction rather than the
 * DialogInterface passed to onClick.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

internal class DialogCancelListener(private val dialog: AlertDialog) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        dialog.cancel()
    }
}
