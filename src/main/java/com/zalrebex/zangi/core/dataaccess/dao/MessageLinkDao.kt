package com.zalrebex.zangi.core.dataaccess.dao

import android.content.ContentValues
import android.content.Context
import com.zalrebex.zangi.core.model.sms.links.MessageLink

/**
 * Data access for the message_links table. Each link row also keeps the chat jid of its message,
 * read from the message row when the link is inserted, so a conversation's links can be deleted
 * after its messages.
 */
class MessageLinkDao(private val context: Context) {

    private val tag: String = MessageLinkDao::class.java.simpleName

    private fun db() = DatabaseHelper.getWritable(context)

    fun getLink(msgId: String?): MessageLink? =
        if (msgId == null) null else db().readFirst(tag, "message_links", "link_msg_id = ?", arrayOf(msgId)) { MessageLink(it) }

    fun insertLink(link: MessageLink?) {
        if (link?.msgId == null) return
        val jid = db().readFirst(tag, "message", "message_msg_id = ?", arrayOf(link.msgId)) {
            DatabaseHelper.string(it, "message_chat")
        }
        val cv = ContentValues()
        cv.put("link_msg_id", link.msgId)
        cv.put("link_jid", jid)
        cv.put("link_url", link.url)
        cv.put("link_image_name", link.imageName)
        logErrors(tag) { db().insert("message_links", null, cv) }
    }

    /** Writes the preview image name and page title of the links with this message and url. */
    fun updateLink(link: MessageLink?) {
        if (link?.msgId == null || link.url == null) return
        val cv = ContentValues()
        cv.put("link_image_name", link.imageName)
        cv.put("link_title", link.title)
        logErrors(tag) { db().update("message_links", cv, "link_msg_id = ? AND link_url = ?", arrayOf(link.msgId, link.url)) }
    }

    fun deleteLinks(msgId: String?) {
        if (msgId == null) return
        logErrors(tag) { db().delete("message_links", "link_msg_id = ?", arrayOf(msgId)) }
    }

    fun deleteLinksByJid(jid: String) {
        logErrors(tag) { db().delete("message_links", "link_jid = ?", arrayOf(jid)) }
    }

    fun deleteAllLinks() {
        logErrors(tag) { db().delete("message_links", null, null) }
    }
}
