/*
 * Builds one pair per group chat member, holding a display name and the member's plus-prefixed
 * number, and adds each pair to the shared contactsPairList. After that it posts
 * FilterableAdapterRunnable to the main handler, which builds the filter adapter from the same
 * list. The list is filled before the post, so the adapter step sees every member.
 */
package com.zalrebex.project.screens.sms

import android.text.TextUtils
import android.util.Pair
import com.zalrebex.zangi.MainApplication
import com.zalrebex.project.R
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.core.utils.ZangiEngineUtils

internal class ContactsPairLoader(val view: ConversationView, private val groupChatMemberList: List<ChatMember>,
                                  val contactsPairList: ArrayList<Pair<String, String>>) : Runnable {
    override fun run() {

        // Pairs are added in the same order as groupChatMemberList.
        for (i in 0 until groupChatMemberList.size) {
            val groupChatMember = groupChatMemberList[i]
            var name: String

            // Only the member whose number is the username shows the "me" text.
            if (ZangiEngineUtils.getNumberFromJid(groupChatMember.memberJid) == view.username) {
                name = view.resources.getString(R.string.me_text)
            } else {
                val contact = ContactList.getContactByFullNumberOrEmail(groupChatMember.memberJid, groupChatMember.memberEmail)
                var contactName: String? = null
                if (contact != null) {
                    contactName = contact.name
                }

                // The name falls back in this order: the contact's name, then the profile's first
                // and last name if a first name exists, then the member's email, then an empty
                // string.
                if (contactName == null) {
                    val profile = ZangiProfileServiceImpl.getInstance().getUserProfile(ZangiEngineUtils.getNumberFromJidWithPlus(groupChatMember.memberJid))
                    if (profile != null && !TextUtils.isEmpty(profile.firstName)) {
                        name = profile.firstName + " " + profile.lastName
                    } else {
                        val memberEmail = groupChatMember.memberEmail
                        name = if (TextUtils.isEmpty(memberEmail)) "" else memberEmail!!
                    }

                } else {
                    name = contact!!.name!!
                }
            }


            // The number comes from the jid whatever name was chosen, so the "me" entry and
            // unknown members keep their number.
            val contactPair = Pair(name, ZangiEngineUtils.getNumberFromJidWithPlus(groupChatMember.memberJid))
            contactsPairList.add(contactPair)

        }

        // The post happens after the loop so the adapter is built from the complete list.
        MainApplication.mainHandler.post(FilterableAdapterRunnable(this))
    }
}
