package com.zalrebex.project.core.UserLastActivity

/** A screen that shows presence and wants the answers to presence requests. */
interface LastActivityModel {
    fun onReciveStatus(activities: ArrayList<LastActivity>)
}
