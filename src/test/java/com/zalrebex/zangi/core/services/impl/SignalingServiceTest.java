/*
 * Runs the signalling login both ways. A fresh user's credentials are stored and a listener on the
 * event bus records every registration event type in seen. Next comes the post-PIN sign-in screen,
 * then the launcher, and the test waits for REGISTRATION_OK with no uncaught exceptions on any
 * thread. It then stops signalling, overwrites the stored password and restarts, expecting
 * REGISTRATION_NOK and, shortly after, an emptied stored username. seen is written by the bus
 * callback and read by the polling loop, hence a copy-on-write list.
 */
package com.zalrebex.zangi.core.services.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalrebex.zangi.LauncherActivity;
import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.core.events.RegistrationEventArgs;
import com.zalrebex.zangi.core.events.RegistrationEventType;
import com.zalrebex.zangi.core.model.http.SignInResponse;
import com.zalrebex.zangi.core.utils.EventBus;
import com.zalrebex.zangi.managers.SignalingEventManager;
import com.zalrebex.zangi.screens.register.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SignalingServiceTest {
    private static final String USERNAME = "IDENTITY_USERNAME.com.beint.zangi.core.c.b";
    private static final String PASSWORD = "IDENTITY_PASSWORD.com.beint.zangi.core.c.b";

    private final List<RegistrationEventType> seen = new CopyOnWriteArrayList<>();

    /**
     * Polls up to 100 times at 100 ms (about 10 s), idling the Robolectric main looper each round
     * so posted work runs. On timeout the assertion message lists the events seen so far.
     */
    private void awaitEvent(RegistrationEventType type) throws InterruptedException {
        for (int i = 0; i < 100 && !seen.contains(type); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("expected " + type + ", saw " + seen, seen.contains(type));
    }

    @Test
    public void aStoredIdentityLogsInAtStartAndAWrongPasswordTakesTheFailurePath() throws Exception {
        TestServer.start();
        SignInResponse me = ContactServiceTest.signUp("1557" + System.nanoTime() % 1000000);
        ConfigurationService settings = ConfigurationService.getInstance();
        settings.putString(USERNAME, me.getUsername(), true);
        settings.putString(PASSWORD, me.getPassword(), true);
        // The listener is registered with this test as its owner, and the test unregisters it at
        // the end.
        EventBus.INSTANCE.register(this, EventBus.EventType.REGISTRATION_EVENT,
                data -> seen.add(((RegistrationEventArgs) data).getEventType()));

        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        // Exceptions thrown on background threads would otherwise go unseen by the test. Here they
        // are collected and must be none after the first login.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        // The sign-in pages go on from here after the PIN was accepted; then the app starts again.
        Robolectric.buildActivity(LoginActivity.class).setup().get().showScreen(LoginActivity.ScreenEnum.REGISTER_OK);
        // Gives the work started by the REGISTER_OK screen 3 s before the launcher activity is
        // built.
        Thread.sleep(3000);
        Robolectric.buildActivity(LauncherActivity.class).setup();
        awaitEvent(RegistrationEventType.REGISTRATION_OK);
        assertTrue(RegistrationService.INSTANCE.isConnected());
        assertEquals(List.of(), uncaught);

        // Signalling is stopped before the password changes, so the restart below signs in with
        // "wrong".
        SignalingService.INSTANCE.stop();
        settings.putString(PASSWORD, "wrong", true);
        SignalingEventManager.startSignaling();
        awaitEvent(RegistrationEventType.REGISTRATION_NOK);
        // The event is posted before the reader thread clears the stored identity.
        for (int i = 0; i < 50 && !settings.getString(USERNAME, "").isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals("", settings.getString(USERNAME, ""));
        // Stops the reconnect attempt so later tests start without a live signalling connection.
        SignalingService.INSTANCE.stop();
        EventBus.INSTANCE.unregister(this);
    }
}
