package com.zalrebex.project;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.zalrebex.project.core.services.impl.RegistrationService;
import com.zalrebex.project.core.signal.AVSession;
import com.zalrebex.project.core.signal.ZangiInviteSession;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.ZangiPredicate;

public class CallReceiver extends WakefulBroadcastReceiver {

    private static final String TAG = CallReceiver.class.getCanonicalName();

    private Context mContext;
    private Intent mIntent;
    public static boolean mWasRinging = false;
    private TelephonyManager mTelephonyManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "CALL_STATE_OFFHOOK -> onReceive");

        mContext = context;
        mIntent = intent;

        try {
            mTelephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (mTelephonyManager != null) {
                mTelephonyManager.listen(phoneStateListener,
                        PhoneStateListener.LISTEN_CALL_STATE);
            }
        } catch (Exception e) {
            Log.e(TAG, "Can't create TelephonyManager, error = "
                    + e.getLocalizedMessage());
        }

    }


    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (RegistrationService.INSTANCE.isTimeReachedInBackground()) {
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
            final AVSession mAVSession = AVSession.getSession(new ZangiPredicate<AVSession>() {
                @Override
                public boolean apply(AVSession avSession) {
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
                        if (mAVSession.getState() == ZangiInviteSession.InviteState.IN_CALL) {
                            Log.i(TAG,"CALL_STATE_OFFHOOK -> mAVSession.getState() == ZangiInviteSession.InviteState.IN_CALL");
                            if (!mAVSession.isLocalHeld() && mWasRinging) {
                                Log.i(TAG,"CALL_STATE_OFFHOOK -> !mAVSession.isLocalHeld() && mWasRinging");
                                mAVSession.holdCall();
                            }
                        } else {
                            Log.i(TAG,"CALL_STATE_OFFHOOK -> mAVSession.getState() != ZangiInviteSession.InviteState.IN_CALL");
                            mAVSession.hangUpCall();
                        }
                        Log.i(TAG, "CALL_STATE_OFFHOOK -> FINISH");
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
                    if(mAVSession != null){
                        if(mAVSession.isLocalHeld() ){
                            mAVSession.resumeCall();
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

    public void sendBroadcastWithCallNumber(String incomingNumber) {
        Context mainContext = MainApplication.Companion.getMainContext();
        Intent localIntent = new Intent("com.upcosystems.upco.CALLING_PHONE_NUMBER_FOR_LOGIN");
        localIntent.setPackage(mainContext.getPackageName());
        localIntent.putExtra("com.upcosystems.upco.PHONE_NUMBER_FOR_LOGIN", incomingNumber);
        mainContext.sendBroadcast(localIntent);
    }
}
