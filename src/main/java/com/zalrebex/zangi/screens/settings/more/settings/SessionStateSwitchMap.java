/*
 * Maps enum constants to small case numbers through arrays indexed by ordinal. For SessionState,
 * OPENED is 1 and CLOSED_LOGIN_FAILED is 2; for NavigationAction, SHOW_HOME_SCREEN is 1. Every
 * other constant stays 0.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import com.zalrebex.zangi.navigation.NavigationAction;
import com.facebook.SessionState;

public final class SessionStateSwitchMap {
    public static final int[] $SwitchMap$com$facebook$SessionState = new int[SessionState.values().length];
    public static final int[] $SwitchMap$com$beint$zangi$navigation$NavigationAction;

    static {
        $SwitchMap$com$facebook$SessionState[SessionState.OPENED.ordinal()] = 1;
        $SwitchMap$com$facebook$SessionState[SessionState.CLOSED_LOGIN_FAILED.ordinal()] = 2;
        $SwitchMap$com$beint$zangi$navigation$NavigationAction = new int[NavigationAction.values().length];
        $SwitchMap$com$beint$zangi$navigation$NavigationAction[NavigationAction.SHOW_HOME_SCREEN.ordinal()] = 1;
    }
}
