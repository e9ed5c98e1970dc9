/*
 * Shows and edits the server's blocked-number list. Three actions go through update: loading when
 * the view is created ("get"), blocking a typed number ("block") and unblocking a tapped one
 * ("unblock"). update calls the contact service off the main thread and replaces the local blocked
 * list with the server's answer. It then refreshes the list on the main thread, or shows a
 * not-connected toast when the call failed.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.upcosystems.upco.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.services.impl.ContactService
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.utils.ScreenUtils

/**
 * Privacy: the blocked numbers as the server holds them. A number typed in is blocked; tapping a
 * listed number unblocks it.
 */
class PrivacySettingsScreen : BaseScreenFragment() {
    private var adapter: ArrayAdapter<String>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val root = LinearLayout(ctx)
        root.orientation = LinearLayout.VERTICAL
        val pad = ScreenUtils.dpToPx(16)
        root.setPadding(pad, pad, pad, pad)
        val info = TextView(ctx)
        info.setText(R.string.block_contact_info_text)
        root.addView(info)
        val number = EditText(ctx)
        number.setHint(R.string.enter_contact_number)
        root.addView(number)
        val block = Button(ctx)
        block.setText(R.string.block_contact)
        block.setOnClickListener {
            // Trimmed; blank input sends nothing. The field is cleared at once, before the server
            // answers.
            val n = number.text.toString().trim()
            if (n.isNotEmpty()) {
                number.setText("")
                update(listOf(n), "block")
            }
        }
        root.addView(block)
        val list = ListView(ctx)
        adapter = ArrayAdapter(ctx, android.R.layout.simple_list_item_1, ArrayList<String>())
        list.adapter = adapter
        // A row's text is the number itself, so it is sent back unchanged to be unblocked.
        list.setOnItemClickListener { _, _, position, _ -> adapter?.getItem(position)?.let { update(listOf(it), "unblock") } }
        root.addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        // An empty list with "get" only fetches the current list, so the screen starts filled from
        // the server.
        update(emptyList(), "get")
        return root
    }

    /** Sends the action to the server and shows the blocked list it answers. */
    private fun update(numbers: List<String>, action: String) {
        // The server call runs on the executor, keeping it off the main thread.
        MainApplication.getMainExecutor().execute {
            val result = ContactService.getInstance().blockContacts(numbers, action)
            // The chat's blocked check reads the local list: it follows the server's answer.
            if (result.isOk && result.body != null) {
                // Cleared, then refilled, so numbers the server no longer holds drop out of the
                // local list.
                Engine.getInstance().blockContactService.clearBlockedNumbers()
                Engine.getInstance().blockContactService.blockNumbers(result.body!!, "")
            }
            MainApplication.getMainHandler().post {
                val a = adapter ?: return@post
                // On success the rows are replaced wholesale by the answer; on failure the rows
                // already shown stay as they were.
                if (result.isOk && result.body != null) {
                    a.clear()
                    a.addAll(result.body!!)
                } else {
                    showToastRes(R.string.not_connected)
                }
            }
        }
    }
}
