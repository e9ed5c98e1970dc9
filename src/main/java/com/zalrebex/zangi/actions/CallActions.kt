package com.zalrebex.zangi.actions

import android.app.Activity
import android.view.ViewGroup
import com.upcosystems.upco.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.services.impl.ContactService
import com.zalrebex.zangi.utils.DialogUtils

/** What the chat screens do for a number before calling or writing to it. */
object CallActions {

    /**
     * Tells that the number is blocked and offers to unblock it; after the server has unblocked
     * it, it leaves the local block list and onUnblocked runs on the main thread.
     */
    @JvmStatic
    fun showBlockedNumberDialog(activity: Activity, number: String?, onUnblocked: Runnable?) {
        if (number == null || activity.isFinishing) return
        val builder = DialogUtils.createAlertDialogBuilder(activity)
        builder.setTitle(R.string.unblock_contact)
        builder.setMessage(R.string.unblock_contact_text)
        builder.setPositiveButton(activity.getString(R.string.unbloc_button).uppercase()) { _, _ ->
            MainApplication.getExecutor().submit {
                val result = ContactService.getInstance().blockContacts(listOf(number), "unblock")
                if (result.isOk) {
                    Engine.getInstance().getBlockContactService().unblockNumbers(listOf(number), "")
                    if (onUnblocked != null) MainApplication.getMainHandler().post(onUnblocked)
                }
            }
        }
        builder.setNegativeButton(activity.getString(R.string.cancel).uppercase()) { _, _ -> }
        val dialog = builder.create()
        dialog.show()
        dialog.window?.setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
        DialogUtils.applyDialogStyle(dialog)
    }
}
