/*
 * Declares an empty class with no state, behavior or declared supertype.
 */
package com.zalrebex.project.screens.sms

class ConversationFragment {
}
