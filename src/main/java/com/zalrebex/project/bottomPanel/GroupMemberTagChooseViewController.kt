/*
 * Watches the chat input for an "@" fragment and lists the group members whose jid contains it in
 * a ListView added over the container; tapping one replaces the fragment with the full tag. The
 * host calls configureGroupMemberTagChooseViewController first, then textChanged on every edit and
 * cursorIsMoved on every selection change. The picker stays closed until input, conversation and
 * container are all set. Tag ranges live in one list, which dropBrokenRanges realigns to the
 * current text before it is read or the picker refreshed, and ressetController empties everything.
 */
package com.zalrebex.project.bottomPanel

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.sms.Conversation

/**
 * The @-mention picker of a group chat. Typing "@" and part of a member's number in the input
 * shows the matching members over the chat; picking one writes "@number " into the text and keeps
 * its range, which is sent with the message (getTagRanges).
 */
class GroupMemberTagChooseViewController(private val backgroundColorRes: Int, private val dividerColorRes: Int, private val textColorRes: Int) {

    companion object {
        /** One controller per open conversation. */
        @JvmStatic
        val map: MutableMap<Conversation?, GroupMemberTagChooseViewController> = HashMap()
    }

    /**
     * start is the index of "@" and end is one past the last jid character, so end - start is the
     * jid length + 1.
     */
    private class TagRange(var start: Int, var end: Int, val jid: String)

    private var container: ViewGroup? = null
    private var input: EditText? = null
    private var conversation: Conversation? = null
    private var picker: ListView? = null
    private val ranges = ArrayList<TagRange>()

    fun configureGroupMemberTagChooseViewController(container: ViewGroup, conversation: Conversation, input: EditText, screen: Any?) {
        this.container = container
        this.conversation = conversation
        this.input = input
    }

    /** The tags of the current text as "start,end,jid" joined by ";", or null when there are none. */
    fun getTagRanges(): String? {
        dropBrokenRanges()
        if (ranges.isEmpty()) return null
        return ranges.joinToString(";") { "${it.start},${it.end},${it.jid}" }
    }

    fun textChanged() {
        dropBrokenRanges()
        updatePicker()
    }

    fun cursorIsMoved() {
        updatePicker()
    }

    fun closeGroupMemberPicker() {
        picker?.let { container?.removeView(it) }
        picker = null
    }

    fun ressetController() {
        closeGroupMemberPicker()
        ranges.clear()
        container = null
        input = null
        conversation = null
    }

    /** The "@fragment" the cursor stands in, as (start of "@", fragment), or null. */
    private fun currentMention(): Pair<Int, String>? {
        val edit = input ?: return null
        val text = edit.text?.toString() ?: return null
        val cursor = edit.selectionStart
        if (cursor < 0 || cursor > text.length) return null
        // Searches back from the character before the cursor, so at cursor 0 the start index is -1
        // and nothing is found. The "@" must open the text or follow whitespace, so "a@37" gives
        // null. Example: "hi @37" with the cursor at 6 gives (3, "37").
        val at = text.lastIndexOf('@', cursor - 1)
        if (at < 0 || (at > 0 && !text[at - 1].isWhitespace())) return null
        val fragment = text.substring(at + 1, cursor)
        if (fragment.any { it.isWhitespace() }) return null
        return Pair(at, fragment)
    }

    private fun updatePicker() {
        val mention = currentMention()
        val groupId = conversation?.groupId
        if (mention == null || groupId == null || container == null) {
            closeGroupMemberPicker()
            return
        }
        // The fragment may match anywhere in the jid; a bare "@" gives an empty fragment, which
        // every member's jid contains.
        val members = ZangiEngine.getInstance().messageStorage.getGroupMembers(groupId)
            .mapNotNull { it.memberJid }
            .filter { it.contains(mention.second) }
        if (members.isEmpty()) {
            closeGroupMemberPicker()
            return
        }
        val parent = container!!
        val list = picker ?: ListView(parent.context).also {
            it.setBackgroundColor(ContextCompat.getColor(parent.context, backgroundColorRes))
            it.divider = android.graphics.drawable.ColorDrawable(ContextCompat.getColor(parent.context, dividerColorRes))
            it.dividerHeight = 1
            parent.addView(it, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
            picker = it
        }
        // Each call sets a new adapter and listener, so a click uses the members and "@" index of
        // the latest refresh.
        list.adapter = object : ArrayAdapter<String>(parent.context, android.R.layout.simple_list_item_1, members) {
            override fun getView(position: Int, convertView: View?, group: ViewGroup): View {
                val view = super.getView(position, convertView, group)
                (view as? TextView)?.setTextColor(ContextCompat.getColor(context, textColorRes))
                return view
            }
        }
        list.setOnItemClickListener { _, _, position, _ -> pick(mention.first, members[position]) }
    }

    private fun pick(atIndex: Int, jid: String) {
        val edit = input ?: return
        val editable = edit.text ?: return
        val cursor = edit.selectionStart.coerceAtLeast(atIndex)
        val tag = "@$jid"
        // Example: "hi @37" with the cursor at 6 and jid "37412" becomes "hi @37412 ", the range
        // is (3, 9) and the cursor lands at 10, after the added space.
        editable.replace(atIndex, cursor, "$tag ")
        ranges.add(TagRange(atIndex, atIndex + tag.length, jid))
        edit.setSelection((atIndex + tag.length + 1).coerceAtMost(editable.length))
        closeGroupMemberPicker()
    }

    /** Forgets tags whose text was edited away and moves the others to where their text now is. */
    private fun dropBrokenRanges() {
        val text = input?.text?.toString() ?: return
        ranges.sortBy { it.start }
        val iterator = ranges.iterator()
        var from = 0
        while (iterator.hasNext()) {
            val range = iterator.next()
            // Each tag is searched for after the end of the previous one, so two tags of the same
            // member map to two different places. If "x @37412" gets "ab" typed at its front, the
            // range moves from (2, 8) to (4, 10).
            val index = text.indexOf("@" + range.jid, from)
            if (index < 0) {
                iterator.remove()
            } else {
                range.start = index
                range.end = index + range.jid.length + 1
                from = range.end
            }
        }
    }
}
