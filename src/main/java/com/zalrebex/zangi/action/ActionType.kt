/*
 * Enumerates the screen actions, each carrying a fixed integer code from 0 to 9 that identifies it
 * when the action is passed around as a number.
 */
package com.zalrebex.zangi.action

enum class ActionType(val value: Int) {
    ACTION_NONE(0),
    ACTION_RESTORE_LAST_STATE(1),
    ACTION_SHOW_AVSCREEN(2),
    ACTION_SHOW_CONTSHARE_SCREEN(3),
    ACTION_SHOW_SMS(4),
    ACTION_SHOW_CHAT_SCREEN(5),
    ACTION_SHOW_HOME1_SCREEN(6),
    ACTION_SHOW_MISSED_CALL(7),
    ACTION_SHOW_VIRTUAL_NETWORK_SCREEN(8),
    ACTION_SHOW_SERVICES_SCREEN(9);

    companion object {
        private val allActions = values()
    }
}
