package com.zalrebex.zangi.screens.sms;

import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.controllers.ScreenService;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;
import com.zalrebex.zangi.core.services.impl.SignalingService;
import com.zalrebex.zangi.core.utils.PermissionUtils;

/**
 * Base of the app's activities. It counts the started activities, so that the app knows when it
 * goes to the background (the last one stops) and returns to the foreground (the first one starts).
 */
public class AppModeNotifierActivity extends AppCompatActivity {

    private static int started;

    /** True while no activity of the app is started. */
    public static boolean isAppInBackground() {
        return started == 0;
    }

    protected ScreenService getScreenService() {
        return Engine.getInstance().getScreenService();
    }

    protected ConfigurationService getConfigurationService() {
        return Engine.getInstance().getConfigurationService();
    }

    /** Key presses go to processKeyDown first; true there means handled. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return processKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    public boolean processKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        started++;
        if (started == 1) {
            onAppModeChanged(false);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (started > 0) {
            started--;
            if (started == 0) {
                onAppModeChanged(true);
            }
        }
    }

    /** A permission answer goes to the listener that PermissionUtils keeps for its request code. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /** The signalling is told, so that it keeps or eases its connection. */
    private static void onAppModeChanged(boolean inBackground) {
        SignalingService.INSTANCE.onBackgroundModeChanged(inBackground);
    }
}
