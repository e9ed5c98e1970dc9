package com.zalrebex.zangi.screens.settings.more.settings

/** Told which row of the settings menu was tapped: its title and its row view. */
interface MoreActionListener {
    fun onMenuItemClick(finalMessage: String?, item: ScreenTabItem?)
}
