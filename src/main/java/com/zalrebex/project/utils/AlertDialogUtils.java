/*
 * Builds alert dialogs through DialogUtils and shows them. Every showAlert variant goes through
 * show, which calls dialog.show, then sizes the window to DialogUtils' dialog width, then stores
 * it as the current dialog. dismissCurrentDialog later closes that dialog if it is still showing.
 * Only the latest dialog is tracked, and only weakly, so showing another replaces it.
 */
package com.zalrebex.project.utils;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.zalrebex.project.R;
import com.zalrebex.zangi.utils.DialogUtils;

import java.lang.ref.WeakReference;

/** The project tree's alert dialogs: builders, their width and the dialog shown last. */
public final class AlertDialogUtils {
    /**
     * Weak, so a remembered dialog and its context can still be garbage collected. It is null
     * after dismissCurrentDialog.
     */
    private static WeakReference<Dialog> currentDialog;

    private AlertDialogUtils() {
    }

    public static AlertDialog.Builder getAlertDialog(Context context) {
        return DialogUtils.createAlertDialogBuilder(context);
    }

    public static int getAlertSize() {
        return DialogUtils.getDialogWidth();
    }

    /** Keeps the dialog shown last, so that it can be closed when the screen goes. */
    public static void setCurrentDialog(Dialog dialog) {
        // Replaces any earlier reference. An earlier dialog stays open but can no longer be closed
        // through this class.
        currentDialog = new WeakReference<>(dialog);
    }

    public static void dismissCurrentDialog() {
        // Null when nothing was set, after a clear, or once the dialog has been collected.
        Dialog dialog = currentDialog != null ? currentDialog.get() : null;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared in every case, so a second call does nothing.
        currentDialog = null;
    }

    public static AlertDialog showAlertWithMessage(Context context, int messageId, boolean cancelable) {
        // Resolves the string resource, then takes the same path as the text overload.
        return showAlertWithMessage(context, context.getString(messageId), cancelable);
    }

    public static AlertDialog showAlertWithMessage(Context context, String message, boolean cancelable) {
        // A single OK button with a null listener, which just closes the dialog when clicked.
        AlertDialog dialog = getAlertDialog(context).setMessage(message).setCancelable(cancelable)
                .setPositiveButton(R.string.ok, null).create();
        return show(dialog);
    }

    public static AlertDialog showAlertWithMessage(Context context, int titleId, int messageId, int positiveId, int negativeId,
                                                   DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative,
                                                   boolean cancelable) {
        AlertDialog dialog = getAlertDialog(context).setTitle(titleId).setMessage(messageId).setCancelable(cancelable)
                .setPositiveButton(positiveId, positive).setNegativeButton(negativeId, negative).create();
        return show(dialog);
    }

    /** Shows the text with a button that copies it to the clipboard. */
    public static AlertDialog showAlertWithMessageForCopy(Context context, String text, boolean cancelable) {
        AlertDialog dialog = getAlertDialog(context).setMessage(text).setCancelable(cancelable)
                .setPositiveButton(R.string.copy_title_message, (d, which) -> {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
                })
                .setNegativeButton(R.string.cancel, null).create();
        return show(dialog);
    }

    private static AlertDialog show(AlertDialog dialog) {
        dialog.show();
        // The window is sized after show, since the dialog applies its default layout when shown.
        // getWindow is checked for null first.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(getAlertSize(), android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        setCurrentDialog(dialog);
        return dialog;
    }
}
