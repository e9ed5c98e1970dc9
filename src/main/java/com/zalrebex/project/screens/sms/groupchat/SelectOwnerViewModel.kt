package com.zalrebex.project.screens.sms.groupchat

/**
 * The leave that the group owner chose before picking a new owner: 0 leaves and keeps the
 * history, 1 leaves and deletes the group.
 */
object SelectOwnerViewModel {
    private var leavePosition = 0

    fun setPosition(position: Int) {
        leavePosition = position
    }

    fun getPosition(): Int = leavePosition
}
