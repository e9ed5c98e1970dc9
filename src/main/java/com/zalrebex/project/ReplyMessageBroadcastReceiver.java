package com.zalrebex.project;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.app.RemoteInput;

import com.zalrebex.project.bottomPanel.GroupMemberTagChooseViewController;
import com.zalrebex.project.core.model.sms.MsgNotification;
import com.zalrebex.project.core.services.BadgeManager;
import com.zalrebex.project.core.services.impl.MessagingService;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.screens.ConversationManager;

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
                if (remoteInput != null) {
                    // An absent reply text becomes the literal string "null" through
                    // String.valueOf.
                    String reply = String.valueOf(remoteInput.getCharSequence("com.upcosystems.upco.REPLY_MESSAGE_TEXT"));
                    // Group status comes only from the jid prefix, so an empty jid counts as not a
                    // group.
                    boolean isGroup = jid.startsWith("gid");
                    // Background mode is switched off for the send and switched back on 1000 ms
                    // later.
                    Engine.getInstance().getSignallingService().sendBkgModeToServer(false);
                    String tagRanges = "";
                    // Tag ranges come from the current conversation's entry in the map, not from
                    // the entry for the jid being replied to.
                    if (GroupMemberTagChooseViewController.Companion.getMap().get(ConversationManager.INSTANCE.getCurrentConversation()) != null) {
                        tagRanges = GroupMemberTagChooseViewController.Companion.getMap().get(ConversationManager.INSTANCE.getCurrentConversation()).getTagRanges();
                    }
                    Engine.getInstance().getMessagingService().sendMessagePacket(jid, reply, notif.getDisplayName(), isGroup, null, null, tagRanges, false);
                    MessagingService.INSTANCE.sendSeens(jid);
                    Engine.getInstance().getStorageService().setChatReaded(jid);
                    new Handler().postDelayed(() -> Engine.getInstance().getSignallingService().sendBkgModeToServer(true), 1000);
                    Engine.getInstance().hideRecentNotif();
                    Engine.getInstance().hideMSGNotification(jid);
                    BadgeManager.INSTANCE.calculateMessageBadges();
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
