package com.zalrebex.project.core.UserLastActivity

/** A user's presence: id is their jid; lastActivity is seconds since they were seen, 0 = online now. */
class LastActivity(val id: String, val status: LastActivityState, val lastActivity: Long)
