/*
 * Handles an inline reply typed into a message notification. For action 4 with both a
 * MsgNotification and RemoteInput results, it sends the reply to that notification's jid and
 * clears that jid's notifications. It then marks the conversation read, hides the call
 * notification, opens the jid and cancels the remaining notifications. Chat reload is paused for
 * the send and turned back on one second later.
 */
package com.zalrebex.zangi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.app.RemoteInput;

import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.api.NotificationHelper;
import com.zalrebex.zangi.core.services.impl.MessageServiceImpl;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;

public class ReplyMessageBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = ReplyMessageBroadcastReceiver.class.getCanonicalName();
    public static final int ACTION_SHOW_SMS = 4;
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        handleAction(intent);
    }

    private void handleAction(Intent intent) {
        Bundle extras = intent.getExtras();
        // Presence is checked before getInt because a missing key would read as 0.
        if (extras == null || extras.get(AppConstants.zangiActionKey) == null) return;
        Logger.log(TAG, "Action=" + extras.getInt(AppConstants.zangiActionKey));
        if (extras.getInt(AppConstants.zangiActionKey) == ACTION_SHOW_SMS) {
            MsgNotification notification = extras.getParcelable(AppConstants.unreadMsgAction);
            String jid = "";
            if (notification != null) {
                jid = notification.getJid();
            }
            Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);

            // A broadcast that lacks either the reply results or the notification does nothing.
            if (remoteInput != null && notification != null) {
                String inputString = String.valueOf(remoteInput.getCharSequence("com.upcosystems.upco.REPLY_MESSAGE_TEXT"));
                // Group chats are told apart by the jid prefix, so "gid42" is sent as a group
                // message.
                boolean isGroup = jid.startsWith("gid");
                Engine.getInstance().getChatScreenManager().setReloadPending(false);
                Engine.getInstance().getMessageService().sendMessage(jid, inputString, notification.getDisplayName(), isGroup, null, null, false);
                MessageServiceImpl.instance.clearNotifications(jid);
                Engine.getInstance().getConversationService().markConversationAsRead(jid);
                // Re-enables reload after 1000 ms on a Handler of the receiving thread; onReceive
                // has already returned by then.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Engine.getInstance().getChatScreenManager().setReloadPending(true);
                    }
                }, 1000);
                Engine.getInstance().hideCallNotification();
                Engine.getInstance().openJid(jid);
                NotificationHelper.instance.cancelNotifications();
            }
        }
    }
}
