/*
 * Passes chat sensor events to the conversation view. A near reading closes an open keyboard, and
 * a stopped recording moves the view to processing and shows the audio wave. Play-item refreshes
 * are posted to the view's handler.
 */
package com.zalrebex.project.screens.sms

import com.zalrebex.project.interfaces.ChatSensorPresenterListener
import com.zalrebex.project.screens.ChatSensor

internal class ChatSensorListener(val view: ConversationView) : ChatSensorPresenterListener {
    override fun isNear() {
        val bottomSheet = view.bottomSheet
        val keyboardIsOpen = bottomSheet?.keyboardIsOpen
        // keyboardIsOpen is null when there is no bottom sheet, and null counts as closed.
        if (keyboardIsOpen != null && keyboardIsOpen) {
            view.bottomSheet?.keyboardIsOpen = false
            view.hideSoftInput(view.bottomSheet?.messageInput)
        }
    }

    override fun isFar() {}
    override fun stopRecord() {
        view.recordState = ChatSensor.RECORD_STATE.PROCESS
        view.showAudioWaveView()
    }

    override fun setRecordFromMode(mode: ChatSensor.RECORD_FROM) {
        view.recordFrom = mode
    }

    override fun updatePlayItems() {
        view.currentHandler.post(UpdatePlayItemsRunnable(this))
    }
}
