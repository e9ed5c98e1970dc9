package com.zalrebex.zangi.utils

import android.app.Activity
import android.app.ProgressDialog
import java.lang.ref.WeakReference

/** One progress dialog at a time, shown over an activity while a request runs. */
object ProgressUtils {
    private var shown: WeakReference<ProgressDialog>? = null

    @JvmStatic
    fun show(activity: Activity?, title: String?, message: String?, cancelable: Boolean) {
        if (activity == null || activity.isFinishing) return
        hide()
        @Suppress("DEPRECATION")
        val dialog = ProgressDialog.show(activity, title, message, true, cancelable)
        shown = WeakReference(dialog)
    }

    @JvmStatic
    fun hide() {
        shown?.get()?.let { if (it.isShowing) it.dismiss() }
        shown = null
    }
}
