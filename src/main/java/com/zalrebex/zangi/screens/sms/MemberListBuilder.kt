/*
 * Builds display labels for each chat member and hands them to the screen's contact filter list.
 * Each member becomes a pair of a name and the bare number from its JID, appended to the shared
 * result list. That list is never cleared here, so a list that is reused keeps its earlier
 * entries. Names are tried in a fixed order: "me" for the current user, then the contact's name,
 * then the profile's first and last name, then the email, then an empty string. Once the loop
 * ends, binding the adapter is posted to the main handler.
 */
package com.zalrebex.zangi.screens.sms

import android.text.TextUtils
import android.util.Pair
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.services.impl.ProfileService
import com.zalrebex.zangi.core.utils.contacts.ContactFactory
import com.zalrebex.zangi.utils.ScreenUtils
import com.upcosystems.upco.R

internal class MemberListBuilder(
    private val screen: SmsConversationScreen,
    private val members: List<ChatMember>,
    private val result: ArrayList<Pair<String, String>>
) : Runnable {
    override fun run() {
        for (member in members) {
            val contactStringItem: String
            // Only an exact number match labels a member as the current user.
            if (ScreenUtils.jidToNumber(member.memberJid) != screen.identityUsername) {
                val contactItem = ContactFactory.findContact(member.memberJid, member.memberEmail)
                // A contact that is found but has no name is handled the same as no contact, so
                // the profile lookup still runs.
                if (contactItem?.name == null) {
                    val pr = ProfileService.getInstance()
                        .getProfileByJid(ScreenUtils.jidToNumber(member.memberJid))
                    // A profile is used only when its first name is non-empty. The last name is
                    // then joined after a space.
                    contactStringItem = if (pr != null && !TextUtils.isEmpty(pr.firstName)) {
                        pr.firstName + " " + pr.lastName
                    } else if (!member.memberEmail.isNullOrEmpty()) {
                        member.memberEmail.toString()
                    } else {
                        ""
                    }
                } else {
                    contactStringItem = contactItem.name!!
                }
            } else {
                contactStringItem = screen.resources.getString(R.string.me_text)
            }
            // The second element is always the number taken from the JID, so even the "me" entry
            // carries the user's number.
            result.add(Pair(contactStringItem, ScreenUtils.jidToNumber(member.memberJid)))
        }
        MainApplication.getMainHandler().post {
            // If the screen has no context when the posted block runs, no adapter is created or
            // attached.
            screen.context?.let { ctx ->
                screen.contactsAdapter = FilterableContactsAdapter(
                    ctx, result, screen.conversationScreen?.contactFilterListView
                )
                // The screen is set as the delegate before the adapter is put on the list view.
                screen.contactsAdapter!!.setDelegate(screen)
                screen.conversationScreen?.contactFilterListView?.adapter = screen.contactsAdapter
            }
        }
    }
}
