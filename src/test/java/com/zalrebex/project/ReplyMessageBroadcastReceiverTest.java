/*
 * A peer sends a message. The test waits for the notification it raises and fills the first
 * action's remote input as if typed. It then broadcasts that action's intent and checks that the
 * peer receives the typed text. The signaling service is stopped after each test.
 */
package com.zalrebex.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.zalrebex.project.screens.sms.ChatTestHelper;
import com.zalrebex.zangi.core.services.impl.CallsTest;
import com.zalrebex.zangi.core.services.impl.SignalingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** The inline reply typed into a message notification goes to the one who wrote. */
@RunWith(RobolectricTestRunner.class)
public class ReplyMessageBroadcastReceiverTest {

    @After
    public void stop() {
        SignalingService.INSTANCE.stop();
    }

    @Test
    public void anInlineReplyFromTheNotificationIsSentToTheOneWhoWrote() throws Exception {
        try (CallsTest.Peer peer = ChatTestHelper.appAndPeer()) {
            // The nanoTime suffix keeps the first argument distinct on each run.
            ChatTestHelper.peerSends(peer, "n" + System.nanoTime(), "are you there?");
            Context app = RuntimeEnvironment.getApplication();
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // The lambda gives null, not an empty list, while no notification is shown. A non-null
            // result means one arrived.
            List<Notification> shown = ChatTestHelper.await(() -> {
                List<Notification> all = Shadows.shadowOf(nm).getAllNotifications();
                return all.isEmpty() ? null : all;
            });
            assertNotNull("a notification is shown", shown);

            // The first action of the first notification is taken as the reply action.
            Notification.Action reply = shown.get(0).actions[0];
            // A copy of the pending intent's saved intent, so adding results leaves the saved one
            // unchanged.
            Intent intent = new Intent(Shadows.shadowOf(reply.actionIntent).getSavedIntent());
            Bundle typed = new Bundle();
            typed.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), "yes, here");
            // Stores the bundle as the remote-input results on the intent, where a receiver reads
            // typed text.
            RemoteInput.addResultsToIntent(reply.getRemoteInputs(), intent, typed);
            app.sendBroadcast(intent);
            // Runs the broadcast delivery queued on the main looper.
            ShadowLooper.idleMainLooper();

            JsonObject line = peer.next("message");
            // The peer gets exactly the typed text as the message's msg field.
            assertEquals("yes, here", line.getAsJsonObject("message").get("msg").getAsString());
        }
    }
}
