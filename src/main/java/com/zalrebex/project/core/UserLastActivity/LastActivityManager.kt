package com.zalrebex.project.core.UserLastActivity

import java.util.concurrent.CopyOnWriteArrayList

/** Hands presence answers to every registered screen. */
object LastActivityManager {
    private val models = CopyOnWriteArrayList<LastActivityModel>()

    @JvmStatic
    fun addModel(model: LastActivityModel) {
        if (!models.contains(model)) models.add(model)
    }

    @JvmStatic
    fun removeModel(model: LastActivityModel) {
        models.remove(model)
    }

    /** Called with the presence list the server answered. */
    @JvmStatic
    fun onStatusesReceived(activities: ArrayList<LastActivity>) {
        models.forEach { it.onReciveStatus(activities) }
    }
}
