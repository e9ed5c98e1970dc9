package com.zalrebex.zangi.core.managers

import android.os.Build

/** The device maker, where the app treats some makers differently. */
object DeviceManager {
    private fun maker(name: String) = Build.MANUFACTURER.equals(name, ignoreCase = true)

    fun isXiaomi() = maker("Xiaomi")
    fun isHuawei() = maker("Huawei")
    fun isAsus() = maker("asus")
    fun isMeizu() = maker("Meizu")
    fun isUlefone() = maker("Ulefone")
}
