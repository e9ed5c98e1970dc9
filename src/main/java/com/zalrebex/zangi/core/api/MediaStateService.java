/*
 * Declares a listener-style contract for media state. The onCall and onVideo methods signal events
 * with no arguments, and the set methods push int state ids for camera, video, speaker, ring,
 * hold, route, quality, mic and network. isVideoActive is the only query.
 */
package com.zalrebex.zangi.core.api;

public interface MediaStateService extends BaseStorage {

    void onCallStarted();

    void onCallEnded();

    void onCallMuted();

    void onCallHeld();

    void onCallResumed();

    void onCallRinging();

    void onCallAnswered();

    void setCameraState(int stateId);

    boolean isVideoActive();

    void setVideoState(int stateId);

    void setSpeakerState(int stateId);

    void setRingState(int stateId);

    void setHoldState(int stateId);

    void setRouteState(int stateId);

    void setQualityState(int stateId);

    void onCameraSwitched();

    void setMicState(int stateId);

    void setNetworkState(int stateId);

    void onVideoStarted();

    void onVideoStopped();
    void onCallDropped();
}
