package com.zalrebex.zangi.core.Signaling

/** Account settings sent with a successful signalling login. */
class SignalingSettingModel {
    var premium: String? = null
}
