package com.zalrebex.zangi.screens.settings.more.settings

/** Told which joined service was tapped. */
interface ServiceItemListener {
    fun onItemClick(item: ConfigItem?)
}
