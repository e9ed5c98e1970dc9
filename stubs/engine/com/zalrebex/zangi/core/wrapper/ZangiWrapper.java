/*
 * Stand-in for the native engine's Java wrapper (the app reaches its signalling and media engine
 * through these static calls). It talks to the server replacement (stubs/server) on this machine:
 * the signalling link (SignalingConnection) logs in, answers the app's connection checks and hands
 * events to the RtmpCallback and lines from other users to the MessageCallback, and sends the app's
 * messages, receipts, typing notices and group commands as lines. getUrlByType answers
 * addresses there. Call media is a device and has no stand-in beyond these calls.
 */
package com.zalrebex.zangi.core.wrapper;

import android.graphics.Bitmap;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalrebex.project.core.configfile.UrlConfigType;
import com.zalrebex.zangi.core.MessageEvent;
import com.zalrebex.zangi.core.RtmpEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ZangiWrapper {

    private static volatile RtmpCallback rtmpCallback;
    private static volatile MessageCallback messageCallback;
    private static volatile SignalingConnection connection;
    private static volatile boolean appInBackground;
    private static volatile int networkType;
    /** The other party of each call in progress, by call id. */
    private static final Map<String, String> callPeers = new ConcurrentHashMap<>();

    /** Port of the server replacement on 127.0.0.1, from the system property upco.server.port. */
    static String serverPort() {
        return System.getProperty("upco.server.port", "8880");
    }

    /**
     * The address of a server operation, by UrlConfigType ordinal: http://127.0.0.1:port/NAME.
     * The map key type answers "" (no map service here).
     */
    public static String getUrlByType(int type) {
        UrlConfigType configType = UrlConfigType.values()[type];
        if (configType == UrlConfigType.GOOGLE_MAP_KAY) {
            return "";
        }
        return "http://127.0.0.1:" + serverPort() + "/" + configType.name();
    }

    public static void setRtmpCallBack(RtmpCallback callback) {
        rtmpCallback = callback;
    }

    public static void setMsgCallBack(MessageCallback callback) {
        messageCallback = callback;
    }

    static void report(RtmpEvent e) {
        RtmpCallback callback = rtmpCallback;
        if (callback != null) {
            callback.onRtmpEvent(e);
        }
    }

    static void deliver(MessageEvent e) {
        MessageCallback callback = messageCallback;
        if (callback != null) {
            callback.onMessageEvent(e);
        }
    }

    /** The credentials of the current login, for the server operations the engine makes itself. */
    private static volatile String loginUsername;
    private static volatile String loginPassword;

    /** Replaces the signalling link by a new one logged in with these credentials. */
    static boolean open(String username, String password) {
        loginUsername = username;
        loginPassword = password;
        SignalingConnection old = connection;
        if (old != null) {
            old.close();
        }
        SignalingConnection c = new SignalingConnection();
        connection = c;
        return c.open(username, password);
    }

    /**
     * The user's balance as the server answers GET_USER_BALANCE, or -1 when it cannot be had. A
     * call out is paid from it.
     */
    static double balance() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(getUrlByType(UrlConfigType.GET_USER_BALANCE.ordinal())).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            JsonObject req = new JsonObject();
            req.addProperty("username", loginUsername);
            req.addProperty("password", loginPassword);
            try (OutputStream out = c.getOutputStream()) {
                out.write(req.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                JsonObject reply = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                if (!"SUCCESS".equals(reply.get("status").getAsString())) {
                    return -1;
                }
                return reply.getAsJsonObject("body").get("balance").getAsDouble();
            }
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    /** Sends one JSON line over the live link; false when there is none. */
    static boolean send(String line) {
        SignalingConnection c = connection;
        return c != null && c.send(line);
    }

    static String callPeer(String callId) {
        return callId == null ? null : callPeers.get(callId);
    }

    /** The call in progress with this peer, or null. */
    static String callIdOf(String peer) {
        if (peer == null) {
            return null;
        }
        for (Map.Entry<String, String> e : callPeers.entrySet()) {
            if (peer.equals(e.getValue())) {
                return e.getKey();
            }
        }
        return null;
    }

    static void setCallPeer(String callId, String peer) {
        if (peer == null) {
            callPeers.remove(callId);
        } else {
            callPeers.put(callId, peer);
        }
    }

    /** 1 while the link is up and logged in, else 0. */
    public static int isConnected() {
        SignalingConnection c = connection;
        return c != null && c.isLoggedIn() ? 1 : 0;
    }

    /** When the server last sent anything over the link (ms), 0 without a link. */
    public static long getLastPacketTime() {
        SignalingConnection c = connection;
        return c == null ? 0 : c.lastPacketTime;
    }

    /** Closes the signalling link. */
    public static void stop() {
        SignalingConnection c = connection;
        connection = null;
        if (c != null) {
            c.close();
        }
    }

    public static void setAppState(boolean inBackground) {
        appInBackground = inBackground;
    }

    public static void onNetChange(int type) {
        networkType = type;
    }

    /** Media traffic of the last call; no media flows through this stand-in. */
    public static long getLastCallTrafficBytes() {
        return 0;
    }

    /** Nonzero where the country blocks audio codecs; none is blocked here. */
    public static int getAudioBlockCountry() {
        return 0;
    }

    /** Prepares an outgoing call: 0 when the signalling link is up, -1 otherwise. */
    public static int prepareCall_(String callId, String remote) {
        return isConnected() > 0 ? 0 : -1;
    }

    /** Camera on/off and video pause are media (a device): nothing to send here. */
    public static void videoOn(boolean on) {
    }

    public static void onVideoPause(boolean pause) {
    }

    private static final java.util.List<StatisticListener> statisticListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Listeners of call statistics; the media device reports none here. */
    public static void addStatisticListener(StatisticListener listener) {
        statisticListeners.add(listener);
    }

    public static void removeStatisticListener(StatisticListener listener) {
        statisticListeners.remove(listener);
    }
    /** Sends one JSON object line (it names its "cmd" and "to"); false when the link is down. */
    public static boolean sendMessage(String json) {
        return send(json);
    }

    /** Sends a command line: the JSON object given with "cmd" set. */
    private static boolean sendCommand(String cmd, String json) {
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        o.addProperty("cmd", cmd);
        return send(o.toString());
    }

    /** A typing notice to the "to" of the JSON given, marked as started or stopped. */
    public static boolean sendTyping(String json, boolean isTyping) {
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        o.addProperty("cmd", "typing");
        o.addProperty("typing", isTyping);
        return send(o.toString());
    }

    /** Group commands, applied by the server: {to: group id, name?, members?}. */
    public static boolean sendCreateGroup(String json) {
        return sendCommand("group_create", json);
    }

    public static boolean sendChangeGroupName(String json) {
        return sendCommand("group_rename", json);
    }

    public static boolean sendLeaveFromGroup(String json) {
        return sendCommand("group_leave", json);
    }

    public static boolean sendInviteMembersToJoinGroup(String json) {
        return sendCommand("group_add", json);
    }

    /** The owner leaves; the server passes ownership to the next member. */
    public static boolean sendChangeRoleAndLeave(String groupId) {
        JsonObject o = new JsonObject();
        o.addProperty("to", groupId);
        return sendCommand("group_leave", o.toString());
    }

    /**
     * The server sends a group's state with every group event, so there is no separate info
     * request; nor does it keep roles to reset, online presence or super groups. These answer
     * false: nothing is sent.
     */
    public static boolean sendChatGroupINFO(String json) {
        return false;
    }

    public static boolean changeRoles(String groupId) {
        return false;
    }

    public static boolean sendUserStatus(String json) {
        return false;
    }

    public static boolean sendDeleteSupperGroup(String topic) {
        return false;
    }

    /** The engine's bookkeeping of a handled message; nothing is kept here. */
    public static void messageProcessEnd(String msgId) {
    }

    /** Blurs the bitmap in place: a box blur of the given radius over its pixels. */
    public static void blurBitmap(Bitmap bitmap, int radius, int threads, int width, int height, int rowBytes) {
        if (radius < 1) {
            return;
        }
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] out = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int dy = -radius; dy <= radius; dy++) {
                    int yy = Math.min(height - 1, Math.max(0, y + dy));
                    for (int dx = -radius; dx <= radius; dx++) {
                        int p = pixels[yy * width + Math.min(width - 1, Math.max(0, x + dx))];
                        a += p >>> 24;
                        r += (p >> 16) & 0xff;
                        g += (p >> 8) & 0xff;
                        b += p & 0xff;
                        n++;
                    }
                }
                out[y * width + x] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        bitmap.setPixels(out, 0, width, 0, 0, width, height);
    }
}
