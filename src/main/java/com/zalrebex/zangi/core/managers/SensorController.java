package com.zalrebex.zangi.core.managers;

import android.content.Context;
import android.os.PowerManager;

import com.zalrebex.zangi.MainApplication;

/**
 * The proximity sensor during a call: while enabled, the screen goes off when the phone is held to
 * the ear (the system's proximity wake lock does this).
 */
public class SensorController {
    private PowerManager.WakeLock proximityLock;

    public synchronized void setEnabled(boolean enabled) {
        if (enabled) {
            if (proximityLock == null) {
                PowerManager pm = (PowerManager) MainApplication.getMainContext().getSystemService(Context.POWER_SERVICE);
                if (pm == null || !pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                    return;
                }
                proximityLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "upco:proximity");
            }
            if (!proximityLock.isHeld()) {
                proximityLock.acquire();
            }
        } else if (proximityLock != null && proximityLock.isHeld()) {
            proximityLock.release();
        }
    }
}
