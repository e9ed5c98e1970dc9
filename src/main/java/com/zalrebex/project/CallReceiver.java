/*
 * Follows the phone's own call state and keeps the app's voice session in step with it. Each
 * broadcast received registers this instance's phoneStateListener. It first unregisters any
 * listener that an earlier receiver left in the static sRegisteredListener, so only one stays
 * active. On ringing or off-hook, the listener broadcasts the caller number within the app. It
 * then looks up an active AVSession: with none it sends a plain broadcast; otherwise it holds or
 * hangs up the session on off-hook and resumes it on idle. The static mWasRinging flag carries
 * state between these events.
 */
package com.zalrebex.project;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.zalrebex.zangi.core.services.impl.RegistrationService;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.signal.AVSession;
import com.zalrebex.zangi.core.signal.AVSession2;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.zangi.core.utils.SessionPredicate;

public class CallReceiver extends WakefulBroadcastReceiver {

    private static final String TAG = CallReceiver.class.getCanonicalName();

    private Context mContext;
    private Intent mIntent;
    /**
     * Set when a ringing or off-hook event arrives while an app session is active, and cleared on
     * idle when a session exists. An in-call session is held on off-hook only if this flag is
     * already true. It is static, so it persists across receiver instances.
     */
    public static boolean mWasRinging = false;
    private TelephonyManager mTelephonyManager;
    /**
     * Listener currently registered with the telephony service. It is kept static so that a later
     * receiver instance can unregister it before registering its own.
     */
    private static PhoneStateListener sRegisteredListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "CALL_STATE_OFFHOOK -> onReceive");

        mContext = context;
        mIntent = intent;

        try {
            mTelephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (mTelephonyManager != null) {
                // Without this step, each broadcast would add another listener, and every state
                // change would be handled once for each earlier broadcast.
                if (sRegisteredListener != null) {
                    mTelephonyManager.listen(sRegisteredListener,
                            PhoneStateListener.LISTEN_NONE);
                }
                mTelephonyManager.listen(phoneStateListener,
                        PhoneStateListener.LISTEN_CALL_STATE);
                sRegisteredListener = phoneStateListener;
            }
        } catch (Exception e) {
            Log.e(TAG, "Can't create TelephonyManager, error = "
                    + e.getLocalizedMessage());
        }

    }


    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // More than 90 s in the background: the app no longer follows the phone line.
            RegistrationService registration = RegistrationService.INSTANCE;
            if (registration.isInBackground() && System.currentTimeMillis() - registration.getBackgroundTime().get() > 3 * 30 * 1000) {
                return;
            }
            Log.i(TAG, "INCOMING_CALL_NUMBER ==== " + incomingNumber);
            Log.i(TAG, "CALL_STATE==== " + state);
            if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
                // numbers of up to 4 characters are reported as "no_cli"
                String number = incomingNumber != null && incomingNumber.length() > 4 ? incomingNumber : "no_cli";
                Log.i(TAG, "INCOMING_CALL_NUMBER_SEND_BR ==== " + incomingNumber);
                sendBroadcastWithCallNumber(number);
            }
            // Only a non-null session that reports itself active counts. mAVSession is null when
            // there is none, which selects the broadcast branches below.
            final AVSession mAVSession = AVSession.findSession(new SessionPredicate<AVSession>() {
                @Override
                public boolean isEligible(AVSession avSession) {
                    return avSession!=null && avSession.isActive();
                }
            });
            Log.i(TAG, "CALL_STATE_OFFHOOK -> START");
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (mAVSession == null) {
                        Log.i(TAG, "CALL_STATE_OFFHOOK -> mAVSession == null");

                        Intent localIntent = new Intent("com.upcosystems.upco.CALL_RECIVER");
                        MainApplication.Companion.getMainContext().sendBroadcast(localIntent);

                    } else {
                        // Example: ringing arrives during an app call and sets mWasRinging. The
                        // user answers, so off-hook arrives; the session is IN_CALL and not
                        // locally held, so it is put on hold. On idle it is resumed and the flag
                        // is cleared. A session that is not yet in a call is hung up instead.
                        if (mAVSession.getCallState() == AVSession2.CallState.IN_CALL) {
                            Log.i(TAG,"CALL_STATE_OFFHOOK -> mAVSession.getCallState() == IN_CALL");
                            if (!mAVSession.isLocalHeld() && mWasRinging) {
                                Log.i(TAG,"CALL_STATE_OFFHOOK -> !mAVSession.isLocalHeld() && mWasRinging");
                                mAVSession.holdCall2();
                            }
                        } else {
                            Log.i(TAG,"CALL_STATE_OFFHOOK -> mAVSession.getCallState() != IN_CALL");
                            mAVSession.hangUp();
                        }
                        Log.i(TAG, "CALL_STATE_OFFHOOK -> FINISH");
                        // Set after the check above, so the first off-hook seen with an in-call
                        // session does not hold it, while a later one does.
                        mWasRinging = true;
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.i(TAG, "CALL_STATE_OFFHOOK -> CALL_STATE_RINGING");
                    if (mAVSession == null) {

                        Intent localIntent = new Intent(
                                "com.upcosystems.upco.CALL_RECIVER");
                        MainApplication.Companion.getMainContext().sendBroadcast(localIntent);

                    } else {
                        mWasRinging = true;
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.i(TAG, "CALL_STATE_OFFHOOK -> CALL_STATE_IDLE");
                    // Idle clears the flag only when a session exists; without one, mWasRinging
                    // keeps its value into the next call.
                    if(mAVSession != null){
                        if(mAVSession.isLocalHeld() ){
                            mAVSession.resumeCall2();
                        }
                        mWasRinging = false;
                    }
                    break;
                default:
                    Log.i(TAG, "CALL_STATE_OFFHOOK -> default");
                    break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    /**
     * Sends the number, or the no_cli placeholder, as an extra on a broadcast limited to the app's
     * own package, so no other package receives it.
     */
    public void sendBroadcastWithCallNumber(String incomingNumber) {
        Context mainContext = MainApplication.Companion.getMainContext();
        Intent localIntent = new Intent("com.upcosystems.upco.CALLING_PHONE_NUMBER_FOR_LOGIN");
        localIntent.setPackage(mainContext.getPackageName());
        localIntent.putExtra("com.upcosystems.upco.PHONE_NUMBER_FOR_LOGIN", incomingNumber);
        mainContext.sendBroadcast(localIntent);
    }
}
