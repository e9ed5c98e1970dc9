/*
 * Builds and posts call notifications: one ongoing-call notification and one missed-call
 * notification under a fixed id. The ongoing one keeps its id, icon and text in instance fields so
 * update can post it again. start stores the fields and calls update, update posts while the id is
 * nonzero, and stop cancels it, resets the id to zero and stops the ForegroundService. Both kinds
 * get their channel from build and their tap action from openOnTap.
 */
package com.zalrebex.zangi.core.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zalrebex.project.NavigationManagerActivity;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.model.recent.RecentCallItem;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.services.call_service_forground.ForegroundService;

/** The notifications of calls: the ongoing call and missed calls. */
public class CallNotifier {
    private static final String CHANNEL = "calls";
    private static final int MISSED_CALL_ID = 19833900;

    /**
     * Zero means no ongoing-call notification is up; start with id 0 therefore shows nothing.
     */
    private int shownId;
    private int shownDrawable;
    private String shownText;

    /** A call notification with the app's calls channel. */
    public static Notification build(Context context, int drawableId, String title, String text) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From Android O a notification needs a channel; creating an existing channel again leaves
        // its importance unchanged, so this runs on every build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Calls", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        return builder.setSmallIcon(drawableId).setContentTitle(title).setContentText(text).build();
    }

    /**
     * What a tap on a notification starts: NavigationManagerActivity with the action (3 a contact
     * joined, 4 a chat, 7 missed calls) and the extras.
     */
    public static PendingIntent openOnTap(Context context, int requestCode, int action, Intent extras) {
        Intent intent = new Intent(context, NavigationManagerActivity.class).putExtras(extras).putExtra(AppConstants.zangiActionKey, action);
        // With FLAG_UPDATE_CURRENT a later call with the same requestCode replaces the extras of
        // the pending intent already handed out.
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static Context context() {
        return MainApplication.getMainContext();
    }

    private static NotificationManager manager() {
        return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Shows the ongoing-call notification. */
    public synchronized void start(int id, int drawableId, String text) {
        shownId = id;
        shownDrawable = drawableId;
        shownText = text;
        update();
    }

    /** Shows the ongoing-call notification again, when one is up. */
    public synchronized void update() {
        if (shownId == 0) {
            return;
        }
        Notification n = build(context(), shownDrawable, null, shownText);
        // Marks it ongoing so the user cannot swipe it away; the title is null, so only the text
        // shows.
        n.flags |= Notification.FLAG_ONGOING_EVENT;
        manager().notify(shownId, n);
    }

    /** Removes the ongoing-call notification and ends the foreground service. */
    public synchronized void stop() {
        if (shownId != 0) {
            manager().cancel(shownId);
            shownId = 0;
        }
        // Runs even when no notification was up, so every stop call stops the foreground service.
        context().stopService(new Intent(context(), ForegroundService.class));
    }

    public void hideMissedCall() {
        manager().cancel(MISSED_CALL_ID);
    }

    public void showMissedCall(int drawableId, RecentCallItem item) {
        // E.g. no name, number 555 and details 2 give the text "555 2"; null or empty details add
        // nothing.
        String text = item.getName() == null ? item.getNumber() : item.getName();
        if (item.getDetails() != null && !item.getDetails().isEmpty()) {
            text = text + " " + item.getDetails();
        }
        Notification n = build(context(), drawableId, item.getTitle(), text);
        n.contentIntent = openOnTap(context(), MISSED_CALL_ID, NavigationManagerActivity.ACTION_SHOW_MISSED_CALL,
                new Intent().putExtra(com.zalrebex.project.core.utils.Constants.MISSED_CALL_DISPLAY_NUMBER, item.getNumber()));
        // The fixed id makes each missed call replace the previous notification instead of adding
        // another.
        manager().notify(MISSED_CALL_ID, n);
    }
}
