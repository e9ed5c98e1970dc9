/*
 * Stand-in for Play Core's in-app update (outside code, not served by the registry): no store
 * installed the app, so the update info says no update is available.
 */
package com.google.android.play.core.appupdate;

import com.google.android.play.core.tasks.Task;

public class AppUpdateManager {
    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return new Task<>(new AppUpdateInfo(AppUpdateInfo.UPDATE_NOT_AVAILABLE));
    }
}
