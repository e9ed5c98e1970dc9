/*
 * Reads each PDU of an SMS_RECEIVED broadcast into an SmsMessage and republishes its text inside
 * the app. A body containing a fixed digit string also yields a four-digit pin broadcast, and
 * every non-null body goes out as a generic SMS broadcast. Both broadcasts are limited to this
 * package. Any exception stops processing of the remaining PDUs, with nothing reported.
 */
package com.zalrebex.zangi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.zalrebex.zangi.core.utils.AppConstants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsListener extends BroadcastReceiver {
    private SharedPreferences preferences;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("android.provider.Telephony.SMS_RECEIVED")) {
            Bundle bundle = intent.getExtras();
            SmsMessage[] msgs;
            if (bundle != null) {
                try {
                    // Each element of "pdus" is one raw PDU byte array; a missing key fails at
                    // pdus.length and is swallowed by the catch below.
                    Object[] pdus = (Object[]) bundle.get("pdus");

                    msgs = new SmsMessage[pdus.length];

                    for (int i = 0; i < msgs.length; i++) {
                        msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                        String phone = msgs[i].getOriginatingAddress();

                        // The body is lower-cased before this digit string is searched for, which
                        // leaves digits unchanged.
                        String phoneNumberFilter = "12125550100";

                        String msgBody = msgs[i].getMessageBody();
                        // Verification messages carry a four-digit pin code
                        if (msgBody != null && msgBody.toLowerCase().contains(phoneNumberFilter)) {
                            String pinCode = "";
                            // Matches the first run of exactly four digits standing alone. For
                            // example, "code 4821." gives 4821, while "48219" and the eleven-digit
                            // filter string itself do not match.
                            Pattern compiledPattern = Pattern.compile("\\b\\d{4}\\b");
                            Matcher matcher = compiledPattern.matcher(msgBody);
                            if (matcher.find()) {
                                int start = matcher.start();
                                pinCode = msgBody.substring(start, start + 4);

                                Intent pinCodeIntent = new Intent("com.upcosystems.upco.pin_from_sms_receiver");
                                pinCodeIntent.setPackage(context.getPackageName());
                                pinCodeIntent.putExtra(AppConstants.pinCodeFromSmsAction, pinCode);
                                context.sendBroadcast(pinCodeIntent);
                            }
                        }

                        // Every non-null body is rebroadcast, so a pin message also produces a
                        // generic broadcast.
                        if (msgBody != null) {
                            Intent messageIntent = new Intent("com.upcosystems.upco.generic_sms_receiver");
                            messageIntent.setPackage(context.getPackageName());
                            messageIntent.putExtra("com.upcosystems.upco.generic_sms_text", msgBody);
                            context.sendBroadcast(messageIntent);
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }
}
