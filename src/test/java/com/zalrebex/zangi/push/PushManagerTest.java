package com.zalrebex.zangi.push;

import static com.zalrebex.project.screens.sms.ChatTestHelper.await;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.google.firebase.iid.InstanceIdResult;
import com.zalrebex.zangi.LauncherActivity;
import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.core.model.http.SignInResponse;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;
import com.zalrebex.zangi.core.services.impl.ContactServiceTest;
import com.zalrebex.zangi.core.services.impl.SignalingService;
import com.zalrebex.zangi.core.utils.DefaultValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/**
 * The push token: Firebase answers the app's token request (no Firebase backend is reachable, so
 * the test hands the token to the app's own Firebase success listener) and the app registers it
 * with the server.
 */
@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {
    private static final String USERNAME = "IDENTITY_USERNAME.com.beint.zangi.core.c.b";
    private static final String PASSWORD = "IDENTITY_PASSWORD.com.beint.zangi.core.c.b";


    /** Firebase hands the token to the listener the app attached to its token request. */
    static void firebaseIssues(String token) {
        new GooglePushKit.GoogleTokenListener(PushManager.TokenSendTask.PushTokenHandler.INSTANCE).onSuccess(new InstanceIdResult() {
            @Override
            public String getId() {
                return "device";
            }

            @Override
            public String getToken() {
                return token;
            }
        });
    }

    @Test
    public void afterTheLoginAtStartTheTokenFirebaseIssuesIsRegisteredWithTheServer() throws Exception {
        TestServer.start();
        SignInResponse me = ContactServiceTest.signUp("1561" + System.nanoTime() % 1000000);
        ConfigurationService settings = ConfigurationService.getInstance();
        settings.putString(USERNAME, me.getUsername(), true);
        settings.putString(PASSWORD, me.getPassword(), true);

        Robolectric.buildActivity(LauncherActivity.class).setup();
        assertNotNull(await(SignalingService.INSTANCE::isRegistered));

        String token = "fcm" + System.nanoTime();
        firebaseIssues(token);
        assertNotNull(await(() -> token.equals(settings.getString(DefaultValues.PUSH_TOKEN, null))));

        // A token the server refuses (the stored password no longer signs in) is not kept.
        SignalingService.INSTANCE.stop();
        settings.putString(PASSWORD, "wrong", true);
        firebaseIssues(token + "x");
        Thread.sleep(1500);
        assertEquals(token, settings.getString(DefaultValues.PUSH_TOKEN, null));
    }
}
