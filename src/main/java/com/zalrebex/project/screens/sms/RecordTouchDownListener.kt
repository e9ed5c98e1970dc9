package com.zalrebex.project.screens.sms

/**
 * Holds the chat whose mic button was touched, for the work that follows the touch
 * (StartRecordingRunnable).
 */
internal class RecordTouchDownListener(val view: ConversationView)
