/*
 * Feeds data pushes to FireBaseListener the way the messaging system delivers them. push builds a
 * Bundle, wraps it in a RemoteMessage, calls onMessageReceived on a newly created service and
 * idles the main looper. The NewUser cases store a contact with one number, push that number, then
 * check through a reloaded ContactCache whether the contact became a user and which notification
 * texts are posted. Whether a push is handled depends on the stored push token. The last case
 * signs in, pushes the app past its background time until signalling is down, and checks that
 * Message and Call pushes each bring registration back.
 */
package com.zalrebex.zangi.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.zalrebex.project.screens.sms.ChatTestHelper;
import com.google.firebase.messaging.RemoteMessage;
import com.zalrebex.zangi.LauncherActivity;
import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.managers.ContactsManagerDB;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.http.SignInResponse;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;
import com.zalrebex.zangi.core.services.impl.ContactServiceTest;
import com.zalrebex.zangi.core.services.impl.RegistrationService;
import com.zalrebex.zangi.core.services.impl.SignalingService;
import com.zalrebex.zangi.core.storage.ContactCache;
import com.zalrebex.zangi.core.utils.DefaultValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Data pushes, handed to the app's messaging service as Android hands them over. */
@RunWith(RobolectricTestRunner.class)
public class FireBaseListenerTest {

    /**
     * When from is null, no "from_zangi" entry is put in the bundle, as the Message and Call
     * pushes below need.
     */
    private static void push(String status, String from) {
        Bundle data = new Bundle();
        data.putString("from", "sender");
        data.putString("status_zangi", status);
        if (from != null) {
            data.putString("from_zangi", from);
        }
        // Each push builds and creates its own service instance. Idling the main looper afterwards
        // runs any work the handler posted, so callers can check results right away.
        Robolectric.buildService(FireBaseListener.class).create().get().onMessageReceived(new RemoteMessage(data));
        ShadowLooper.idleMainLooper();
    }

    /**
     * The number is stored twice over: with a leading "+" as the number and without it as the full
     * number, which is what the push's "from_zangi" carries. The number row is saved before the
     * contact is updated with it.
     */
    private static void store(String id, String firstName, String fullNumber) {
        Contact contact = new Contact();
        contact.setIdentifire(id);
        contact.setFirstName(firstName);
        ContactNumber item = new ContactNumber();
        item.setNumber("+" + fullNumber);
        item.setFullNumber(fullNumber);
        ContactNumber number = ContactsManagerDB.createContactNumber(item, contact);
        contact.addContactNumberObject(number);
        ZangiEngine.getInstance().getMessageStorage().saveContactNumber(number);
        ZangiEngine.getInstance().getMessageStorage().updateContact(contact);
    }

    private static boolean isUser(String id) {
        // The cache is cleared and loaded again from storage, so isZangi reflects what the push
        // wrote and not a copy cached before it.
        ContactCache.INSTANCE.clear();
        ContactCache.INSTANCE.load();
        return ContactCache.INSTANCE.getContactByIdentifier(id).isZangi();
    }

    private static List<String> shownTexts() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> texts = new ArrayList<>();
        // The texts come from each posted notification's EXTRA_TEXT. String.valueOf turns a
        // missing text into "null" instead of throwing.
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    @Test
    public void aNewUserPushMarksThatContactAsAUserAndShowsThatTheyJoined() {
        // The stored push token is set non-null here, and the next case sets it null to show the
        // same push being ignored.
        ConfigurationService.getInstance().putString(DefaultValues.PUSH_TOKEN, "registered", true);
        // nanoTime mod 1,000,000 gives each run its own number, so a contact stored by an earlier
        // run does not match.
        String number = "1562" + System.nanoTime() % 1000000;
        store("31", "Ann", number);

        push("NewUser", number);

        assertTrue(isUser("31"));
        // Exactly one notification is expected: the contact's first name followed by the joined
        // text.
        assertEquals(Collections.singletonList("Ann just joined Upco"), shownTexts());
    }

    @Test
    public void aPushBeforeTheServerHasAcceptedTheTokenIsDropped() {
        ConfigurationService.getInstance().putString(DefaultValues.PUSH_TOKEN, null, true);
        String number = "1563" + System.nanoTime() % 1000000;
        store("32", "Bob", number);

        push("NewUser", number);

        assertFalse(isUser("32"));
        assertTrue(shownTexts().isEmpty());
    }

    @Test
    public void messageAndCallPushesBringTheLinkBackAfterTheBackgroundTimeEnded() throws Exception {
        TestServer.start();
        SignInResponse me = ContactServiceTest.signUp("1564" + System.nanoTime() % 1000000);
        ConfigurationService settings = ConfigurationService.getInstance();
        settings.putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", me.getUsername(), true);
        settings.putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", me.getPassword(), true);
        settings.putString(DefaultValues.PUSH_TOKEN, "registered", true);
        Robolectric.buildActivity(LauncherActivity.class).setup();
        assertNotNull(ChatTestHelper.await(SignalingService.INSTANCE::isRegistered));

        // Both statuses go through the same stop-and-revive cycle, so the Call round starts from
        // the registration that the Message push restored.
        for (String status : new String[] {"Message", "Call"}) {
            // The app has been in the background longer than the 90 s it stays online there.
            SignalingService.INSTANCE.onBackgroundModeChanged(true);
            // Puts the background start 100,000 ms in the past, 10 s beyond the 90 s limit, so the
            // next check finds the time over.
            RegistrationService.INSTANCE.getBackgroundTime().set(System.currentTimeMillis() - 100000);
            // ChatTestHelper.await's result is asserted non-null, and the status string names the
            // failing round.
            assertNotNull(status, ChatTestHelper.await(() -> !RegistrationService.INSTANCE.isStarted() && !SignalingService.INSTANCE.isRegistered()));

            push(status, null);

            assertNotNull(status, ChatTestHelper.await(SignalingService.INSTANCE::isRegistered));
        }
        // Leaves no signalling connection running for later tests.
        SignalingService.INSTANCE.stop();
    }
}
