package com.zalrebex.zangi.screens.sms

import android.content.DialogInterface

/**
 * No-op dialog click listener
 */
internal object NoOpDialogClickListenerTwo : DialogInterface.OnClickListener {
    /**
     * Leaves the dialog's default dismiss behaviour as the only effect.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Intentional no-op
    }
}
