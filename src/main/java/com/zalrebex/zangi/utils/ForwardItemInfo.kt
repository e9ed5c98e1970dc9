/*
 * Describes one row in a forward-target list: an optional contact or conversation, its content
 * type, a caption, a mutable selection flag and a list of string items. Two rows are equal when
 * the other row has the same non-empty infoId. The nested ContentType enum maps integer codes to
 * constants through a companion built from each constant's value.
 */
package com.zalrebex.zangi.utils

import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.core.model.sms.Conversation

class ForwardItemInfo(private val infoId: String, val contact: Contact?, val conversation: Conversation?, val contentType: ContentType, val caption: String?, var selected: Boolean) {

    val items: ArrayList<String> = ArrayList()

    override fun equals(other: Any?): Boolean {
        val d = other as ForwardItemInfo

        // When the other row's infoId is empty or differs, equality falls back to identity.
        return if (d.infoId != "" && d.infoId == infoId) true else super.equals(other)
    }

    override fun hashCode(): Int {
        // Every row with a non-empty id returns the same constant, so rows with equal ids also
        // hash equally.
        return if (infoId != "") {
            1234567
        } else {
            super.hashCode()
        }
    }

    enum class ContentType constructor(val value: Int) {
        FAVORITE_TYPE(0),
        CONTACT_TYPE(1),
        CHAT_TYPE(2),
        CREATE_CONTACT_TYPE(3),
        PERSONAL_TYPE(4),
        TITLE_TYPE(5),
        SEARCH_TYPE(6);

        companion object : ValueMapper<Int, ContentType>(ContentType.values().associateBy { it.value })
    }
}
