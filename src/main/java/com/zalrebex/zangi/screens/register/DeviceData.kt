package com.zalrebex.zangi.screens.register

import android.os.Build

/** What the sign-in sends about the device and the user's country. */
class DeviceData {
    var language: String? = null
    var countryId: String? = null
    var countryName: String? = null
    var regionCode: String? = null
    var deviceId: String? = Build.SERIAL
    var deviceModel: String? = Build.MODEL
    var osVersion: String? = Build.VERSION.RELEASE
    var appVersion: String? = null
    var deviceToken: String? = null
}
