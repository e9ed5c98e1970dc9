package com.zalrebex.project.managers

import android.text.TextUtils
import android.view.View
import com.zalrebex.zangi.Engine
import java.util.Locale

/** Layout direction of the chat screens: right-to-left languages and the left-handed setting. */
object OrientationManager {
    /** Setting key of the left-handed chat layout. */
    const val LEFT_HANDED_KEY = "IS_LEFT_HANDED"

    val isRtl: Boolean
        get() = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL

    val isLeftHande: Boolean
        get() = Engine.getInstance().configurationService.getBoolean(LEFT_HANDED_KEY, false)
}
