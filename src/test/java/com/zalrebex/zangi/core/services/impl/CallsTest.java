/*
 * Logs the app into the stub server through SignalingService as a freshly signed-up user, and
 * plays a second user through Peer, a raw socket speaking one JSON object per line. The anonymous
 * ISignalingManager records every invite event. reported checks that record for an event type and
 * session id, and await polls it while idling the main looper. The tests cover an outgoing call
 * that rings, connects and hangs up; an incoming call ended by its caller, which is stored as
 * missed; and a call to a phone number without credit, which is refused. The @After method stops
 * the signalling service, so each test starts with a new login.
 */
package com.zalrebex.zangi.core.services.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.events.InviteEventArgs;
import com.zalrebex.zangi.core.events.InviteEventType;
import com.zalrebex.zangi.core.events.RegistrationEventArgs;
import com.zalrebex.zangi.core.events.ZangiNetworkChangeEventArgs;
import com.zalrebex.zangi.core.managers.ISignalingManager;
import com.zalrebex.zangi.core.media.MediaType;
import com.zalrebex.zangi.core.model.http.SignInResponse;
import com.zalrebex.zangi.core.model.recent.RecentEntry;
import com.zalrebex.zangi.core.model.recent.RecentType;
import com.zalrebex.zangi.core.signal.AVSession;
import com.zalrebex.zangi.core.signal.AVSession2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Calls between the app, logged in on the server replacement, and a second user whose phone is
 * played by a plain signalling connection to the same server.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    /**
     * The app's identity keys; appAndPeer stores the first user's credentials under them for the
     * signalling login.
     */
    private static final String USERNAME = "IDENTITY_USERNAME.com.beint.zangi.core.c.b";
    private static final String PASSWORD = "IDENTITY_PASSWORD.com.beint.zangi.core.c.b";

    /** What the signalling service reports, as the app's signalling manager would receive it. */
    private final List<InviteEventArgs> invites = new CopyOnWriteArrayList<>();

    /**
     * Only invite events are kept; network, registration, missed-push and conference callbacks are
     * ignored.
     */
    private final ISignalingManager manager = new ISignalingManager() {
        @Override
        public void actionInviteEvent(InviteEventArgs args, int reason) {
            // The copy-on-write list lets reported scan a snapshot even if an event is added
            // during the scan.
            invites.add(args);
        }

        @Override
        public void actionNetworkChangeEventArgs(ZangiNetworkChangeEventArgs args) {
        }

        @Override
        public void actionRegistrationEvent(RegistrationEventArgs args) {
        }

        @Override
        public void missedPushNotify(String number, String displayName, String details, boolean isConference) {
        }

        @Override
        public void openConferenceCallScreen(int errorType) {
        }
    };

    /** The other user's phone: one signalling connection, one JSON object per line. */
    public static final class Peer implements AutoCloseable {
        private final Socket socket;
        private final BufferedReader in;
        private final OutputStream out;
        public final String username;

        public Peer(SignInResponse user) throws Exception {
            username = user.getUsername();
            // The signalling port is one above the HTTP port that TestServer.start returns;
            // calling start also launches the server if it is not yet running.
            socket = new Socket("127.0.0.1", TestServer.start() + 1);
            // With a 10 s read timeout, next fails with a socket timeout instead of hanging when
            // an expected line never comes.
            socket.setSoTimeout(10000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out = socket.getOutputStream();
            JsonObject login = new JsonObject();
            login.addProperty("cmd", "login");
            login.addProperty("username", user.getUsername());
            login.addProperty("password", user.getPassword());
            // Login has to be the first message. The constructor blocks until the login reply
            // arrives and asserts that it succeeded.
            send(login);
            assertTrue(next("login").get("ok").getAsBoolean());
        }

        /**
         * JsonObject's string form is one compact line, and the newline ends the message for the
         * server.
         */
        public void send(JsonObject line) throws Exception {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        /**
         * Call-control messages carry only the command, the recipient and the call id.
         */
        public void send(String cmd, String to, String callId) throws Exception {
            JsonObject line = new JsonObject();
            line.addProperty("cmd", cmd);
            line.addProperty("to", to);
            line.addProperty("callId", callId);
            send(line);
        }

        /** The next line with this command; others are passed over. */
        public JsonObject next(String cmd) throws Exception {
            // Lines passed over are consumed for good; for example, next("call_end") swallows any
            // call_ringing still queued, and a later next cannot see it.
            for (String line; (line = in.readLine()) != null; ) {
                JsonObject m = JsonParser.parseString(line).getAsJsonObject();
                if (m.has("cmd") && cmd.equals(m.get("cmd").getAsString())) {
                    return m;
                }
            }
            // Reached only when the server closes the stream before the command arrives.
            throw new AssertionError("no " + cmd);
        }

        @Override
        public void close() throws Exception {
            socket.close();
        }
    }

    /**
     * Polls up to 100 times at 100 ms (about 10 s), idling the main looper each round so handlers
     * posted by the signalling code run. The final assert fails with the given message if the
     * condition still does not hold.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /**
     * Matches on event type and session id only; neither order nor repeats are checked.
     */
    private boolean reported(String sessionId, InviteEventType type) {
        for (InviteEventArgs e : invites) {
            if (type == e.getEventType() && sessionId.equals(e.getSessionId())) {
                return true;
            }
        }
        return false;
    }

    /** Signs two users up and logs the app in as the first; returns the second one's phone. */
    private Peer appAndPeer() throws Exception {
        TestServer.start();
        // Both users share the suffix, and the 1581/1582 prefixes keep them apart while staying
        // unique per run.
        long n = System.nanoTime() % 1000000;
        SignInResponse me = ContactServiceTest.signUp("1581" + n);
        SignInResponse other = ContactServiceTest.signUp("1582" + n);
        ConfigurationService.getInstance().putString(USERNAME, me.getUsername(), true);
        ConfigurationService.getInstance().putString(PASSWORD, me.getPassword(), true);
        // The manager is attached before start, so events from the login onwards are recorded.
        SignalingService.INSTANCE.setSignalingManager(manager);
        SignalingService.INSTANCE.start();
        // Waits for the app to register before the peer connects, so every call finds the app
        // logged in.
        await("logged in", RegistrationService.INSTANCE::isConnected);
        return new Peer(other);
    }

    @After
    public void stop() {
        SignalingService.INSTANCE.stop();
    }

    @Test
    public void aCallRingsTheOtherUserConnectsWhenAcceptedAndEndsOnBothSides() throws Exception {
        try (Peer peer = appAndPeer()) {
            AVSession session = AVSession.createOutgoingSession(MediaType.Audio, peer.username, 0, "Peer", false);
            assertNotNull(session);
            // Sends the invite; peer.next below blocks until the server forwards it.
            session.startCall2(0, peer.username);

            JsonObject invite = peer.next("call_invite");
            String callId = invite.get("callId").getAsString();
            // The session id travels as the callId on the wire.
            assertEquals(session.getSessionId(), callId);
            // Asserted without waiting, so the outgoing event must already be recorded by the time
            // the invite reaches the peer.
            assertTrue(reported(callId, InviteEventType.OUTGOING));

            // The peer replies to the invite's from field, which is the address under which the
            // server knows the app.
            peer.send("call_ringing", invite.get("from").getAsString(), callId);
            await("ringing", () -> reported(callId, InviteEventType.RINGING));
            peer.send("call_accept", invite.get("from").getAsString(), callId);
            await("connected", () -> session.getCallState() == AVSession2.CallState.IN_CALL);
            assertTrue(reported(callId, InviteEventType.CONNECTED));

            // Hanging up must send call_end to the peer and also report the termination locally.
            session.hangUp();
            assertEquals(callId, peer.next("call_end").get("callId").getAsString());
            await("ended here", () -> reported(callId, InviteEventType.TERMINATED));
            assertEquals(AVSession2.CallState.TERMINATED, session.getCallState());
            AVSession.releaseSession(session);
        }
    }

    @Test
    public void anUnansweredIncomingCallIsRecordedAsMissed() throws Exception {
        try (Peer peer = appAndPeer()) {
            String me = ConfigurationService.getInstance().getString(USERNAME, "");
            // A fresh callId for each run, so the recent-call lookup below matches only this call.
            String callId = "call-" + System.nanoTime();
            peer.send("call_invite", me, callId);
            // The app answers the incoming invite with call_ringing by itself, with no UI
            // involved.
            assertEquals(callId, peer.next("call_ringing").get("callId").getAsString());
            await("incoming", () -> reported(callId, InviteEventType.INCOMING));
            assertEquals(AVSession2.CallState.INCOMING, AVSession.getSessionById(callId).getCallState());

            // The caller ends the call while it is still incoming, and that unanswered end is what
            // must be stored as a missed recent under the callId.
            peer.send("call_end", me, callId);
            await("missed", () -> {
                RecentEntry recent = ZangiEngine.getInstance().getMessageStorage().getRecent(callId);
                return recent != null && recent.getStatus() == RecentType.MISSED;
            });
            // The session is looked up by id, because the test never held a reference to it.
            AVSession.releaseSession(AVSession.getSessionById(callId));
        }
    }

    @Test
    public void aCallOutWithoutCreditIsRefusedForLackOfCredit() throws Exception {
        // The peer is unused here; it is opened only because appAndPeer returns it, and the try
        // block closes its socket.
        try (Peer ignored = appAndPeer()) {
            // A plain phone number makes a call-out session. The user was never credited, so the
            // server refuses the call and NOCREDIT is expected.
            AVSession session = AVSession.createOutgoingVoipSession("15550001234", 0);
            assertNotNull(session);
            assertTrue(session.isCallOut());
            session.startCall2(0, "15550001234");
            await("no credit", () -> reported(session.getSessionId(), InviteEventType.NOCREDIT));
            assertEquals(AVSession2.CallState.TERMINATED, session.getCallState());
            AVSession.releaseSession(session);
        }
    }
}
