/*
 * Keeps the per-call state that a session subclass drives. The subclass supplies the call wrapper
 * and the recent-call entry: identity, conference and group queries read the wrapper, while the
 * video flag and start time read the entry. The call state changes through onCallStateChanged,
 * which setCallState simply forwards to. That path does not notify observers, so a caller that
 * wants them told must call notifyStateListeners itself.
 */
package com.zalrebex.zangi.core.signal;

import com.zalrebex.zangi.core.media.MediaType;
import com.zalrebex.zangi.core.model.recent.RecentEntry;
import com.zalrebex.zangi.core.wrapper.CallWrapper;
import com.zalrebex.zangi.core.wrapper.WrapperBase;

import java.util.List;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The state of one call that AVSession builds on: its call state, the other party, hold flags and
 * the observers told of each state change. The id is the call wrapper's session id.
 */
public abstract class AVSession2 extends ConnectionStateHolder implements Comparable<ConnectionStateHolder> {

    public enum CallState {
        NONE,
        INCOMING,
        IN_PROGRESS,
        RINGING,
        ANSWERING,
        IN_CALL,
        TERMINATED,
        OUTGOING_GROUP_CALL,
        INCOMING_GROUP_CALL
    }

    /**
     * Starts at NONE; onCallStateChanged moves it, and subclasses can also assign it directly
     * because it is protected.
     */
    protected CallState callState = CallState.NONE;
    protected MediaType mediaType;
    protected boolean localOnHold;
    protected boolean remoteOnHold;
    /**
     * Copy-on-write, so adding or clearing observers while notifyStateListeners loops does not
     * disturb the pass in progress, which runs over a snapshot.
     */
    private final List<Observer> observers = new CopyOnWriteArrayList<>();
    /**
     * False by default, so a new session counts as inbound until setOutgoing(true) is called.
     */
    private boolean outgoing;
    /**
     * Once IN_CALL or ANSWERING sets it, it stays true: TERMINATED or any later state does not
     * clear it, so a finished call still reports whether it was ever answered.
     */
    private boolean answered;
    private long startTimestamp;
    private long connectTime;
    private String remoteId;
    private String remoteAddress;
    private String remoteName;
    private String remoteNumber;

    protected abstract WrapperBase getWrapper();

    public abstract RecentEntry getRecentCall();

    public String getSessionId() {
        WrapperBase wrapper = getWrapper();
        // Null when the wrapper is null or not a CallWrapper, since instanceof is false for null;
        // getId and getCallIdentifier return this same value.
        return wrapper instanceof CallWrapper ? ((CallWrapper) wrapper).getSessionId() : null;
    }

    public String getId() {
        return getSessionId();
    }

    public String getCallIdentifier() {
        return getSessionId();
    }

    public RecentEntry getZangiRecent() {
        return getRecentCall();
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public CallState getCallState() {
        return callState;
    }

    /** Moves the call to a new state; reaching IN_CALL or ANSWERING marks it answered. */
    public void onCallStateChanged(CallState newState) {
        callState = newState;
        if (newState == CallState.IN_CALL || newState == CallState.ANSWERING) {
            answered = true;
        }
    }

    public void setCallState(CallState newState) {
        onCallStateChanged(newState);
    }

    public void addObserver(Observer observer) {
        observers.add(observer);
    }

    public void deleteObservers() {
        observers.clear();
    }

    protected void notifyStateListeners(AVSession2 session) {
        for (Observer o : observers) {
            // The Observable argument is always null and the session comes as the second argument,
            // so observers must not use the first.
            o.update(null, session);
        }
    }

    public boolean isAnswered() {
        return answered;
    }

    public boolean isCallEstablished() {
        // True only while the state is IN_CALL, whereas isAnswered stays true after the call
        // leaves that state.
        return callState == CallState.IN_CALL;
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    public void setOutgoing(boolean outgoing) {
        this.outgoing = outgoing;
    }

    public boolean isInbound() {
        return !outgoing;
    }

    public boolean isHeld() {
        return localOnHold;
    }

    public boolean isLocalHeld() {
        return localOnHold;
    }

    public boolean isLocalHold() {
        return localOnHold;
    }

    public void setLocalHeld(boolean held) {
        localOnHold = held;
    }

    public void setRemoteHeld(boolean held) {
        remoteOnHold = held;
    }

    public void setRemoteHold(boolean held) {
        remoteOnHold = held;
    }

    public boolean isConferenceCall() {
        WrapperBase wrapper = getWrapper();
        return wrapper instanceof CallWrapper && ((CallWrapper) wrapper).isConference();
    }

    public boolean isGroupCall() {
        WrapperBase wrapper = getWrapper();
        return wrapper instanceof CallWrapper && ((CallWrapper) wrapper).isGroupCall();
    }

    public boolean isVideoCall() {
        // Reads the recent-call entry without a null check, so getRecentCall must return an entry
        // whenever this or getStartTime runs.
        return getRecentCall().isVideoCall();
    }

    /** Call media is not encrypted end to end here. */
    public boolean isSecured() {
        return false;
    }

    /** The end-of-call sound is played for every call. */
    public boolean isEndSoundMuted() {
        return false;
    }

    public long getStartTime() {
        return getRecentCall().getStartTime();
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    /** When the call connected, in elapsedRealtime ms; 0 before. */
    public long getConnectTime() {
        return connectTime;
    }

    public void setConnectTime(long connectTime) {
        this.connectTime = connectTime;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public void setRemoteAddress(String remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public String getRemoteUri() {
        return remoteAddress;
    }

    public void setRemoteName(String remoteName) {
        this.remoteName = remoteName;
    }

    public String getRemoteDisplayName() {
        // Falls back to the number when the name is null or empty: name "" with number "+123"
        // gives "+123", and both null gives null.
        return remoteName != null && !remoteName.isEmpty() ? remoteName : remoteNumber;
    }

    public String getRemoteNumber() {
        return remoteNumber;
    }

    public void setRemoteNumber(String remoteNumber) {
        this.remoteNumber = remoteNumber;
    }

    public String getPhoneNumber() {
        return remoteNumber;
    }

    public String getPeerNumber() {
        return remoteNumber;
    }
}
