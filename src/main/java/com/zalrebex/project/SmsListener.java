/*
 * Receives incoming SMS broadcasts and re-broadcasts message text to receivers inside this
 * package. Each PDU is decoded on its own. When the body contains a fixed digit string, the first
 * standalone four-digit number is sent as a PIN, and every non-null body is also sent as generic
 * SMS text. An exception anywhere ends the loop for the remaining PDUs and is caught without any
 * further action.
 */
package com.zalrebex.project;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.zalrebex.project.core.utils.Constants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsListener extends BroadcastReceiver {
    private SharedPreferences preferences;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Retrieves a map of extended data from the intent.

        if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {

            // No extras means there are no PDUs, and the message is ignored.
            final Bundle pudsBundle = intent.getExtras();

            if (pudsBundle != null) {

                try {
                    // Each element is one raw PDU byte array. A missing "pdus" entry fails on
                    // pdus.length and lands in the catch block.
                    Object[] pdus = (Object[]) pudsBundle.get("pdus");
                    SmsMessage[] messages = new SmsMessage[pdus.length];

                    // PDUs are processed one at a time, so each part of a multipart message is
                    // searched and broadcast separately.
                    for (int i = 0; i < messages.length; i++) {
                        messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                        String senderTelNo = messages[i].getOriginatingAddress();
                        String messageBody = messages[i].getMessageBody();

                        if (messageBody != null && messageBody.toLowerCase().contains("15555550123")) {
                            // Create a Pattern object
                            Pattern r = Pattern.compile("\\b\\d{4}\\b");
                            // Now create matcher object.
                            Matcher m = r.matcher(messageBody);
                            // The pattern matches exactly four digits between word boundaries, and
                            // find() takes the first match. For "Your code is 4821", start is 13
                            // and substring(13, 17) gives "4821". "12345" does not match.
                            if (m.find()) {

                                final int start = m.start();
                                String pinCode = messageBody.substring(start, start + 4);
                                Intent intntent = new Intent("com.upcosystems.upco.pin_from_sms_receiver");
                                // setPackage limits delivery to receivers in this app's own
                                // package.
                                intntent.setPackage(context.getPackageName());
                                intntent.putExtra(Constants.PINE_CODE_FROM_SMS, pinCode);
                                context.sendBroadcast(intntent);
                            }
                        }

                        // Sent for every non-null body, including one that already produced a PIN
                        // broadcast.
                        if (messageBody != null) {
                            Intent intntent = new Intent("com.upcosystems.upco.generic_sms_receiver");
                            intntent.setPackage(context.getPackageName());
                            intntent.putExtra("com.upcosystems.upco.generic_sms_text", messageBody);
                            context.sendBroadcast(intntent);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }
}
