/*
 * Holds what the call screens show of a call, filled field by field through setters. Of the stored
 * values only the remote number is read back: directly, and as the key of a contact-number lookup
 * in the engine's message storage.
 */
package com.zalrebex.zangi.core.signal;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.contact.ContactNumber;

/** What the call screens show of a call session. */
public class ZangiAVSessionUI {
    private String sessionId;
    private String remoteNumber;
    private boolean outgoing;
    private boolean speakerphoneOn;
    private boolean audioRoutedToHeadset;
    private String remoteDisplayName;
    private String remoteUri;
    private String callInfo;
    private boolean reconnecting;
    private long duration;

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setRemoteNumber(String remoteNumber) {
        this.remoteNumber = remoteNumber;
    }

    public void setOutgoing(boolean outgoing) {
        this.outgoing = outgoing;
    }

    public void setSpeakerphoneOn(boolean speakerphoneOn) {
        this.speakerphoneOn = speakerphoneOn;
    }

    public void setAudioRoutedToHeadset(boolean audioRoutedToHeadset) {
        this.audioRoutedToHeadset = audioRoutedToHeadset;
    }

    public void setRemoteDisplayName(String remoteDisplayName) {
        this.remoteDisplayName = remoteDisplayName;
    }

    public void setRemoteUri(String remoteUri) {
        this.remoteUri = remoteUri;
    }

    public void setCallInfo(String callInfo) {
        this.callInfo = callInfo;
    }

    public void setReconnecting(boolean reconnecting) {
        this.reconnecting = reconnecting;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /** The other party's number. */
    public String getPhoneNumber() {
        return remoteNumber;
    }

    /** The stored entry of the other party's number, or null when it is not known here. */
    public ContactNumber getContactNumber() {
        // Returns null without touching storage when no number has been set. Otherwise it asks the
        // engine's message storage, passing null as the second argument, and returns whatever that
        // lookup gives.
        return remoteNumber == null ? null : ZangiEngine.getInstance().getMessageStorage().getContactNumber(remoteNumber, null);
    }
}
