/*
 * Single shared dialog click listener whose handler takes no action for any button.
 */
package com.zalrebex.project.bottomPanel

import android.content.DialogInterface

internal object ClearEmojiRecentClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {

    }
}
