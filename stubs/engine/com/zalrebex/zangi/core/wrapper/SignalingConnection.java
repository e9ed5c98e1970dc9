/*
 * Stand-in for the native engine's signalling link (see ZangiWrapper): one TCP connection to the
 * server replacement's signalling port (127.0.0.1:<upco.server.port + 1>), one JSON object per line
 * each way. It logs in, keeps the link alive with pings, and turns what the server sends into
 * RtmpEvents and MessageEvents.
 */
package com.zalrebex.zangi.core.wrapper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalrebex.zangi.core.MessageEvent;
import com.zalrebex.zangi.core.RtmpEvent;
import com.zalrebex.zangi.core.RtmpEventType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

final class SignalingConnection {
    private static final long PING_INTERVAL = 30000;

    private final Socket socket = new Socket();
    private OutputStream out;
    private volatile boolean loggedIn;
    private volatile boolean closed;
    volatile long lastPacketTime;

    boolean isLoggedIn() {
        return loggedIn && !closed;
    }

    /** Opens the link and sends the login; false when the server cannot be reached. */
    boolean open(String username, String password) {
        try {
            socket.connect(new InetSocketAddress("127.0.0.1", Integer.parseInt(ZangiWrapper.serverPort()) + 1), 5000);
            out = socket.getOutputStream();
        } catch (IOException | RuntimeException e) {
            closed = true;
            return false;
        }
        lastPacketTime = System.currentTimeMillis();
        ZangiWrapper.report(new RtmpEvent(RtmpEventType.status_event_tcpconnected));
        JsonObject login = new JsonObject();
        login.addProperty("cmd", "login");
        login.addProperty("username", username);
        login.addProperty("password", password);
        if (!send(login.toString())) {
            return false;
        }
        Thread reader = new Thread(this::read, "signalling-reader");
        reader.setDaemon(true);
        reader.start();
        Thread pinger = new Thread(this::ping, "signalling-ping");
        pinger.setDaemon(true);
        pinger.start();
        return true;
    }

    synchronized boolean send(String line) {
        if (closed) {
            return false;
        }
        try {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            return true;
        } catch (IOException e) {
            close();
            return false;
        }
    }

    void close() {
        closed = true;
        loggedIn = false;
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    private void ping() {
        while (!closed) {
            try {
                Thread.sleep(PING_INTERVAL);
            } catch (InterruptedException e) {
                return;
            }
            if (loggedIn) {
                send("{\"cmd\":\"ping\"}");
            }
        }
    }

    private void read() {
        boolean refused = false;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                lastPacketTime = System.currentTimeMillis();
                JsonObject m;
                try {
                    m = JsonParser.parseString(line).getAsJsonObject();
                } catch (RuntimeException e) {
                    continue;
                }
                String cmd = m.has("cmd") && !m.get("cmd").isJsonNull() ? m.get("cmd").getAsString() : null;
                if ("login".equals(cmd)) {
                    if (m.get("ok").getAsBoolean()) {
                        loggedIn = true;
                        loginSucceeded();
                    } else {
                        refused = true;
                        RtmpEvent e = new RtmpEvent(RtmpEventType.reg_event_type_registration_failure);
                        e.messageType = "401 Unauthorized";
                        ZangiWrapper.report(e);
                    }
                } else if (cmd != null && cmd.startsWith("call_")) {
                    callEvent(cmd, m);
                } else if ("error".equals(cmd) && m.has("for") && "call_invite".equals(m.get("for").getAsString())) {
                    callRefused(m);
                } else if (!"pong".equals(cmd)) {
                    String from = m.has("from") && !m.get("from").isJsonNull() ? m.get("from").getAsString() : null;
                    ZangiWrapper.deliver(new MessageEvent(cmd, from, line));
                }
            }
        } catch (IOException ignored) {
            // the link is gone
        }
        boolean wasOpen = !closed;
        close();
        if (wasOpen && !refused) {
            ZangiWrapper.report(new RtmpEvent(RtmpEventType.status_event_tcpdisconnected));
        }
    }

    /** Call signalling from the other party, reported as the engine's call events. */
    private static void callEvent(String cmd, JsonObject m) {
        String callId = m.has("callId") ? m.get("callId").getAsString() : null;
        String from = m.has("from") ? m.get("from").getAsString() : null;
        RtmpEvent e;
        switch (cmd) {
            case "call_invite":
                ZangiWrapper.setCallPeer(callId, from);
                e = new RtmpEvent(RtmpEventType.call_event_type_incoming);
                // A call to a group ("to" a gid) comes as the conference "caller/gid".
                String to = m.has("to") && !m.get("to").isJsonNull() ? m.get("to").getAsString() : "";
                e.callNumber = to.startsWith("gid") ? from + "/" + to : from;
                e.displayName = from;
                e.callType = m.has("video") && m.get("video").getAsBoolean() ? "video" : "audio";
                e.isVoip = m.has("voip") && m.get("voip").getAsBoolean() ? 1 : 0;
                // This side rings: the caller hears so.
                JsonObject ringing = new JsonObject();
                ringing.addProperty("cmd", "call_ringing");
                ringing.addProperty("to", from);
                ringing.addProperty("callId", callId);
                ZangiWrapper.send(ringing.toString());
                break;
            case "call_ringing":
                e = new RtmpEvent(RtmpEventType.call_event_type_ringing);
                break;
            case "call_accept":
                e = new RtmpEvent(RtmpEventType.call_event_type_accepted);
                break;
            case "call_end":
                ZangiWrapper.setCallPeer(callId, null);
                e = new RtmpEvent(RtmpEventType.call_event_type_closed);
                break;
            case "call_hold":
                e = new RtmpEvent(RtmpEventType.call_event_type_remote_hold);
                break;
            case "call_resume":
                e = new RtmpEvent(RtmpEventType.call_event_type_remote_unhold);
                break;
            default:
                return;
        }
        e.callId = callId;
        ZangiWrapper.report(e);
    }

    /** The server could not pass the invitation on (no such user): the call is reported not found. */
    private static void callRefused(JsonObject m) {
        String peer = m.has("to") && !m.get("to").isJsonNull() ? m.get("to").getAsString() : null;
        String callId = ZangiWrapper.callIdOf(peer);
        if (callId == null) {
            return;
        }
        ZangiWrapper.setCallPeer(callId, null);
        RtmpEvent e = new RtmpEvent(RtmpEventType.call_event_type_not_found);
        e.callId = callId;
        e.messageType = m.has("message") ? m.get("message").getAsString() : null;
        ZangiWrapper.report(e);
    }

    /** One login serves both the signalling and the messaging channel: both are reported up. */
    private void loginSucceeded() {
        RtmpEvent signalling = new RtmpEvent(RtmpEventType.reg_event_type_registration_success);
        signalling.registerTime = System.currentTimeMillis();
        signalling.isXmppConnect = 0;
        ZangiWrapper.report(signalling);
        RtmpEvent messaging = new RtmpEvent(RtmpEventType.reg_event_type_registration_success);
        messaging.registerTime = signalling.registerTime;
        messaging.isXmppConnect = 1;
        messaging.messageType = "200 OK";
        ZangiWrapper.report(messaging);
    }
}
