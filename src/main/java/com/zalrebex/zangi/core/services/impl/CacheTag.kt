/*
 * Holds the fixed log tag that ConversationCache passes to Logger.error.
 */
package com.zalrebex.zangi.core.services.impl

object CacheTag {
    val tag: String = "ConversationsCache"
}
