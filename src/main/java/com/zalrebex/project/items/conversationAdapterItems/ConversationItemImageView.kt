/*
 * Round image view that carries an extra nullable string, imageTag, which other code can set and
 * read.
 */
package com.zalrebex.project.items.conversationAdapterItems

import android.content.Context

import com.zalrebex.project.mediabrowser.RoundImageView

class ConversationItemImageView(context: Context) : RoundImageView(context) {
    var imageTag: String? = null
}
