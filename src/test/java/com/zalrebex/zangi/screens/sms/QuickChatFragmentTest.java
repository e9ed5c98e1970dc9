/*
 * Checks the quick-reply popup. The test starts the app with a peer, names the peer's contact
 * through ConversationViewTest.homeWith, enables quick chat and makes ActivityManager report
 * another app's task in front. A message from the peer must then start QuickChatActivity. The test
 * builds that activity from the captured intent, checks the message and the name, then types and
 * sends a reply and reads it as the peer's next received message. try-with-resources closes the
 * peer, and @After stops signalling.
 */
package com.zalrebex.zangi.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.upcosystems.upco.R;
import com.zalrebex.project.screens.sms.ChatTestHelper;
import com.zalrebex.project.screens.sms.ConversationViewTest;
import com.zalrebex.zangi.core.services.impl.CallsTest;
import com.zalrebex.zangi.core.services.impl.SignalingService;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.PreferenceUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;

/** The quick-reply popup: shown over another app for a new message from a contact, named, it sends the reply typed in it. */
@RunWith(RobolectricTestRunner.class)
public class QuickChatFragmentTest {

    @After
    public void stop() {
        SignalingService.INSTANCE.stop();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theQuickReplyPopupShowsTheMessageAndSendsTheReply() throws Exception {
        try (CallsTest.Peer peer = ChatTestHelper.appAndPeer()) {
            ConversationViewTest.homeWith("Ute Sommer", peer.username);
            // The setting is stored as the string "true".
            PreferenceUtils.put(AppConstants.quickChatEnableKey, "true");
            // Another app is in front, so a new message opens the popup over it.
            Context app = RuntimeEnvironment.getApplication();
            // The one task reported has a base activity in another package, so the app counts as
            // being in the background.
            ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
            other.baseActivity = new ComponentName("org.example.other", "org.example.other.Main");
            Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(other));

            // The message id is made unique with nanoTime.
            ChatTestHelper.peerSends(peer, "q" + System.nanoTime(), "lunch?");
            // getNextStartedActivity removes each intent it returns, so activities started before
            // the popup are skipped and dropped until one targets QuickChatActivity.
            Intent popup = ChatTestHelper.await(() -> {
                Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return next != null && QuickChatActivity.class.getName().equals(next.getComponent().getClassName()) ? next : null;
            });
            assertNotNull("the popup is started", popup);
            assertEquals(QuickChatActivity.class.getName(), popup.getComponent().getClassName());

            // Robolectric starts no activity from the captured intent itself; buildActivity
            // creates one with that intent, and setup drives it through create, start and resume.
            QuickChatActivity activity = Robolectric.buildActivity(QuickChatActivity.class, popup).setup().get();
            // Lets the activity's posted work fill in the message and name before they are read.
            ShadowLooper.idleMainLooper();
            assertEquals("lunch?", ((TextView) activity.findViewById(R.id.text_message)).getText().toString());
            assertEquals("Ute Sommer", ((TextView) activity.findViewById(R.id.contact_name_text)).getText().toString());
            ((EditText) activity.findViewById(R.id.message_input)).setText("sure");
            ChatTestHelper.screenshot(activity.getWindow().getDecorView(), "quick-reply");
            activity.findViewById(R.id.send_button).performClick();
            // Runs the send's posted work, so the peer has the reply and the activity has finished
            // before the checks.
            ShadowLooper.idleMainLooper();

            // The reply must reach the peer as the text of a "message" line, and sending closes
            // the popup.
            JsonObject line = peer.next("message");
            assertEquals("sure", line.getAsJsonObject("message").get("msg").getAsString());
            assertTrue(activity.isFinishing());
        }
    }
}
