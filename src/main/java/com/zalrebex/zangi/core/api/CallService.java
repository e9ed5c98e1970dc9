/*
 * Declares call control on top of BaseStorage. It covers lifecycle commands (start, accept,
 * reject, end, hang up, hold and unhold), toggles for mic, video, speaker route and camera, and
 * state queries. It also gives access to the media engine, audio route, routing type and video
 * renderer.
 */
package com.zalrebex.zangi.core.api;

import com.zalrebex.zangi.core.services.impl.CallAudioService;
import com.zalrebex.zangi.core.media.MediaEngine;
import com.zalrebex.zangi.core.media.video.NativeGL20RendererYUV;
import com.zalrebex.zangi.core.services.impl.AppMediaRoutingType;

public interface CallService extends BaseStorage {

    void startCall();

    /**
     * State, route and quality are passed as plain int ids, so the set of valid values is fixed by
     * the implementation and not by a type.
     */
    void setCallState(int stateId);

    void acceptCall();

    void rejectCall();

    void endCall();

    void hangUp();

    void disableVideo();

    void enableVideo();

    void disableMic();

    void enableMic();

    boolean isCallConnected();

    boolean isCallActive();

    boolean isConnecting();

    void setMute(boolean isMuted);

    void setRoute(int routeId);

    MediaEngine getCallMediaEngine();

    void updateCallState();

    void holdCall();

    void unholdCall();

    CallAudioService getAudioRoute();

    AppMediaRoutingType getRoutingType();

    NativeGL20RendererYUV getVideoRenderer();

    Boolean getCallDuration();

    boolean isVideoOn();

    boolean isSpeakerOn();

    boolean isCameraFront();

    void setQuality(int qualityId);

    void switchCamera();
}
