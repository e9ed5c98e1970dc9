package com.zalrebex.project.interfaces

import com.zalrebex.project.screens.ChatSensor

/** What ChatSensor asks the chat before it records or plays on a raise to the ear. */
interface ChatStateListener {
    val recordState: ChatSensor.RECORD_STATE
    fun hasInputText(): Boolean
}
