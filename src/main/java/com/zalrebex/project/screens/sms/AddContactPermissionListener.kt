/*
 * Runs once a permission request from the contact status tap returns. If all permissions were
 * granted, it opens the add-contact screen with the conversation's number and email.
 */
package com.zalrebex.project.screens.sms

import android.util.Pair
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.project.core.utils.ZangiPermissionUtils

internal class AddContactPermissionListener(private val listener: PhoneOrEmailStatusClickListener) : ZangiPermissionUtils.OnPermissionResult {
    override fun onResult(returnList: ArrayList<Pair<String, Boolean>>, allPermissions: Boolean) {
        if (allPermissions) {
            AbstractZangiActivity.startAddContactActivity(listener.view.activity, listener.view.conversation?.displayNumber, listener.view.conversation?.displayEmail, "")
        }
    }
}
