/*
 * Static helpers that open the system new-contact form, prefilled, and ContactInfoActivity with a
 * flag. Both work from any Context and add FLAG_ACTIVITY_NEW_TASK when that Context is not an
 * Activity.
 */
package com.zalrebex.zangi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.zalrebex.zangi.screens.ContactInfoActivity;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;

/**
 * Starts the contact screens: adding a contact, and the contact info of the contact chosen in
 * ContactsManagerHelper.
 */
public abstract class AbstractZangiActivity extends AppModeNotifierActivity {

    /**
     * The extra key for the fromContactItem flag that startContactInfoACtivity sends.
     */
    public static final String FROM_CONTACT_ITEM = "com.upcosystems.upco.FROM_CONTACT_ITEM";

    public static void startAddContactActivity(Context context, String number, String email, String info) {
        // Request code 0 means a plain start with no result expected.
        startAddContactActivity(context, number, email, info, 0);
    }

    /** Opens the device's new-contact form filled with the number, e-mail and note given. */
    public static void startAddContactActivity(Context context, String number, String email, String info, int requestCode) {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        // A null or empty value is not put, so that form field stays blank.
        if (!TextUtils.isEmpty(number)) {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        }
        if (!TextUtils.isEmpty(email)) {
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
        }
        if (!TextUtils.isEmpty(info)) {
            intent.putExtra(ContactsContract.Intents.Insert.NOTES, info);
        }
        // Only an Activity can get a result back, and only a positive code asks for one. A
        // non-Activity context with a code starts the form without a result.
        if (context instanceof Activity && requestCode > 0) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            // Starting an activity from outside an activity needs a new task.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    public static void startContactInfoACtivity(Context context, boolean fromContactItem) {
        Intent intent = new Intent(context, ContactInfoActivity.class);
        intent.putExtra(FROM_CONTACT_ITEM, fromContactItem);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
