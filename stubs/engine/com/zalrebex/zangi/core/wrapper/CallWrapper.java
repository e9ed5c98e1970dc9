/*
 * Stand-in for the native engine's call object (see ZangiWrapper). Call set-up and end go as JSON
 * lines over the signalling link to the other party ({"cmd":"call_invite"|"call_ringing"|
 * "call_accept"|"call_end"|"call_hold"|"call_resume"|"call_data","to":peer,"callId":id}); the other
 * side's engine turns them into RtmpEvents. An invitation is reported to the caller as its outgoing
 * call; the callee's engine answers it with call_ringing at once. A call out (voip) is paid: it goes
 * out only while the server's balance for the user is above 0, else it is reported refused for lack
 * of credit. Audio and video media are a device: codec settings and routing are only kept here.
 */
package com.zalrebex.zangi.core.wrapper;

import com.google.gson.JsonObject;
import com.zalrebex.zangi.core.RtmpEvent;
import com.zalrebex.zangi.core.RtmpEventType;
import com.zalrebex.zangi.core.signal.AVSession2.CallState;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class CallWrapper extends WrapperBase {
    public final AtomicBoolean finished = new AtomicBoolean(false);
    private String sessionId;
    private boolean conference;
    private boolean groupCall;
    private boolean voip;
    private boolean speakerphoneOn;

    public CallWrapper() {
        this(UUID.randomUUID().toString());
    }

    public CallWrapper(String sessionId) {
        this.sessionId = sessionId;
    }

    /** Ends a call that the app no longer has a session for. */
    public static void finishCall(String sessionId) {
        new CallWrapper(sessionId).signal("call_end", null);
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionIdentifier(String sessionId) {
        String peer = ZangiWrapper.callPeer(this.sessionId);
        this.sessionId = sessionId;
        if (peer != null) {
            ZangiWrapper.setCallPeer(sessionId, peer);
        }
    }

    public boolean isConference() {
        return conference;
    }

    public void setConference(boolean conference) {
        this.conference = conference;
    }

    public boolean isGroupCall() {
        return groupCall;
    }

    public void setGroupCall(boolean groupCall) {
        this.groupCall = groupCall;
    }

    public boolean isOutgoingGroupCall() {
        return false;
    }

    public void setVoip(boolean voip) {
        this.voip = voip;
    }

    public boolean isVoip() {
        return voip;
    }

    public boolean isSpeakerphoneOn() {
        return speakerphoneOn;
    }

    public void setSpeakerphoneOn(boolean on) {
        speakerphoneOn = on;
    }

    public boolean isAudioRoutedToHeadset() {
        return false;
    }

    public boolean startAudioCall(String callId, String audioCodecs, String videoCodecs, String devToken, int callType, String remoteId) {
        return invite(callId, remoteId, false);
    }

    public boolean startVideoCall(String callId, String audioCodecs, String videoCodecs, String devToken, int callType, String remoteId, boolean outgoingVideo) {
        return invite(callId, remoteId, true);
    }

    private boolean invite(String callId, String remoteId, boolean video) {
        ZangiWrapper.setCallPeer(sessionId, remoteId);
        if (voip) {
            // A call out is paid: the balance is asked first (off the caller's thread), and
            // without credit the call is refused as the network refuses it.
            new Thread(() -> {
                if (ZangiWrapper.balance() <= 0) {
                    ZangiWrapper.setCallPeer(sessionId, null);
                    RtmpEvent e = new RtmpEvent(RtmpEventType.call_event_type_notenoughcredit);
                    e.callId = sessionId;
                    e.callNumber = remoteId;
                    ZangiWrapper.report(e);
                } else {
                    sendInvite(remoteId, video);
                }
            }, "call-out").start();
            return true;
        }
        return sendInvite(remoteId, video);
    }

    private boolean sendInvite(String remoteId, boolean video) {
        JsonObject extra = new JsonObject();
        extra.addProperty("video", video);
        extra.addProperty("voip", voip);
        if (!signal("call_invite", extra)) {
            return false;
        }
        RtmpEvent e = new RtmpEvent(RtmpEventType.call_event_type_outgoing_call);
        e.callId = sessionId;
        e.callNumber = remoteId;
        ZangiWrapper.report(e);
        return true;
    }

    /** Answers the incoming call: the caller's engine reports it accepted. */
    public boolean acceptCall(boolean video) {
        JsonObject extra = new JsonObject();
        extra.addProperty("video", video);
        return signal("call_accept", extra);
    }

    /** A fake call keeps the line ready for a call that is not placed yet: nothing to send. */
    public boolean startFakeCall(String callId, String audioCodecs, int flags, int extra) {
        return true;
    }

    public boolean sendCodecSettings(String audioCodecs, String videoCodecs, String devToken) {
        return true;
    }

    public boolean updateCodecSettings(String audioCodecs, String videoCodecs, String devToken) {
        return true;
    }

    public boolean sendCallData(String data) {
        JsonObject extra = new JsonObject();
        extra.addProperty("data", data);
        return signal("call_data", extra);
    }

    public boolean holdCall() {
        return signal("call_hold", null);
    }

    public boolean resumeCall() {
        return signal("call_resume", null);
    }

    public boolean hangUp(CallState state) {
        return end();
    }

    public boolean hangUpFakeCall(CallState state) {
        return end();
    }

    public boolean hangUpAnsweringCall(CallState state) {
        return end();
    }

    public boolean hangUpWithResult(CallState state) {
        return end();
    }

    public boolean failCall(CallState state, boolean answered) {
        return end();
    }

    public boolean rejectCall() {
        return end();
    }

    public boolean disconnectCall() {
        return end();
    }

    public boolean terminateCall() {
        return end();
    }

    /**
     * Ends the call with the other party; when this side ended it, the engine reports the call
     * closed here too (from its own thread, as events come from the engine).
     */
    private boolean end() {
        boolean sent = signal("call_end", null);
        ZangiWrapper.setCallPeer(sessionId, null);
        if (sent) {
            RtmpEvent e = new RtmpEvent(RtmpEventType.call_event_type_closed);
            e.callId = sessionId;
            e.isLocal = true;
            new Thread(() -> ZangiWrapper.report(e), "call-closed").start();
        }
        return sent;
    }

    private boolean signal(String cmd, JsonObject extra) {
        String peer = ZangiWrapper.callPeer(sessionId);
        if (peer == null) {
            return false;
        }
        JsonObject m = extra == null ? new JsonObject() : extra;
        m.addProperty("cmd", cmd);
        m.addProperty("to", peer);
        m.addProperty("callId", sessionId);
        return ZangiWrapper.send(m.toString());
    }
}
