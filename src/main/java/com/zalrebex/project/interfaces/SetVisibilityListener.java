package com.zalrebex.project.interfaces;

/** The host's menu and toolbar, shown or hidden as a tab's selection mode changes. */
public interface SetVisibilityListener {
    void setVisibilityMenu(boolean visible);

    void setVisibilityToolbar();
}
