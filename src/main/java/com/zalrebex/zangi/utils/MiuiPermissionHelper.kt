/*
 * Provides dialogs and settings shortcuts for background data and the MIUI permission editor.
 * showDataSaverDialog and showXiaomiAutostartDialog show confirm dialogs through DialogUtils. In
 * each, the positive button calls the matching open method and the negative button just cancels.
 * The Xiaomi dialog returns early once its storage flag is set and sets that flag right after
 * showing. isXiaomiDevice gates the MIUI paths by checking the manufacturer and then reading
 * system properties from build.prop.
 */
package com.zalrebex.zangi.utils

import android.annotation.TargetApi
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import com.zalrebex.zangi.Engine
import com.upcosystems.upco.R
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.Properties

object MiuiPermissionHelper {

    private object CancelClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }
    }

    private object CancelClickListenerXiaomi : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }
    }

    fun openBackgroundDataSettings(activity: Activity?) {
        openBackgroundDataSettingsIntent(activity)
    }

    fun openMiuiPermissionSettings(activity: Activity?) {
        openMiuiPermissionEditor(activity)
    }

    @TargetApi(Build.VERSION_CODES.N)
    private fun openBackgroundDataSettingsIntent(activity: Activity?) {
        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The package: URI points the settings screen at this app's own entry.
            val intent = Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS,
                    Uri.parse("package:" + activity.packageName))
            activity.startActivity(intent)
        }
    }

    /**
     * Tries two editor activity names in turn, then falls back to app details. Each later step
     * runs only if the earlier startActivity threw, and a null activity makes every step do
     * nothing.
     */
    private fun openMiuiPermissionEditor(activity: Activity?) {
        if (isXiaomiDevice) {
            try {
                val intent = Intent("miui.intent.action.APP_PERM_EDITOR")
                intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
                intent.putExtra("extra_pkgname", "com.zalrebex.zangi")
                activity?.startActivity(intent)
            } catch (e: Exception) {

                try {
                    val intent = Intent("miui.intent.action.APP_PERM_EDITOR")
                    intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity")
                    intent.putExtra("extra_pkgname", "com.zalrebex.zangi")
                    activity?.startActivity(intent)
                } catch (ex: Exception) {

                    // Last resort: an exception here is not caught and reaches the caller.
                    val appInfo = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    appInfo.data = Uri.fromParts("package", "com.zalrebex.zangi", null)
                    activity?.startActivity(appInfo)
                }

            }

        }
    }

    fun showDataSaverDialog(activity: Activity?) {
        if (activity != null) {
            // The listener ignores the dialog and button index; it only opens background data
            // settings for the captured activity.
            val okClickListener = DialogInterface.OnClickListener { dialog, which -> openBackgroundDataSettings(activity) }
            DialogUtils.showConfirmDialog(activity, R.string.fcm_notification_title, R.string.data_saver_dialog_text, R.string.permission_settings_button, R.string.permission_not_now_button, okClickListener, CancelClickListener, false)
        }
    }

    fun showXiaomiAutostartDialog(activity: Activity?) {
        if (activity != null && isXiaomiDevice) {
            // The flag is set below right after the dialog is shown, so later calls return here
            // whatever the user chose.
            if (Engine.getInstance().getStorageService().getBoolean("com.upcosystems.upco.XIA0MI_PERMISSION_CHECK", false)) return
            val okClickListener = DialogInterface.OnClickListener { dialog, which -> openMiuiPermissionSettings(activity) }
            DialogUtils.showConfirmDialog(activity, R.string.autostart_perm_title, R.string.lock_screen_permission_text, R.string.permission_settings_button, R.string.permission_not_now_button, okClickListener, CancelClickListenerXiaomi, false)
            Engine.getInstance().getStorageService().putBoolean("com.upcosystems.upco.XIA0MI_PERMISSION_CHECK", true)
        }
    }

    // MIUI is recognised by its entries in build.prop
    val isXiaomiDevice: Boolean
        get() {
            // Other manufacturers give false without touching the file system. On a match, any one
            // of the three property keys is enough.
            return if (Build.MANUFACTURER == "Xiaomi") {
                try {
                    val props = Properties()
                    props.load(FileInputStream(File(Environment.getRootDirectory(), "build.prop")))
                    (props.getProperty("ro.miui.ui.version.code", null) != null
                            || props.getProperty("ro.miui.ui.version.name", null) != null
                            || props.getProperty("ro.miui.internal.storage", null) != null)
                } catch (e: IOException) {
                    // A missing or unreadable file is logged and treated as not MIUI.
                    e.printStackTrace()
                    false
                }

            } else {
                false
            }
        }

}
