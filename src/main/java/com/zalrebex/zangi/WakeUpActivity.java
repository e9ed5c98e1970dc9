/*
 * A short-lived activity that turns the screen on and shows over the lock screen. It closes itself
 * 1.5 seconds later, or at the first touch it receives.
 */
package com.zalrebex.zangi;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.zalrebex.zangi.core.utils.NamedTimer;

import java.util.TimerTask;

public class WakeUpActivity extends Activity {
    /**
     * Static handle on the running instance: set in onCreate, cleared in onDestroy, and null when
     * none is alive.
     */
    public static WakeUpActivity sInstance = null;
    public static String TAG = WakeUpActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;

        Window window = getWindow();
        // NOT_FOCUSABLE and NOT_TOUCHABLE let input reach the windows behind this one.
        // SHOW_WHEN_LOCKED, TURN_SCREEN_ON and DISMISS_KEYGUARD wake the screen and display this
        // window over the lock screen.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        // Closes itself shortly after waking the screen
        TimerTask timertask = new TimerTask() {
            @Override
            public void run() {
              WakeUpActivity.this.finish();
            }
        };
        NamedTimer timer = new NamedTimer("WakeUpActivity close timer");
        // The delay is 1500 ms, unless a touch has already finished the activity.
        timer.schedule(timertask, 1500);
    }

    @Override
    protected void onDestroy() {
        sInstance = null;
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        return super.onTouchEvent(event);
    }
}
