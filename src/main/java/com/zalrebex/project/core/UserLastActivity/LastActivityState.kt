package com.zalrebex.project.core.UserLastActivity

/** Whether a user's presence can be shown (unavalabile: they hide it or it is unknown). */
enum class LastActivityState {
    avalabile, unavalabile
}
