package com.zalrebex.zangi.screens.settings.more.settings

/**
 * One row of the settings menu. The title is also the key that ScreenTabMore matches on a tap;
 * subtitleVisibility is a View visibility for the subtitle line, badge a count shown at the end
 * (0 hides it).
 */
class MoreMenuItem(var title: String?, var subtitle: String?, var iconRes: Int, var subtitleVisibility: Int, var badge: Int)
