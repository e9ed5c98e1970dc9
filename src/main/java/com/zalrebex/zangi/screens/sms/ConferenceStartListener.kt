package com.zalrebex.zangi.screens.sms

import android.util.Pair
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.core.managers.ConferenceManager
import com.zalrebex.zangi.core.model.sms.ZangiGroup
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.PermissionUtils

/**
 * Listener that starts a conference call once confirmed.
 */
internal class ConferenceStartListener(private val group: ZangiGroup) : PermissionUtils.ConfirmListener {
    /**
     * Acts only when the permissions were granted. After starting the group call it stores action
     * 4 under callScreenAction.
     */
    override fun onResult(list: ArrayList<Pair<String, Boolean>>, granted: Boolean) {
        if (granted) {
            ConferenceManager.startCall(group, true)
            Engine.getInstance().screenService.getBundle().putInt(
                AppConstants.callScreenAction,
                4
            )
        }
    }
}
