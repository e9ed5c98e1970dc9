/*
 * Stand-in for the native engine's Java wrapper (the app reaches its signalling and media engine
 * through these static calls). It talks to the server replacement (stubs/server) on this machine:
 * the signalling link (SignalingConnection) logs in, answers the app's connection checks and hands
 * events to the RtmpCallback and lines from other users to the MessageCallback. getUrlByType answers
 * addresses there. Call media is a device and has no stand-in beyond these calls.
 */
package com.zalrebex.zangi.core.wrapper;

import com.zalrebex.project.core.configfile.UrlConfigType;
import com.zalrebex.zangi.core.MessageEvent;
import com.zalrebex.zangi.core.RtmpEvent;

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

    /** Replaces the signalling link by a new one logged in with these credentials. */
    static boolean open(String username, String password) {
        SignalingConnection old = connection;
        if (old != null) {
            old.close();
        }
        SignalingConnection c = new SignalingConnection();
        connection = c;
        return c.open(username, password);
    }

    /** Sends one JSON line over the live link; false when there is none. */
    static boolean send(String line) {
        SignalingConnection c = connection;
        return c != null && c.send(line);
    }

    static String callPeer(String callId) {
        return callId == null ? null : callPeers.get(callId);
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
}
