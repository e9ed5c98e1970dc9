/*
 * Listens for outgoing-call broadcasts and writes the dialed number to the verbose log; it changes
 * no state and starts nothing.
 */
package com.zalrebex.project;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrebex.project.core.utils.Log;

/**
 * Logs the number of an outgoing call.
 */

public class DialBroadcastReceiver
        extends BroadcastReceiver {
    public DialBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("DileBroadCastReceiver","In onReceive()");
        // Any other action is ignored. The number comes from the standard phone-number extra.
        if(intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)){
            Log.v("DialBroadcast Receiver","Number is: " + intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
        }
    }
}
