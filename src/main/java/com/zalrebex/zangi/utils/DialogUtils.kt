/*
 * Every public show method resolves its texts and builds an AlertDialog.Builder through builder(),
 * adds its buttons, then hands it to the private show(). show() creates and shows the dialog,
 * sizes it, colours its buttons and records it as currentDialog for dismissDialog(). Most other
 * public names are aliases that delegate to these few methods. A null context falls back to the
 * application's context throughout.
 */
package com.zalrebex.zangi.utils

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.upcosystems.upco.R
import com.zalrebex.zangi.MainApplication
import java.lang.ref.WeakReference

/**
 * Builds, styles and shows the app's alert dialogs. The last dialog shown is kept (weakly) so that
 * dismissDialog() can close it.
 */
object DialogUtils {

    /**
     * Only the dialog from the latest show() is held, so dismissDialog() reaches no earlier one.
     * The weak reference lets a closed dialog and its context be collected.
     */
    private var currentDialog: WeakReference<AlertDialog>? = null

    /**
     * The builder names below (createAlertBuilder, createBuilder, alertDialogBuilder) all return
     * this same builder.
     */
    @JvmStatic
    fun createAlertDialogBuilder(context: Context?): AlertDialog.Builder =
            AlertDialog.Builder(context ?: MainApplication.getMainContext())

    @JvmStatic
    fun createAlertBuilder(context: Context?): AlertDialog.Builder = createAlertDialogBuilder(context)

    @JvmStatic
    fun createBuilder(context: Context?): AlertDialog.Builder = createAlertDialogBuilder(context)

    @JvmStatic
    fun alertDialogBuilder(context: Context?): AlertDialog.Builder = createAlertDialogBuilder(context)

    /** Nine tenths of the screen width. */
    @JvmStatic
    fun getDialogWidth(): Int =
            (MainApplication.getMainContext().resources.displayMetrics.widthPixels * 0.9f).toInt()

    /**
     * Alias of getDialogWidth().
     */
    @JvmStatic
    fun getAlertDialogWidth(): Int = getDialogWidth()

    /** Colours the dialog's buttons with the app colour; call it after show(). */
    @JvmStatic
    fun applyDialogStyle(dialog: AlertDialog?) {
        // A null dialog is ignored.
        if (dialog == null) return
        val color = ContextCompat.getColor(dialog.context, R.color.app_main_color)
        // getButton gives null for a role the dialog has no button for, and the ?. then skips it,
        // so dialogs with one, two or three buttons are all handled. Buttons exist only once the
        // dialog is shown.
        for (which in intArrayOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)) {
            dialog.getButton(which)?.setTextColor(color)
        }
    }

    /**
     * styleDialog and styleAlertDialog are aliases of applyDialogStyle().
     */
    @JvmStatic
    fun styleDialog(dialog: AlertDialog?) = applyDialogStyle(dialog)

    @JvmStatic
    fun styleAlertDialog(dialog: AlertDialog?) = applyDialogStyle(dialog)

    @JvmStatic
    fun dismissDialog() {
        // Dismisses only a dialog that is still reachable and showing. The reference is cleared
        // either way, so a second call does nothing.
        currentDialog?.get()?.let { if (it.isShowing) it.dismiss() }
        currentDialog = null
    }

    /**
     * The order matters: the window and its buttons are ready only after show(), so the width and
     * the button colours are applied after it. cancelable governs both the back key and touches
     * outside the dialog.
     */
    private fun show(builder: AlertDialog.Builder, cancelable: Boolean): AlertDialog {
        builder.setCancelable(cancelable)
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(cancelable)
        dialog.show()
        // For example, a screen 1080 px wide gives a width of 972 px. The height follows the
        // content.
        dialog.window?.setLayout(getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
        applyDialogStyle(dialog)
        // Replaces any earlier dialog as the one dismissDialog() closes.
        currentDialog = WeakReference(dialog)
        return dialog
    }

    private fun builder(context: Context?, title: Int, message: CharSequence?): AlertDialog.Builder {
        val b = createAlertDialogBuilder(context)
        // A title id of 0 means no title and a null message means no message, so a dialog may have
        // neither.
        if (title != 0) b.setTitle(title)
        if (message != null) b.setMessage(message)
        return b
    }

    /**
     * A resource id of 0 gives null, meaning no message, instead of a resource lookup.
     */
    private fun text(context: Context?, res: Int): String? =
            if (res == 0) null else (context ?: MainApplication.getMainContext()).getString(res)

    /** Title and message with one OK button that closes the dialog. */
    @JvmStatic
    fun showAlert(context: Context?, title: Int, message: Int, cancelable: Boolean): AlertDialog {
        val b = builder(context, title, text(context, message))
        // The OK button dismisses the dialog itself.
        b.setPositiveButton(R.string.ok) { d, _ -> d.dismiss() }
        return show(b, cancelable)
    }

    @JvmStatic
    fun showAlertDialog(context: Context?, title: Int, message: Int, cancelable: Boolean): AlertDialog =
            showAlert(context, title, message, cancelable)

    /**
     * One button labelled from a resource. A null listener is replaced with one that closes the
     * dialog (see showDialog).
     */
    @JvmStatic
    fun showAlertDialog(context: Context?, title: Int, message: Int, button: Int,
                        listener: DialogInterface.OnClickListener?, cancelable: Boolean): AlertDialog =
            showDialog(context, title, text(context, message), button, listener, cancelable)

    /** Two buttons: negative (first) and positive (second), each with its listener. */
    @JvmStatic
    fun showAlertDialog(context: Context?, title: Int, message: Int, negative: Int, positive: Int,
                        negativeListener: DialogInterface.OnClickListener?,
                        positiveListener: DialogInterface.OnClickListener?, cancelable: Boolean): AlertDialog {
        // Either listener may be null. AlertDialog still closes the dialog after a button tap.
        val b = builder(context, title, text(context, message))
        b.setNegativeButton(negative, negativeListener)
        b.setPositiveButton(positive, positiveListener)
        return show(b, cancelable)
    }

    /**
     * Alias of the two-button showAlertDialog.
     */
    @JvmStatic
    fun showTwoButtonDialog(context: Context?, title: Int, message: Int, negative: Int, positive: Int,
                            negativeListener: DialogInterface.OnClickListener?,
                            positiveListener: DialogInterface.OnClickListener?, cancelable: Boolean): AlertDialog =
            showAlertDialog(context, title, message, negative, positive, negativeListener, positiveListener, cancelable)

    /**
     * No title (id 0) and a single OK button that closes the dialog.
     */
    @JvmStatic
    fun showMessage(context: Context?, message: String?, cancelable: Boolean): AlertDialog =
            showDialog(context, 0, message, R.string.ok, null, cancelable)

    /**
     * Always titled with R.string.titel_zangi and closed by its OK button.
     */
    @JvmStatic
    fun showErrorDialog(context: Context?, message: Int, cancelable: Boolean): AlertDialog =
            showAlert(context, R.string.titel_zangi, message, cancelable)

    /** One button; a null listener closes the dialog. */
    @JvmStatic
    fun showDialog(context: Context?, title: Int, message: String?, button: Int,
                   listener: DialogInterface.OnClickListener?, cancelable: Boolean): AlertDialog {
        val b = builder(context, title, message)
        b.setPositiveButton(button, listener ?: DialogInterface.OnClickListener { d, _ -> d.dismiss() })
        return show(b, cancelable)
    }

    /**
     * Same as the two-button showAlertDialog, but the message is given as text and the positive
     * button comes first in the parameters.
     */
    @JvmStatic
    fun showDialog(context: Context?, title: Int, message: String?, positive: Int, negative: Int,
                   positiveListener: DialogInterface.OnClickListener?,
                   negativeListener: DialogInterface.OnClickListener?, cancelable: Boolean): AlertDialog {
        val b = builder(context, title, message)
        b.setPositiveButton(positive, positiveListener)
        b.setNegativeButton(negative, negativeListener)
        return show(b, cancelable)
    }

    /**
     * The message resource is resolved through text(), so 0 means no message.
     */
    @JvmStatic
    fun showConfirmDialog(context: Context?, title: Int, message: Int, positive: Int, negative: Int,
                          positiveListener: DialogInterface.OnClickListener?,
                          negativeListener: DialogInterface.OnClickListener?, cancelable: Boolean): AlertDialog =
            showDialog(context, title, text(context, message), positive, negative, positiveListener, negativeListener, cancelable)

    /**
     * The message is passed as it is; null means no message.
     */
    @JvmStatic
    fun showConfirmDialog(context: Context?, title: Int, message: String?, positive: Int, negative: Int,
                          positiveListener: DialogInterface.OnClickListener?,
                          negativeListener: DialogInterface.OnClickListener?, cancelable: Boolean): AlertDialog =
            showDialog(context, title, message, positive, negative, positiveListener, negativeListener, cancelable)

    /** The negative button only closes the dialog. */
    @JvmStatic
    fun showConfirmDialog(context: Context?, title: Int, message: Int, positive: Int, negative: Int,
                          positiveListener: DialogInterface.OnClickListener?, cancelable: Boolean): AlertDialog =
            showConfirmDialog(context, title, message, positive, negative, positiveListener, null, cancelable)

    /**
     * One button for each role. A null listener leaves the tap with AlertDialog's default closing.
     */
    @JvmStatic
    fun showThreeButtonDialog(context: Context?, title: Int, message: Int, positive: Int, neutral: Int, negative: Int,
                              positiveListener: DialogInterface.OnClickListener?,
                              neutralListener: DialogInterface.OnClickListener?,
                              negativeListener: DialogInterface.OnClickListener?, cancelable: Boolean): AlertDialog {
        val b = builder(context, title, text(context, message))
        b.setPositiveButton(positive, positiveListener)
        b.setNeutralButton(neutral, neutralListener)
        b.setNegativeButton(negative, negativeListener)
        return show(b, cancelable)
    }

    /**
     * No buttons are added. Closing is left to the view's own controls, to cancelable (back key,
     * outside touch) or to dismissDialog().
     */
    @JvmStatic
    fun showCustomViewDialog(context: Context?, title: Int, message: String?, view: View?, cancelable: Boolean): AlertDialog {
        val b = builder(context, title, message)
        // A null view leaves just the title and message.
        if (view != null) b.setView(view)
        return show(b, cancelable)
    }
}
