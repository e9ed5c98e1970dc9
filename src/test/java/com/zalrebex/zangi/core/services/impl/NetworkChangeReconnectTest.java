/*
 * Tests that the app reconnects after it loses the network. The test signs up two users, launches
 * LauncherActivity signed in as the first, and logs the second in over a raw socket to the test
 * server. It fakes a disconnected active network through Robolectric's ConnectivityManager shadow,
 * stops the wrapper, and broadcasts CONNECTIVITY_ACTION so the registered NetworkChangeReceiver
 * reacts. A message sent while offline must stay queued. Restoring the saved network and
 * broadcasting again must bring the link back and deliver the queued message to the peer. After
 * two seconds of main-looper time, two heartbeat broadcasts must appear.
 */
package com.zalrebex.zangi.core.services.impl;

import static com.zalrebex.project.screens.sms.ChatTestHelper.await;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.LauncherActivity;
import com.zalrebex.zangi.NetworkChangeReceiver;
import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.core.model.http.SignInResponse;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The device's network goes and comes back while the app is signed in. */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangeReconnectTest {


    /** The next line with this cmd that the peer, signed in on its own link, gets. */
    private static JsonObject receive(BufferedReader peer, String cmd) throws Exception {
        // Lines with other cmds are discarded. The login reply is read through this helper too.
        while (true) {
            JsonObject o = JsonParser.parseString(peer.readLine()).getAsJsonObject();
            if (cmd.equals(o.get("cmd").getAsString())) {
                return o;
            }
        }
    }

    @Test
    public void afterTheNetworkComesBackTheLinkReturnsAndAMessageQueuedOfflineIsSent() throws Exception {
        int port = TestServer.start();
        long n = System.nanoTime() % 1000000;
        SignInResponse me = ContactServiceTest.signUp("1565" + n);
        SignInResponse peer = ContactServiceTest.signUp("1566" + n);
        ConfigurationService settings = ConfigurationService.getInstance();
        settings.putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", me.getUsername(), true);
        settings.putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", me.getPassword(), true);
        // setup takes the activity through create, start and resume. The test expects this to sign
        // in with the credentials stored just above, and waits until the registration service
        // reports connected.
        Robolectric.buildActivity(LauncherActivity.class).setup();
        assertNotNull(await(RegistrationService.INSTANCE::isConnected));
        Socket socket = new Socket("127.0.0.1", port + 1);
        socket.setSoTimeout(10000);
        BufferedReader peerIn = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        socket.getOutputStream().write(("{\"cmd\":\"login\",\"username\":\"" + peer.getUsername() + "\",\"password\":\""
                + peer.getPassword() + "\"}\n").getBytes(StandardCharsets.UTF_8));
        assertTrue(receive(peerIn, "login").get("ok").getAsBoolean());

        // The network goes, and the link with it.
        Context app = RuntimeEnvironment.getApplication();
        // Without a registered NetworkChangeReceiver, the connectivity broadcasts below would
        // reach nothing.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(r -> r.broadcastReceiver instanceof NetworkChangeReceiver));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The live network info is kept so the same object can be restored later.
        NetworkInfo up = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // The link is stopped directly together with the faked disconnect. The broadcast then lets
        // the receiver see the disconnected state.
        ZangiWrapper.stop();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertNotNull(await(() -> !RegistrationService.INSTANCE.isConnected()));

        ZangiMessage sent = Engine.getInstance().getMessagingService().sendTextMessage(peer.getUsername(), "written offline", null, false, null, null, false);
        // This is a fixed pause rather than a poll. It gives the offline send time to settle
        // before the test checks that the message is still queued.
        Thread.sleep(1500);
        assertTrue(MessageServiceImpl.instance.isQueued(sent.getMsgId()));

        // The network comes back.
        shadowOf(cm).setActiveNetworkInfo(up);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertNotNull(await(RegistrationService.INSTANCE::isConnected));
        // The queue must be empty before the peer is read, so the message line that follows is the
        // flushed one.
        assertNotNull(await(() -> !MessageServiceImpl.instance.isQueued(sent.getMsgId())));
        JsonObject line = receive(peerIn, "message");
        assertEquals("written offline", line.getAsJsonObject("message").get("msg").getAsString());

        // Two seconds after the change the heartbeats that keep the push channel up go out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        List<String> broadcasts = new ArrayList<>();
        // getBroadcastIntents lists every intent the application sent, including both connectivity
        // broadcasts. Only their actions are compared.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            broadcasts.add(intent.getAction());
        }
        assertTrue(broadcasts.contains("com.google.android.intent.action.GTALK_HEARTBEAT"));
        assertTrue(broadcasts.contains("com.google.android.intent.action.MCS_HEARTBEAT"));
        // This runs only when every assertion above has passed.
        SignalingService.INSTANCE.stop();
    }
}
