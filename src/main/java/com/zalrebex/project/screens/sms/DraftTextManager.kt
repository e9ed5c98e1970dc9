package com.zalrebex.project.screens.sms

import android.content.Context
import android.graphics.Paint
import com.zalrebex.project.screens.ConversationPresenter
import com.zalrebex.zangi.core.model.sms.Conversation

/** Keeps the text typed but not sent in a chat (the draft) on its conversation. */
object DraftTextManager {

    /** The conversation's draft, or "" when it has none. */
    fun getIncompleteText(conversation: Conversation?, context: Context?, fontMetrics: Paint.FontMetricsInt?, withSmiles: Boolean): CharSequence =
        conversation?.incompleteText ?: ""

    /** Stores the draft (an empty text clears it) with the conversation. */
    fun saveIncompleteAndDraftText(text: CharSequence?, conversation: Conversation?, presenter: ConversationPresenter?) {
        conversation ?: return
        val draft = text?.toString() ?: ""
        if (draft == (conversation.incompleteText ?: "")) return
        if (presenter != null) {
            presenter.setIncompleteText(conversation, draft)
        } else {
            conversation.incompleteText = draft
        }
    }
}
