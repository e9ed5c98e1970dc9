/*
 * Runs end-to-end messaging tests against a local test server with two users. connect() starts the
 * server and signs up both users. It stores the first user's credentials in configuration, starts
 * the messaging service and the registration client, and logs the second user in over a raw socket
 * that speaks newline-delimited JSON. Each test either sends through the service and reads the
 * peer's socket with peerReceive, or writes peer commands with peerSend and polls message storage
 * with await until the change appears. The fields peerIn, peerOut, me, peer and service are all
 * set by connect, so connect must run before any peer helper.
 */
package com.zalrebex.zangi.core.services.impl;

import static com.zalrebex.project.screens.sms.ChatTestHelper.await;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalrebex.zangi.TestServer;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.FileWorker.MessageStatus;
import com.zalrebex.zangi.core.model.http.SignInResponse;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MemberRole;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.wrapper.RegistrationClient;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Text messaging between the app (signed in through the engine stand-in) and a second user who
 * speaks the server's line protocol on their own connection.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {

    private BufferedReader peerIn;
    private OutputStream peerOut;

    /**
     * Opens the peer's connection on port + 1, the same offset the registration client uses in
     * connect. The first line back must be a login reply with ok true. The 10-second read timeout
     * makes readLine throw rather than block forever if the server stays silent.
     */
    private void peerLogin(SignInResponse peer, int port) throws Exception {
        Socket socket = new Socket("127.0.0.1", port + 1);
        socket.setSoTimeout(10000);
        peerIn = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        peerOut = socket.getOutputStream();
        peerSend("{\"cmd\":\"login\",\"username\":\"" + peer.getUsername() + "\",\"password\":\"" + peer.getPassword() + "\"}");
        assertTrue(JsonParser.parseString(peerIn.readLine()).getAsJsonObject().get("ok").getAsBoolean());
    }

    private void peerSend(String line) throws Exception {
        peerOut.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        peerOut.flush();
    }

    /** The next line the peer gets with this cmd. */
    private JsonObject peerReceive(String cmd) throws Exception {
        // Lines with any other cmd are read and thrown away, so a later call can never see them.
        while (true) {
            JsonObject o = JsonParser.parseString(peerIn.readLine()).getAsJsonObject();
            if (cmd.equals(o.get("cmd").getAsString())) {
                return o;
            }
        }
    }


    private SignInResponse me;
    private SignInResponse peer;
    private MessagingService service;

    /** Signs up two users, starts the messaging service signed in as the first, and logs the peer in. */
    private MessageStorage connect() throws Exception {
        int port = TestServer.start();
        // The last six digits of the nanosecond clock make fresh usernames on each run, and the
        // prefixes keep the two users apart. For example, n = 123456 gives 1557123456 and
        // 1558123456.
        long n = System.nanoTime() % 1000000;
        me = ContactServiceTest.signUp("1557" + n);
        peer = ContactServiceTest.signUp("1558" + n);
        ConfigurationService settings = ConfigurationService.getInstance();
        settings.putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", me.getUsername(), true);
        settings.putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", me.getPassword(), true);
        service = new MessagingService();
        service.start();
        // Connects as the first user on port + 1, then polls until ZangiWrapper reports 1, which
        // the test treats as connected.
        new RegistrationClient().connect("127.0.0.1", port + 1, "test", "", me.getUsername(), me.getPassword(), 1, 1, true, true, false);
        assertNotNull(await(() -> ZangiWrapper.isConnected() == 1));
        peerLogin(peer, port);
        return ZangiEngine.getInstance().getMessageStorage();
    }

    /** The peer sends this user a message of the given type and fields, and gets the receipt. */
    private void peerMessage(String msgId, String msgType, String extra) throws Exception {
        // The JSON is built by string concatenation, so extra must start with a comma and hold
        // valid fields. For example, ",\"msg\":\"hi\"" ends the line with
        // ,"time":<ms>,"msg":"hi"}}. Waiting for the server's delivered receipt for the same msgId
        // confirms the server took the message before the caller polls storage.
        peerSend("{\"cmd\":\"message\",\"to\":\"" + me.getUsername() + "\",\"message\":{\"msgId\":\"" + msgId
                + "\",\"msgType\":\"" + msgType + "\",\"time\":" + System.currentTimeMillis() + extra + "}}");
        assertEquals(msgId, peerReceive("delivered").get("msgId").getAsString());
    }

    @Test
    public void aTextGoesToTheOtherUserTheirReplyIsStoredAndReceiptsMarkBothDeliveredAndSeen() throws Exception {
        MessageStorage storage = connect();

        ZangiMessage sent = service.sendTextMessage(peer.getUsername(), "hello", null, false, null, null, false);
        JsonObject line = peerReceive("message");
        assertEquals(me.getUsername(), line.get("from").getAsString());
        assertEquals("hello", line.getAsJsonObject("message").get("msg").getAsString());
        // This is checked without await, so the stored outgoing message must already read
        // serverRecived by the time the peer has received the line.
        assertEquals(MessageStatus.serverRecived, storage.getMessageByMsgId(sent.getMsgId(), true).getStatus());

        // Putting "p1" in front of the sent id gives the reply an id that is unique to this run.
        peerMessage("p1" + sent.getMsgId(), "text", ",\"msg\":\"hi back\"");
        ZangiMessage reply = await(() -> storage.getMessageByMsgId("p1" + sent.getMsgId(), true));
        assertEquals("hi back", reply.getMsg());
        assertEquals(peer.getUsername(), reply.getChat());
        assertTrue(reply.isIncoming());

        // The peer's delivered receipt, and later its seen receipt, move the sent message from
        // serverRecived to delivery and then to seen. Each step is polled because the receipt is
        // handled asynchronously.
        peerSend("{\"cmd\":\"delivered\",\"to\":\"" + me.getUsername() + "\",\"msgId\":\"" + sent.getMsgId() + "\"}");
        assertNotNull(await(() -> storage.getMessageByMsgId(sent.getMsgId(), true).getStatus() == MessageStatus.delivery));

        // sendSeens for the peer's chat sends a seen receipt that carries the reply's id. The
        // assertion right after it, without await, expects the reply to be marked seen locally by
        // the time that receipt arrives.
        service.sendSeens(peer.getUsername());
        assertEquals(reply.getMsgId(), peerReceive("seen").get("msgId").getAsString());
        assertTrue(storage.getMessageByMsgId(reply.getMsgId(), true).isSeen());
        peerSend("{\"cmd\":\"seen\",\"to\":\"" + me.getUsername() + "\",\"msgId\":\"" + sent.getMsgId() + "\"}");
        assertNotNull(await(() -> storage.getMessageByMsgId(sent.getMsgId(), true).getStatus() == MessageStatus.seen));
    }

    @Test
    public void thePeersEditChangesTheTextAndTheirDeleteLeavesADeleteMarker() throws Exception {
        MessageStorage storage = connect();
        // The edit and the delete get their own ids (id + "x", id + "y") and point at the original
        // through rel.
        String id = "e" + System.nanoTime();
        peerMessage(id, "text", ",\"msg\":\"first\"");
        assertNotNull(await(() -> storage.getMessageByMsgId(id, true)));

        peerMessage(id + "x", "edit", ",\"msg\":\"second\",\"rel\":\"" + id + "\"");
        // The lambda yields null until the stored original is flagged edited, so await only hands
        // back the message after the edit has been applied.
        ZangiMessage edited = await(() -> {
            ZangiMessage m = storage.getMessageByMsgId(id, true);
            return m.isEdited() ? m : null;
        });
        assertEquals("second", edited.getMsg());

        // The delete carries an empty msg and the peer's name in msgInfo. The original row stays
        // under its id, with its type changed to delete and its text emptied.
        peerMessage(id + "y", "delete", ",\"msg\":\"\",\"rel\":\"" + id + "\",\"msgInfo\":\"" + peer.getUsername() + "\"");
        assertNotNull(await(() -> storage.getMessageByMsgId(id, true).getMessageType() == MessageType.delete));
        assertEquals("", storage.getMessageByMsgId(id, true).getMsg());
    }
    @Test
    public void aGroupThePeerCreatesAppearsHereWithItsMembersAndCarriesMessagesBothWays() throws Exception {
        MessageStorage storage = connect();
        String gid = "gid" + System.nanoTime();
        // The group id goes in to, and this user is the only listed member. The sender, the peer,
        // is expected to end up as OWNER.
        peerSend("{\"cmd\":\"group_create\",\"to\":\"" + gid + "\",\"name\":\"Team\",\"members\":[\"" + me.getUsername() + "\"]}");
        // Polls until the conversation exists, has a group attached, and that group's getFiledName
        // is "Team".
        Conversation group = await(() -> {
            Conversation c = storage.getConversation(gid);
            return c != null && c.getZangiGroup() != null && "Team".equals(c.getZangiGroup().getFiledName()) ? c : null;
        });
        assertEquals(MemberRole.OWNER, group.getMemberType(peer.getUsername()));
        assertEquals(MemberRole.MEMBER, group.getMemberType(me.getUsername()));

        String id = "g" + System.nanoTime();
        // The group message carries isGroup true and repeats the group id inside the message body.
        // It is expected to be stored with gid as its chat.
        peerSend("{\"cmd\":\"message\",\"to\":\"" + gid + "\",\"message\":{\"msgId\":\"" + id + "\",\"msgType\":\"text\",\"msg\":\"hi all\",\"isGroup\":true,\"to\":\"" + gid + "\",\"time\":" + System.currentTimeMillis() + "}}");
        ZangiMessage received = await(() -> storage.getMessageByMsgId(id, true));
        assertEquals(gid, received.getChat());
        assertEquals("hi all", received.getMsg());

        // This differs from the direct send only in the chat id and the fourth argument being
        // true. The peer then sees the group id in the line's to field.
        service.sendTextMessage(gid, "hello team", null, true, null, null, false);
        JsonObject line = peerReceive("message");
        assertEquals(gid, line.get("to").getAsString());
        assertEquals("hello team", line.getAsJsonObject("message").get("msg").getAsString());
    }
}
