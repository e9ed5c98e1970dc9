/*
 * Stand-in for Play Core's in-app update (outside code, not served by the registry): what the
 * update check found. No update type is allowed while no update is available.
 */
package com.google.android.play.core.appupdate;

public class AppUpdateInfo {
    public static final int UPDATE_NOT_AVAILABLE = 1;
    public static final int UPDATE_AVAILABLE = 2;

    private final int availability;

    AppUpdateInfo(int availability) {
        this.availability = availability;
    }

    public int updateAvailability() {
        return availability;
    }

    public boolean isUpdateTypeAllowed(int type) {
        return availability == UPDATE_AVAILABLE;
    }
}
