/*
 * Handles taps on the conversation's status control. If a group call exists, the tap joins it;
 * otherwise it opens the add-contact screen. Both paths first check permissions through
 * ZangiPermissionUtils. If the permissions are already granted the action runs at once; otherwise
 * the passed permission listener runs it when the request returns.
 */
package com.zalrebex.project.screens.sms

import android.os.SystemClock
import android.view.View
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.core.managers.ConferenceManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.ZangiPermissionUtils

internal class PhoneOrEmailStatusClickListener(val view: ConversationView) : View.OnClickListener {
    override fun onClick(v: View) {
        val now = SystemClock.elapsedRealtime()
        // Taps less than 1000 ms after the last accepted tap are dropped. For example, a tap at
        // 1700 after one at 800 is ignored.
        if (now - view.mLastClickTime < 1000) {
            return
        }
        view.mLastClickTime = SystemClock.elapsedRealtime()
        var allPermissions = true
        if (view.groupCallIsExist) {
            view.conversation?.let {
                // The group's call is found by the group's room (its uid).
                val callId = ConferenceManager.getCallId(it.zangiGroup?.filedUid)
                callId?.let {
                    // The callback gets this listener and the call id, so it can repeat the same
                    // join after the permissions are granted.
                    allPermissions = ZangiPermissionUtils.hasPermission(view.context, 1001, true, ConferenceJoinPermissionListener(this, it))
                    if (allPermissions) {
                        ConferenceManager.joinCall(view.conversation!!.zangiGroup!!.filedUid, it)
                    }
                }
            }
        } else {
            // When contacts are not sent to the server, no permission is checked and the
            // add-contact screen opens directly.
            if (Constants.IS_CONTACTS_SEND_TO_SERVER) {
                allPermissions = ZangiPermissionUtils.hasPermission(view.activity, 1010, true, AddContactPermissionListener(this))
            }
            if (allPermissions) {
                AbstractZangiActivity.startAddContactActivity(view.activity, view.conversation?.displayNumber, view.conversation?.displayEmail, "")
            }
        }
    }
}
