package com.zalrebex.project.items.conversationAdapterItems

import android.content.Context
import android.widget.LinearLayout

/** A row of the chat list, holding a message's bubble; while rows are being selected, taps select. */
open class ConversationItemView(context: Context) : LinearLayout(context) {
    var isInSelectedMode = false
}
