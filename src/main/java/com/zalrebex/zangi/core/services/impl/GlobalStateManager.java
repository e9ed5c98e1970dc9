package com.zalrebex.zangi.core.services.impl;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.zalrebex.zangi.MainApplication;

/** State of the device outside the app. */
public class GlobalStateManager {

    public static final GlobalStateManager instance = new GlobalStateManager();

    /** A phone call of the device (not of the app) rings or is under way. */
    public boolean isPhoneGlobalState() {
        TelephonyManager tm = (TelephonyManager) MainApplication.getMainContext().getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }
}
