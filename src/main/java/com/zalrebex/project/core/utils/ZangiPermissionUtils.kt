package com.zalrebex.project.core.utils

import android.content.Context
import android.util.Pair
import com.zalrebex.zangi.core.utils.PermissionUtils

/** The project tree's name for PermissionUtils, with the listener shapes its callers use. */
object ZangiPermissionUtils {

    fun interface OnPermissionResult {
        fun onResult(returnList: ArrayList<Pair<String, Boolean>>, allPermissions: Boolean)
    }

    /** A listener told of the grant (finishedHasPermission) or the refusal (finishedHasNoPermission). */
    interface StartCallHasPermission : OnPermissionResult {
        fun finishedHasPermission()

        /** Runs when the permission is refused; nothing by default. */
        fun finishedHasNoPermission() {}

        override fun onResult(returnList: ArrayList<Pair<String, Boolean>>, allPermissions: Boolean) {
            if (allPermissions) finishedHasPermission() else finishedHasNoPermission()
        }
    }

    @JvmStatic
    fun hasPermission(context: Context?, code: Int, focus: Boolean, listener: OnPermissionResult?): Boolean =
        PermissionUtils.checkPermission(context, code, focus, listener?.let { l -> PermissionUtils.ConfirmListener { p, g -> l.onResult(p, g) } })

    /** During registration the permission is always asked for. */
    @JvmStatic
    fun hasPermissionForRegistration(context: Context?, code: Int, listener: OnPermissionResult?): Boolean =
        hasPermission(context, code, true, listener)
}
