package com.zalrebex.project.interfaces

import com.zalrebex.project.screens.ChatSensor

/** Told by ChatSensor when the phone is raised to the ear or taken away. */
interface ChatSensorPresenterListener {
    fun isNear()
    fun isFar()
    fun stopRecord()
    fun setRecordFromMode(mode: ChatSensor.RECORD_FROM)
    fun updatePlayItems()
}
