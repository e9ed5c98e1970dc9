/*
 * Runs once the permission request made before joining a group call returns. If all permissions
 * were granted, it joins callId in the room given by the conversation group's filedUid.
 */
package com.zalrebex.project.screens.sms

import android.util.Pair
import com.zalrebex.zangi.core.managers.ConferenceManager
import com.zalrebex.project.core.utils.ZangiPermissionUtils

internal class ConferenceJoinPermissionListener(private val listener: PhoneOrEmailStatusClickListener, private val callId: String) : ZangiPermissionUtils.OnPermissionResult {
    override fun onResult(returnList: ArrayList<Pair<String, Boolean>>, allPermissions: Boolean) {
        if (allPermissions) {
            ConferenceManager.joinCall(listener.view.conversation!!.zangiGroup!!.filedUid, callId)
        }
    }
}
