/*
 * Stand-in for Play Core's in-app update (outside code, not served by the registry): the app is
 * not installed from a store here, so the update check always finds no update.
 */
package com.google.android.play.core.appupdate;

import android.content.Context;

public final class AppUpdateManagerFactory {
    private AppUpdateManagerFactory() {
    }

    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager();
    }
}
