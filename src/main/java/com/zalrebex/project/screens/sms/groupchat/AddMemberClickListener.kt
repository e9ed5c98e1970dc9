/*
 * Click handler that asks ContactSyncManager for contact permissions, passing the fragment's
 * add-member routine as the callback; the clicked view is ignored.
 */
package com.zalrebex.project.screens.sms.groupchat

import android.view.View
import com.zalrebex.zangi.core.services.impl.ContactSyncManager

internal class AddMemberClickListener(
    private val fragment: GroupInfoFragmentView
) : View.OnClickListener {
    override fun onClick(v: View?) {
        ContactSyncManager.requestContactPermissions(true, { fragment._addGroupMemberClick() })
    }
}
