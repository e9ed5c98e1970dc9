package com.zalrebex.zangi.core.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.upcosystems.upco.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.managers.NotificationSettings;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.utils.AppConstants;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The notifications of new messages: one per chat (its id is the jid's hash), with an inline reply
 * that ReplyMessageBroadcastReceiver sends, and the sound and vibration that the notification
 * settings choose for messages or groups.
 */
public class MessageNotifier {

    private static final String CHANNEL = "messages";
    private static final String REPLY_KEY = "com.upcosystems.upco.REPLY_MESSAGE_TEXT";
    private static final String NOTIFY_UNREAD_MSG = "com.upcosystems.upco.NOTIFY_UNREAD_MSG";
    /** The receiver of inline replies and the action it takes for them (its ACTION_SHOW_SMS). */
    private static final String REPLY_RECEIVER = "com.zalrebex.project.ReplyMessageBroadcastReceiver";
    private static final int ACTION_SHOW_SMS = 4;
    private static final long[] VIBRATION = {0, 300, 200, 300};

    /** The jids whose notifications are shown. */
    private final java.util.Set<String> shown = new HashSet<>();

    private static Context context() {
        return MainApplication.getMainContext();
    }

    private static NotificationManager manager() {
        return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Shows or replaces the notification of the chat: who wrote and what. */
    public void show(int drawableId, MsgNotification notification) {
        if (notification.getJid() == null) {
            return;
        }
        Context context = context();
        NotificationManager manager = manager();
        NotificationSettings settings = new NotificationSettings();
        // Sound and vibration as the notification settings store them, for groups or for messages.
        String kind = notification.isGroup() ? "GROUP" : "MESSAGE";
        boolean sound = settings.getDefaultNotificationStatus("com.upcosystems.upco." + kind + "_SOUND");
        boolean phoneSound = settings.getDefaultNotificationStatus("com.upcosystems.upco." + kind + "_SOUND_TYPE");
        boolean vibrate = settings.getDefaultNotificationStatus("com.upcosystems.upco." + kind + "_VIBRATE");
        Uri tone = !sound ? null : phoneSound ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                : Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.message);
        long[] pattern = vibrate ? VIBRATION : null;
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A channel's sound and vibration are fixed once made: each choice has its own channel.
            String channelId = CHANNEL + "_" + kind + "_" + sound + "_" + phoneSound + "_" + vibrate;
            NotificationChannel channel = new NotificationChannel(channelId, notification.isGroup() ? "Groups" : "Messages", NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(tone, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            channel.enableVibration(vibrate);
            channel.setVibrationPattern(pattern);
            manager.createNotificationChannel(channel);
            builder = new Notification.Builder(context, channelId);
        } else {
            builder = new Notification.Builder(context).setSound(tone).setVibrate(pattern);
        }
        String title = notification.getDisplayName() != null && !notification.getDisplayName().isEmpty()
                ? notification.getDisplayName() : notification.getDisplayNumber();
        Intent replyIntent = new Intent().setClassName(context, REPLY_RECEIVER);
        replyIntent.putExtra(AppConstants.zangiActionKey, ACTION_SHOW_SMS);
        replyIntent.putExtra(NOTIFY_UNREAD_MSG, notification);
        PendingIntent replyPending = PendingIntent.getBroadcast(context, notification.getJid().hashCode(), replyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        Notification.Action reply = new Notification.Action.Builder(null, "Reply", replyPending)
                .addRemoteInput(new RemoteInput.Builder(REPLY_KEY).setLabel("Reply").build())
                .build();
        // The text shows only with the preview on: the chat's own switch, else the app-wide one.
        Boolean preview = settings.getNotificationStatus("NOTIFICATION" + notification.getJid());
        if (preview == null) {
            preview = settings.getDefaultNotificationStatus("com.upcosystems.upco.SHOW_PREVIEW");
        }
        builder.setSmallIcon(drawableId)
                .setContentTitle(title)
                .setContentText(preview ? notification.getMessage() : context.getString(R.string.message_from_message))
                .setWhen(notification.getTimesTamp())
                .setAutoCancel(true)
                .setContentIntent(CallNotifier.openOnTap(context, notification.getJid().hashCode(), ACTION_SHOW_SMS,
                        new Intent().putExtra(NOTIFY_UNREAD_MSG, notification)))
                .addAction(reply);
        manager.notify(notification.getJid().hashCode(), builder.build());
        shown.add(notification.getJid());
    }

    /** Several chats at once: each shows its last message. */
    public void showAll(int drawableId, Map<MsgNotification, List<ZangiMessage>> notifications) {
        for (MsgNotification notification : notifications.keySet()) {
            show(drawableId, notification);
        }
    }

    /** Removes the notification of the chat. */
    public void cancel(String jid) {
        if (jid != null) {
            manager().cancel(jid.hashCode());
            shown.remove(jid);
        }
    }

    /** Removes the notifications of every chat. */
    public void cancelAll() {
        for (String jid : new HashSet<>(shown)) {
            cancel(jid);
        }
    }
}
