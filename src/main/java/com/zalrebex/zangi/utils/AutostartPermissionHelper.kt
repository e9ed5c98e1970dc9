/*
 * Shows a dialog that sends users of certain device makers to a vendor screen where the app can be
 * allowed to run in the background, and offers related settings helpers. isAutostartCheckNeeded
 * decides whether the dialog appears: it needs a DeviceManager maker match and a stored ask-again
 * flag. The dialog's checkbox writes that flag back as the inverse of its checked state. The
 * settings button picks a vendor-specific intent, and for the isXiaomi() branch it chains openers
 * that each report whether isIntentAvailable found an activity. The class is a singleton created
 * on first access through instance.
 */
package com.zalrebex.zangi.utils

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.managers.DeviceManager
import com.zalrebex.zangi.core.services.impl.ConfigurationService
import com.zalrebex.zangi.core.utils.Logger
import com.upcosystems.upco.R

class AutostartPermissionHelper private constructor() {

    /**
     * True only when DeviceManager reports one of the five listed makers and the stored flag is
     * still true. The flag defaults to true, so a fresh install on such a device sees the dialog.
     */
    val isAutostartCheckNeeded: Boolean
        get() = (DeviceManager.isAsus() || DeviceManager.isUlefone() || DeviceManager.isXiaomi() ||
                DeviceManager.isHuawei() || DeviceManager.isMeizu()) &&
                ConfigurationService.getInstance().getBoolean(STP_AUTOSTART_ASK_AGAIN, true)

    /**
     * Stateless object listener reused for every dialog; it only closes the current dialog through
     * DialogUtils.
     */
    private object OkClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            DialogUtils.dismissDialog()
        }
    }

    private object CheckedChangeListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            // Checking the box stores false, so isAutostartCheckNeeded turns false on later calls;
            // unchecking it stores true again.
            ConfigurationService.getInstance().putBoolean(STP_AUTOSTART_ASK_AGAIN, isChecked.not(), true)
        }
    }

    /**
     * Returns without showing anything for a null activity or when the check is not needed.
     * Otherwise it inflates the custom view, wires its three controls and hands the view to
     * DialogUtils.
     */
    fun showAutostartDialog(activity: Activity?) {
        if (activity == null) return
        if (!isAutostartCheckNeeded) return
        // The view is inflated with no parent, so it is built standalone and passed whole to
        // showCustomViewDialog below.
        val checkBoxLaout = LayoutInflater.from(MainApplication.getMainContext()).inflate(R.layout.alert_dialog_view, null)
        val okButton = checkBoxLaout.findViewById<View>(R.id.ok) as Button
        val settingsButton = checkBoxLaout.findViewById<View>(R.id.settings) as Button
        val checkBox = checkBoxLaout.findViewById<View>(R.id.dont_show_again) as CheckBox
        okButton.setOnClickListener(OkClickListener)
        settingsButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The dialog is closed first, so it is gone whether or not a settings screen
                // opens.
                DialogUtils.dismissDialog()
                try {
                    if (DeviceManager.isXiaomi()) {
                        // Each opener returns true only after it finds and starts a matching
                        // activity. The chain therefore stops at the first screen that exists, and
                        // app details is the last resort.
                        var couldOpen = openMiuiAutostartManager(activity)
                        if (!couldOpen) {
                            couldOpen = openMiuiPermissionEditorAlt(activity)
                        }
                        if (!couldOpen) {
                            couldOpen = openMiuiPermissionEditor(activity)
                        }
                        if (!couldOpen) {
                            openAppDetailsSettings(activity)
                        }
                    } else if (DeviceManager.isHuawei()) {
                        val intent = Intent()
                        // From API 26 the public package extra is used. API 21 to 25 passes the
                        // package name and uid under plain string keys, and older versions open
                        // app details through a package: URI.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //android O
                            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //android L to N
                            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                            intent.putExtra("app_package", activity.packageName)
                            intent.putExtra("app_uid", activity.applicationInfo.uid)
                        } else { //other platform
                            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            intent.addCategory(Intent.CATEGORY_DEFAULT)
                            intent.data = Uri.parse("package:" + activity.packageName)
                        }
                        // Unlike the openers, these branches start without checking
                        // isIntentAvailable, so a missing activity throws and ends up in the catch
                        // below.
                        activity.startActivity(intent)
                    } else if (DeviceManager.isMeizu()) {
                        val intent = Intent()
                        val comp = ComponentName("com.meizu.safe", "com.meizu.safe.powerui.PowerAppPermissionActivity")
                        intent.component = comp
                        activity.startActivity(intent)
                    } else if (DeviceManager.isAsus()) {
                        val intent = Intent()
                        val comp = ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.MainActivity")
                        intent.component = comp
                        activity.startActivity(intent)
                    }
                } catch (e: Exception) {
                    // Any failure from the branches above is logged and swallowed; the dialog has
                    // already been dismissed.
                    Logger.e(tag, "Couldnt open autostart permission Activity" + e.toString())
                }
            }
        })
        checkBox.setOnCheckedChangeListener(CheckedChangeListener)
        // This message string becomes the dialog body; the title comes from autostart_perm_title.
        val appName = activity.resources.getString(R.string.autostart_perm_message)

        DialogUtils.showCustomViewDialog(activity, R.string.autostart_perm_title, appName, checkBoxLaout, true)
    }

    /**
     * Starts the security app's permission editor for this package. FLAG_ACTIVITY_NEW_TASK lets a
     * non-Activity context start it. Returns false and logs when no activity resolves.
     */
    fun openMiuiPermissionEditor(context: Context): Boolean {
        var couldOpen = false
        val action = "miui.intent.action.APP_PERM_EDITOR"
        val appPackage = "com.miui.securitycenter"
        val appActivity = "com.miui.permcenter.permissions.AppPermissionsEditorActivity"
        val extrapkgname = "extra_pkgname"
        val extrapkg = context.packageName

        val intent = Intent(action)
        intent.setClassName(appPackage, appActivity)
        intent.putExtra(extrapkgname, extrapkg)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        if (isIntentAvailable(intent, context)) {
            couldOpen = true
            context.startActivity(intent)
        } else {
            Logger.e(tag, "Intent is not available!")
        }
        return couldOpen
    }

    /**
     * Called second in the Xiaomi chain; it returns true only when the explicit editor activity
     * resolves and is started.
     */
    fun openMiuiPermissionEditorAlt(context: Context): Boolean {
        var couldOpen = false
        val action = "miui.intent.action.APP_PERM_EDITOR"
        val appPackage = "com.miui.securitycenter"
        val appActivity = "com.miui.permcenter.permissions.AppPermissionsEditorActivity"
        val extrapkgname = "extra_pkgname"
        val extrapkg = context.packageName

        val intent = Intent(action)
        intent.setClassName(appPackage, appActivity)
        intent.putExtra(extrapkgname, extrapkg)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        if (isIntentAvailable(intent, context)) {
            couldOpen = true
            context.startActivity(intent)
        } else {
            Logger.e(tag, "Intent is not available!")
        }
        return couldOpen
    }

    /**
     * Tried first in the chain: it opens the autostart management screen directly, with no action,
     * extras or flags, and returns whether it resolved.
     */
    fun openMiuiAutostartManager(context: Context): Boolean {
        var couldOpen = false
        val intent = Intent()
        intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
        if (isIntentAvailable(intent, context)) {
            couldOpen = true
            context.startActivity(intent)
        } else {
            Logger.e(tag, "Intent is not available!")
        }
        return couldOpen
    }

    /**
     * True only on API 24 and up, on a metered active network, when the system reports background
     * restriction enabled for this app. Older versions, unmetered networks and any exception give
     * false.
     */
    val isBackgroundRestricted: Boolean
        get() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return false
            }
            try {
                // A missing service, or one of the wrong type, gives false through the safe cast.
                val connectivityManager = MainApplication.getMainContext().getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
                if (connectivityManager.isActiveNetworkMetered) {
                    val restrictBackgroundStatus = connectivityManager.restrictBackgroundStatus
                    return restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
                }
            } catch (e: Exception) {
            }

            return false
        }

    /**
     * Generic fallback: opens this app's details screen and returns whether it resolved.
     * Uri.fromParts builds the package URI, so the name needs no escaping.
     */
    fun openAppDetailsSettings(context: Context): Boolean {
        var couldOpen = false
        val pkg = context.packageName
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.fromParts("package", pkg, null)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        if (isIntentAvailable(intent, context)) {
            couldOpen = true
            context.startActivity(intent)
        } else {
            Logger.e(tag, "intent is not available!")
        }
        return couldOpen
    }

    /**
     * Resolves with MATCH_DEFAULT_ONLY, so only activities that accept the default category count.
     * A null intent gives false without a query.
     */
    private fun isIntentAvailable(intent: Intent?, context: Context): Boolean {
        val packageManager = context.packageManager
        val list = packageManager.queryIntentActivities(intent ?: return false, PackageManager.MATCH_DEFAULT_ONLY)
        return list.size > 0
    }

    /**
     * Same value as isAutostartCheckNeeded, worked out again on each read.
     */
    val shouldShowAutostartPrompt: Boolean
        get() = isAutostartCheckNeeded

    companion object {

        /**
         * Storage key for the ask-again flag; isAutostartCheckNeeded reads it and
         * CheckedChangeListener writes it.
         */
        private const val STP_AUTOSTART_ASK_AGAIN = "com.upcosystems.upco.AUTOSTART_ASK_AGAIN"
        private val tag = AutostartPermissionHelper::class.java.canonicalName

        val instance: AutostartPermissionHelper
            get() = SingletonHolder.instance
    }

    /**
     * Holder object: the helper is built on the first read of instance, and the private
     * constructor allows no other instances.
     */
    private object SingletonHolder {
        val instance = AutostartPermissionHelper()
    }

}
