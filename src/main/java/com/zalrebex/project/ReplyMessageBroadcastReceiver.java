package com.zalrebex.project;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.app.RemoteInput;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.notification.BadgeManager;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.zangi.core.services.impl.MessageStorage;

/**
 * Handles an inline reply typed into a message notification.
 */
public class ReplyMessageBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = ReplyMessageBroadcastReceiver.class.getCanonicalName();

    public static final int ACTION_SHOW_SMS = 4;

    private void handleAction(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle == null || bundle.get(Constants.ZANGI_ACTION) == null) {
            return;
        }

        Log.i(TAG, "Action=" + bundle.getInt(Constants.ZANGI_ACTION));
        switch (bundle.getInt(Constants.ZANGI_ACTION)) {
            case ACTION_SHOW_SMS: {
                String jid = "";
                MsgNotification notif = bundle.getParcelable(Constants.NOTIFY_UNREAD_MSG);
                if (notif != null) {
                    jid = notif.getJid();
                }
                // Null when the intent carries no RemoteInput results, and in that case nothing is
                // sent.
                Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
                if (remoteInput != null && notif != null) {
                    // An absent reply text becomes the literal string "null" through
                    // String.valueOf.
                    String reply = String.valueOf(remoteInput.getCharSequence("com.upcosystems.upco.REPLY_MESSAGE_TEXT"));
                    // Group status comes only from the jid prefix, so an empty jid counts as not a
                    // group.
                    boolean isGroup = jid.startsWith("gid");
                    // The app state sent to the server is switched to foreground for the send and
                    // back to background 1000 ms later.
                    Engine.getInstance().getSignalingService().setAppState(false);
                    // The send takes no tag ranges, so mentions typed in the current chat are not
                    // carried by an inline reply.
                    Engine.getInstance().getMessagingService().sendTextMessage(jid, reply, notif.getDisplayName(), isGroup, null, null, false);
                    MessageStorage storage = ZangiEngine.getInstance().getMessageStorage();
                    Conversation conversation = storage.getConversationByJid(jid);
                    storage.setUnreadMessageCount(0, conversation);
                    new Handler().postDelayed(() -> Engine.getInstance().getSignalingService().setAppState(true), 1000);
                    BadgeManager.refreshConversationBadge(jid);
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        handleAction(intent);
    }
}
