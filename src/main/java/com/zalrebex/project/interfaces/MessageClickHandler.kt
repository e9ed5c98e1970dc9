package com.zalrebex.project.interfaces

import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.contact.ContactNumber

/** A tap on a chat item asks for its action menu (string ids of the actions) and the item's data. */
interface MessageClickHandler {
    fun onMessageClick(actionMenuList: List<Int>?, dataObject: Any?, contact: Contact?, zn: ContactNumber?)
}
