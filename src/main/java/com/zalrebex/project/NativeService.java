/*
 * Runs the app's long-lived service on top of ZangiNativeService, registering receivers for missed
 * push notifications, registration changes, invites and network changes. The missed-push receiver
 * is registered in onCreate and the other three lazily in onStartCommand; onDestroy unregisters
 * all four. Each start also forwards any embedded invite event, broadcasts the started state and,
 * with Google push, checks the device token. The service asks the system to restart it and also
 * schedules its own restart when its task is removed.
 */
package com.zalrebex.project;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.zalrebex.project.core.events.EventArgs;
import com.zalrebex.zangi.core.events.ZangiNetworkChangeEventArgs;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.push.PushDistributeType;
import com.zalrebex.zangi.push.PushManager;
import com.zalrebex.project.receivers.InviteReceiver;
import com.zalrebex.project.receivers.MissedPushNotificationReceiver;
import com.zalrebex.project.receivers.NetworkReceiver;
import com.zalrebex.project.receivers.RegistrationReceiver;
import com.zalrebex.project.utils.DeviceTokenResolver;

public class NativeService extends ZangiNativeService {
    private static final String TAG = NativeService.class.getCanonicalName();
    public static final String ACTION_STATE_EVENT = TAG + ".ACTION_STATE_EVENT";

    private RegistrationReceiver mRegistrationReceiver;
    private InviteReceiver mInviteReceiver;
    private NetworkReceiver mNetworkReceiver;
    private MissedPushNotificationReceiver mMissedPushNotify;

    /**
     * Swallows the exception that unregisterReceiver throws for a receiver that was never
     * registered, so onDestroy works even if onStartCommand never ran.
     */
    private void safeUnregisterReceiver(BroadcastReceiver receiver) {
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
        }
    }

    private void unregisterReceivers() {
        safeUnregisterReceiver(mRegistrationReceiver);
        mRegistrationReceiver = null;
        safeUnregisterReceiver(mInviteReceiver);
        mInviteReceiver = null;
        safeUnregisterReceiver(mNetworkReceiver);
        mNetworkReceiver = null;
        safeUnregisterReceiver(mMissedPushNotify);
        mMissedPushNotify = null;
    }

    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");

        IntentFilter filter = new IntentFilter(Constants.MISSED_PUSH_NOTIFY);
        mMissedPushNotify = new MissedPushNotificationReceiver();
        registerReceiver(mMissedPushNotify, filter);
    }

    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        unregisterReceivers();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d(TAG, "onStart()");

        // onStartCommand runs on every start request, so these null checks keep a single
        // registration per receiver within this service instance.
        if (mRegistrationReceiver == null) {
            Log.d(TAG, "!!!!!Register receiver");
            mRegistrationReceiver = new RegistrationReceiver();
            IntentFilter filter = new IntentFilter("com.upcosystems.upco.ACTION_REGISTRATION_CHANGED");
            registerReceiver(mRegistrationReceiver, filter);
        }
        if (mInviteReceiver == null) {
            Log.d(TAG, "!!!!!Register Invite receiver");
            mInviteReceiver = new InviteReceiver(this);
            IntentFilter filter = new IntentFilter("com.upcosystems.upco.ACTION_INVITE_EVENT");
            registerReceiver(mInviteReceiver, filter);
        }
        if (mNetworkReceiver == null) {
            mNetworkReceiver = new NetworkReceiver();
            IntentFilter filter = new IntentFilter(ZangiNetworkChangeEventArgs.ACTION_NETWORK_CHANGE_EVENT);
            registerReceiver(mNetworkReceiver, filter);
        }

        // mInviteReceiver is non-null here because the block above creates it. The intent is null
        // when the system restarts the sticky service, hence the null check.
        if (intent != null && intent.getParcelableExtra(EventArgs.EXTRA_EMBEDDED) != null) {
            mInviteReceiver.handleInviteEvent(intent, getApplicationContext());
        }

        // Broadcast on every start, first or repeated, with the started extra set to true.
        Intent state = new Intent(ACTION_STATE_EVENT);
        state.putExtra("com.upcosystems.upco.started", true);
        sendBroadcast(state);

        if (PushManager.INSTANCE.getPushType() == PushDistributeType.GOOGLE_SERVICES) {
            DeviceTokenResolver.checkAndRegisterDeviceToken(MainApplication.Companion.getMainContext());
        }

        // START_STICKY asks the system to recreate the service after it is killed, then call
        // onStartCommand with a null intent.
        return Service.START_STICKY;
    }

    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.i(TAG, "SVC-Taskremoved");
        Intent intent = new Intent(getApplicationContext(), NativeService.class);
        // A one-shot alarm about one second later, which wakes the device if needed and starts
        // this service again after its task is removed; request code 1001 identifies the pending
        // intent.
        PendingIntent pendingService = PendingIntent.getService(getApplicationContext(), 1001, intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, pendingService);
    }
}
