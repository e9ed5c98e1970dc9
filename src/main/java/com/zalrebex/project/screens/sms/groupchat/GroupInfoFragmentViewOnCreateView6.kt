package com.zalrebex.project.screens.sms.groupchat

import android.view.View
import com.zalrebex.project.core.services.impl.ContactsManager

internal class GroupInfoFragmentViewOnCreateView6(
    private val fragment: GroupInfoFragmentView
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The add-member action runs only through the permission helper's callback.
        ContactsManager.askContactPermissionIfNeeded(true, { fragment._addGroupMemberClick() })
    }
}
