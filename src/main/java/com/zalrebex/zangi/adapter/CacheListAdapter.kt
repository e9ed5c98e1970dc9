/*
 * The rows come from sizes, set from outside, and with sizes null the list is empty.
 * setConversations only swaps the name lookup and does not refresh the rows. Each row is a padded
 * TextView built in code.
 */
package com.zalrebex.zangi.adapter

import android.app.Activity
import android.content.Context
import android.text.format.Formatter
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.info.ConversationSize
import com.zalrebex.zangi.utils.ScreenUtils

/** One row per chat with stored media: the chat's name and the size of its media. */
class CacheListAdapter(
    private val context: Context,
    private val activity: Activity?,
    private var conversations: HashMap<String, Conversation>?,
    private val cacheEnabled: Boolean?
) : RecyclerView.Adapter<CacheListAdapter.Holder>() {

    var sizes: List<ConversationSize>? = null

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    fun setConversations(conversations: HashMap<String, Conversation>?) {
        this.conversations = conversations
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val text = TextView(context)
        val pad = ScreenUtils.dpToPx(16)
        text.setPadding(pad, pad, pad, pad)
        text.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return Holder(text)
    }

    override fun getItemCount(): Int = sizes?.size ?: 0

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // The !! holds because getItemCount returns zero while sizes is null, so no row is bound
        // then.
        val size = sizes!![position]
        val jid = size.conversationJid
        // Falls back to the number taken from the jid when no conversation map is set, the map has
        // no entry for the jid, or the entry's name is null.
        val name = conversations?.get(jid)?.name ?: ScreenUtils.jidToNumber(jid)
        // The sum of the four media kinds: 2 MB of images plus 1 MB of voice shows as about 3 MB.
        val total = size.imageSize + size.videoSize + size.voiceSize + size.fileSize
        holder.text.text = name + "  " + Formatter.formatShortFileSize(context, total)
    }
}
