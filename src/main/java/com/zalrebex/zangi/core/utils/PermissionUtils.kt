package com.zalrebex.zangi.core.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.util.Pair
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication

/**
 * Runtime permissions by the app's request codes. A check that finds a permission missing asks for
 * it when [focus] is set and an activity is at hand; the activity hands the answer to
 * [onRequestPermissionsResult], which calls the waiting listener.
 */
object PermissionUtils {

    fun interface ConfirmListener {
        fun onResult(permissions: ArrayList<Pair<String, Boolean>>, granted: Boolean)
    }

    private val pending = HashMap<Int, ConfirmListener>()

    /** The permissions behind a request code. */
    @JvmStatic
    fun permissionsFor(code: Int): Array<String> = when (code) {
        1001, 1012 -> arrayOf(Manifest.permission.RECORD_AUDIO)
        1006 -> arrayOf(Manifest.permission.READ_CONTACTS)
        1007 -> arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        1009 -> arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        1010 -> arrayOf(Manifest.permission.WRITE_CONTACTS)
        1011 -> arrayOf(Manifest.permission.CAMERA)
        1016 -> arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        else -> emptyArray()
    }

    /** True when every permission of [code] is granted; else asks for them (see class comment). */
    @JvmStatic
    fun checkPermission(context: Context?, code: Int, focus: Boolean, listener: ConfirmListener?): Boolean {
        val ctx = context ?: MainApplication.getMainContext()
        val missing = permissionsFor(code).filter {
            ContextCompat.checkSelfPermission(ctx, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) return true
        if (focus && context is Activity) {
            if (listener != null) pending[code] = listener
            ActivityCompat.requestPermissions(context, missing.toTypedArray(), code)
        }
        return false
    }

    @JvmStatic
    fun checkPermissions(context: Context?, code: Int, focus: Boolean, listener: ConfirmListener?): Boolean =
        checkPermission(context, code, focus, listener)

    @JvmStatic
    fun requestPermission(context: Context?, code: Int, focus: Boolean, listener: ConfirmListener?): Boolean =
        checkPermission(context, code, focus, listener)

    @JvmStatic
    fun requestPermission(context: Context?, code: Int, listener: ConfirmListener?): Boolean =
        checkPermission(context, code, true, listener)

    /** Checks without an activity at hand: asks through the current activity when [focus] is set. */
    @JvmStatic
    fun hasPermission(code: Int, focus: Boolean, listener: ConfirmListener?): Boolean =
        checkPermission(Engine.getInstance().currentActivity, code, focus, listener)

    /** Calls the listener waiting for [code] with each permission's answer. */
    @JvmStatic
    fun onRequestPermissionsResult(code: Int, permissions: Array<out String>, results: IntArray) {
        val listener = pending.remove(code) ?: return
        val list = ArrayList<Pair<String, Boolean>>()
        var all = permissions.isNotEmpty()
        for (i in permissions.indices) {
            val granted = i < results.size && results[i] == PackageManager.PERMISSION_GRANTED
            list.add(Pair(permissions[i], granted))
            all = all && granted
        }
        listener.onResult(list, all)
    }
}
