package com.zalrebex.zangi.screens.phone;

import android.os.Bundle;

import com.zalrebex.zangi.screens.BaseFragmentActivity;

import java.lang.ref.WeakReference;

/** The dialer: the keypad screen (DialerFragment) on its own, opened from the home screen. */
public class ScreenDialerActivity extends BaseFragmentActivity {

    /** The dialer that is open, so that opening a chat from it can close it. */
    public static WeakReference<ScreenDialerActivity> sInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = new WeakReference<>(this);
    }

    @Override
    protected void onDestroy() {
        if (sInstance != null && sInstance.get() == this) {
            sInstance = null;
        }
        super.onDestroy();
    }

    @Override
    protected String defaultFragmentName() {
        return DialerFragment.class.getName();
    }
}
