/*
 * Turns each connectivity broadcast into a fresh network-change event for the signalling manager,
 * then posts two heartbeat intents after a delay.
 */
package com.zalrebex.zangi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.zalrebex.zangi.core.events.ZangiNetworkChangeEventArgs;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.managers.SignalingEventManager;

/**
 * On a network change the signalling reconnects if it must; two seconds later two heartbeat
 * broadcasts go out.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    private static final String TAG = NetworkChangeReceiver.class.getCanonicalName();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        SignalingEventManager.INSTANCE.actionNetworkChangeEventArgs(new ZangiNetworkChangeEventArgs());
        // A Handler built without a looper binds to the thread running onReceive, so the Runnable
        // later runs on that thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent gcmIntent = new Intent("com.google.android.intent.action.GTALK_HEARTBEAT");
                // Both heartbeat intents are implicit, with no package set.
                context.sendBroadcast(gcmIntent);
                gcmIntent = new Intent("com.google.android.intent.action.MCS_HEARTBEAT");
                context.sendBroadcast(gcmIntent);
                Logger.log(TAG, "GCM HeartBeat sent");
            }
        }, 2000);
    }
}
