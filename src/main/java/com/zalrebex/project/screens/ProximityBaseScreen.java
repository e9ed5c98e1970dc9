/*
 * Turns the screen off while something is close to the proximity sensor. onCreate looks up the
 * sensor, the window, the content view and a proximity screen-off wake lock, then registers this
 * fragment as the sensor listener. onSensorChanged turns each near/far flip into acquiring or
 * releasing that lock and remembers the last side in isProximityNear. When speakerphone or
 * Bluetooth audio is active, the lock is dropped instead. processProximityEvent lets callers stop
 * the sensor and keep the screen on (true) or listen again (false). The teardown callbacks
 * unregister the listener and release the lock.
 */
package com.zalrebex.project.screens;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zalrebex.project.core.utils.Log;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.project.screens.phone.event.ProximityEventProcessor;

public abstract class ProximityBaseScreen extends BaseScreenFragment implements
        SensorEventListener, ProximityEventProcessor {
    protected static final String TAG = ProximityBaseScreen.class
            .getCanonicalName();
    /**
     * Set in onCreate. offProximity and the teardown callbacks dereference it, so they assume
     * onCreate has run.
     */
    private SensorManager mSensorManager;
    private Sensor mProximity;
    /**
     * Holds the last near/far result. The lock is touched only when a reading differs from it, so
     * repeated near readings never stack acquire calls.
     */
    private boolean isProximityNear;
    private PowerManager.WakeLock wakeLock;
    private Window window;
    private View view;
    public static boolean speakerOn = false;
    private TelephonyManager telephonyManager;
    private PowerManager powerManager;
    // proximity screen-off wake lock level
    private int field = 0x00000020;


    void offProximity() {
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSensorManager = (SensorManager) getActivity().getSystemService(
                Context.SENSOR_SERVICE);
        onProximity();
        window = getActivity().getWindow();
        view = window.getDecorView().findViewById(android.R.id.content);
        telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        // The runtime class name tags the lock, so each subclass appears under its own name.
        wakeLock = powerManager.newWakeLock(field, getClass().toString());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        offProximity();
        if (getActivity() == null) {
            return;
        }
        Log.i(TAG, "setKeepScreenOn in proximity base screen on destroy");
        // Leaves the window kept on and not fullscreen: the content view stays awake and visible,
        // and the decor view returns to a stable system UI layout.
        WindowManager.LayoutParams winParams = getActivity().getWindow().getAttributes();
        view.setKeepScreenOn(true);
        if (view.getKeepScreenOn()) {
            view.setKeepScreenOn(true);
            winParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            view.setVisibility(View.VISIBLE);
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mSensorManager.unregisterListener(this);
        // A lock still held here would keep the screen off after the view is gone, so it is
        // released.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    void onProximity() {
        // The sensor is looked up once and cached, so registering again from
        // processProximityEvent(false) reuses it.
        if (mProximity == null) {
            mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        }
        mSensorManager.registerListener(this, mProximity,
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (getActivity() == null) {
            return;
        }
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            if (getContext() != null) {
                AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                // With speakerphone or Bluetooth audio the phone is not held to the ear. Events
                // are ignored and any held proximity lock is released.
                if (am != null && am.isSpeakerphoneOn()) {
                    releaseProximityWakeLock();
                    return;
                } else if (getCoreInstance().getZangiMediaRoutingService().isAudioGoesByBluetooth()) {
                    releaseProximityWakeLock();
                    return;
                }
            }
            // Near means the reading is below the smaller of the sensor's maximum range and 3.
            // With a binary sensor whose maximum is 1, a reading of 0 is near and 1 is far. With a
            // maximum of 8, a reading of 2 is near and 5 is far.
            boolean isNear = event.values[0] < Math.min(event.sensor.getMaximumRange(), 3);
            if (isNear != isProximityNear) {
                isProximityNear = isNear;
                try {
                    if (isNear) {
                        // The timeout is 20 * 60 * 1000 = 1,200,000 ms (20 minutes), so the lock
                        // ends by itself if no far reading ever arrives.
                        wakeLock.acquire(20 * 60 * 1000L);
                    } else {
                        if (wakeLock.isHeld()) {
                            wakeLock.release();
                        }
                    }
                } catch (Exception e) {
                    // Failures are only logged. isProximityNear is already updated, so the same
                    // reading does not try again.
                    Log.e(TAG, "onSensorChanged CRASHH");
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Also clears isProximityNear, so the next near reading counts as a change and acquires the
     * lock again.
     */
    private void releaseProximityWakeLock() {
        isProximityNear = false;
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    public void processProximityEvent(boolean proximityOn) {
        // true stops the sensor, drops the lock and adds FLAG_KEEP_SCREEN_ON to the window. false
        // registers the listener again.
        if (proximityOn) {
            offProximity();
            releaseProximityWakeLock();
            if (getActivity() == null) {
                return;
            }
            Log.i(TAG, "setKeepScreenOn in proximity base screen");
            WindowManager.LayoutParams winParams = getActivity().getWindow().getAttributes();
            view.setKeepScreenOn(true);
            if (view.getKeepScreenOn()) {
                view.setKeepScreenOn(true);
                winParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                view.setVisibility(View.VISIBLE);
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } else {
            onProximity();
        }
    }
}
