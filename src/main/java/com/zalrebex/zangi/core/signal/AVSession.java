/*
 * Models one audio or video call and keeps a static registry of every live call, keyed by session
 * id. The static create methods build a session, prepare the call where needed and register it
 * under the sessions lock. Call control (accept, hang up, reject, fail) goes to the CallWrapper
 * under sessionLock. acceptCall creates the media before moving to IN_CALL, and onCallStateChanged
 * then starts the audio and video; on TERMINATED it records the recent-call status and tears the
 * media down. A watchdog timer fails a call that never reaches IN_CALL, and releaseSession
 * unregisters the call and posts CALL_CLOSED.
 */
package com.zalrebex.zangi.core.signal;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemClock;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.managers.ConferenceManager;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.media.AudioConsumer;
import com.zalrebex.zangi.core.media.AudioProducer;
import com.zalrebex.zangi.core.media.MediaEngine;
import com.zalrebex.zangi.core.media.MediaType;
import com.zalrebex.zangi.core.media.MyProxyVideoProducerPreview;
import com.zalrebex.zangi.core.media.VideoProducer;
import com.zalrebex.zangi.core.media.i.AudioRouteListener;
import com.zalrebex.zangi.core.media.i.CallStateListener;
import com.zalrebex.zangi.core.media.video.NativeGL20RendererYUV;
import com.zalrebex.zangi.core.model.http.AudioProcessSettings;
import com.zalrebex.zangi.core.model.recent.RecentEntry;
import com.zalrebex.zangi.core.model.recent.RecentType;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.services.impl.AppMediaRoutingType;
import com.zalrebex.zangi.core.services.impl.ContactSyncManager;
import com.zalrebex.zangi.core.utils.AnalyticsTracker;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.AudioSettingsProvider;
import com.zalrebex.zangi.core.utils.CollectionUtils;
import com.zalrebex.zangi.core.utils.EventBus;
import com.zalrebex.zangi.core.utils.KeyValuePair;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NamedTimer;
import com.zalrebex.zangi.core.utils.NetUtils;
import com.zalrebex.zangi.core.utils.OrderedMap;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.SessionPredicate;
import com.zalrebex.zangi.core.utils.VirtualNetworkCallName;
import com.zalrebex.zangi.core.wrapper.AudioConsumerWrapper;
import com.zalrebex.zangi.core.wrapper.AudioProducerWrapper;
import com.zalrebex.zangi.core.wrapper.CallWrapper;
import com.zalrebex.zangi.core.wrapper.MediaEngineWrapper;
import com.zalrebex.zangi.core.wrapper.RtmpMediaType;
import com.zalrebex.zangi.core.wrapper.VideoProducerWrapper;
import com.zalrebex.zangi.core.wrapper.WrapperBase;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.TimerTask;

/**
 * Fields used here but not declared, such as callState, connectionState, mediaType, localOnHold
 * and remoteOnHold, come from AVSession2. The session registers itself with the audio router as a
 * call-state and audio-route listener while it is IN_CALL, and removes itself on TERMINATED.
 */
public class AVSession extends AVSession2 implements CallStateListener, AudioRouteListener, Serializable {
    /**
     * Never null after construction: a null argument is replaced by a fresh CallWrapper. Almost
     * every call-control method delegates here.
     */
    private CallWrapper callWrapper;

    private static final String TAG = AVSession.class.getCanonicalName();

    /**
     * Armed in the constructor to run suicideTask. It is set to null when the task fires, when
     * startExtendedSuicideTimer replaces it, or in releaseResources.
     */
    private NamedTimer suicideTimer;
    /**
     * Static, so hang-up, fail and accept on every session are serialised against each other, not
     * only within one call.
     */
    public static final Object sessionLock = new Object();
    /** The lock that the signalling service holds while it starts, stops or handles an event. */
    public static final Object signallingMonitor = new Object();
    /**
     * Stays null until startExtendedSuicideTimer runs. suicideTask fails the call only while this
     * is non-null.
     */
    private NamedTimer extendedSuicideTimer = null;
    private boolean remoteHoldFlag = false;
    private boolean fakeCallActive = false;
    private boolean answeringCall = false;
    private boolean reconnecting = false;
    private boolean heldFlag = false;
    /**
     * Recent-calls entry for this call. It is filled in the constructor, kept in step by
     * setRemoteName and setRemoteNumber, and given its status on TERMINATED.
     */
    private final RecentEntry recentCall;
    /**
     * A second registry key for the same session. releaseSession treats the session as registered
     * if either key is present, and both release paths remove it too.
     */
    public String alternateSessionId = null;
    private boolean videoOn;
    private boolean autoAnswer = false;
    private boolean outgoingVideo = false;
    private boolean isGroupCall;
    private boolean groupCallStarted = false;
    private boolean outgoingGroup = false;
    private boolean cameraFlag = false;
    private boolean silentFlag = false;

    /**
     * Read by getCurrentSession; it is never assigned in this class.
     */
    public static String currentSessionId;

    public static String pendingSessionId;

    /**
     * Static and shared by every session, so the last group call constructed sets the room name
     * for all of them.
     */
    public static String conferenceRoomName;

    public boolean keepAlive = false;

    public boolean callFlag = false;

    private AudioConsumer audioConsumer;

    private VideoProducer videoProducer;

    private AudioProducer audioProducer;

    private MediaEngine mediaEngine;

    /**
     * Makes initializeConsumersAndProducers2 idempotent: once true, later calls return true
     * without creating a second media set.
     */
    private boolean consumersInitialized;

    /**
     * Raw JSON as received, copied as is by toSessionUI.
     */
    private String callInfo;

    /**
     * Active means only "not TERMINATED", so sessions that are still ringing or in progress count.
     * The scan holds the registry lock.
     */
    public static boolean hasActiveSessions() {
        synchronized (sessions) {
            for (AVSession s : sessions.values()) {
                if (s.isActive()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** hasActiveSessions under the name that the project-tree callers use. */
    public static boolean hasActiveSession() {
        return hasActiveSessions();
    }

    /**
     * For the shown factories, sessionId is the remote user or address, not the wrapper's id. The
     * timestamp adds to the 50000 ms watchdog delay.
     */
    protected AVSession(CallWrapper callWrapper, MediaType mediaType, CallState state, long timestamp, int callType, String sessionId) {
        this.callWrapper = callWrapper == null ? new CallWrapper() : callWrapper;
        // Checks the argument, not the field, so a substituted wrapper leaves isGroupCall and
        // outgoingGroup false.
        if (callWrapper != null) {
            this.isGroupCall = callWrapper.isGroupCall();
            this.outgoingGroup = callWrapper.isOutgoingGroupCall();
        }
        recentCall = new RecentEntry();
        recentCall.setMediaType(mediaType);
        // Taken from this.callWrapper, so it is the fresh wrapper's id when null was passed in.
        recentCall.setCallId(this.callWrapper.getSessionId());
        // Only callType 1 marks a video entry. The outgoing factories pass 0, so only incoming
        // calls can be marked this way.
        recentCall.setVideoCall(callType == 1);
        // Network id and call name are copied only when the virtual-network live data currently
        // holds a value.
        if (VirtualNetworkCallName.INSTANCE.getNetworkLiveData().getValue() != null) {
            recentCall.setNetworkId(VirtualNetworkCallName.INSTANCE.getNetworkLiveData().getValue().getNetworkId());
            recentCall.setCallName(VirtualNetworkCallName.INSTANCE.getNetworkLiveData().getValue().getCallName());
        }
        // The wall-clock time goes into the recent entry, while elapsedRealtime gives a monotonic
        // base for session timing that clock changes cannot shift.
        recentCall.setStartTime(System.currentTimeMillis());
        this.setStartTimestamp(SystemClock.elapsedRealtime());

        this.mediaType = mediaType;
        // Group calls take a group-specific initial state through super directly, so none of the
        // override's IN_CALL or TERMINATED handling and no listener notification from this class
        // runs during construction.
        if (isGroupCall) {
            groupCallStarted = true;
            if (outgoingGroup) {
                super.onCallStateChanged(CallState.OUTGOING_GROUP_CALL);
            } else {
                super.onCallStateChanged(CallState.INCOMING_GROUP_CALL);
            }
            try {
                // the conference room name follows the first '/' of the session id
                String tempS = sessionId.substring(sessionId.indexOf("/") + 1);
                // For "host/room1" this yields "room1". With no '/', indexOf gives -1 and the +1
                // keeps the whole string. A null sessionId throws here and ends up in the catch
                // below, which only logs.
                conferenceRoomName = tempS;
                recentCall.setConferenceRoom(conferenceRoomName);
                ConferenceManager.INSTANCE.setRoomName(conferenceRoomName);
                ZangiGroup group = ZangiEngine.getInstance().getGroupManager().getGroup(tempS);
                if (group != null) {
                    recentCall.setGroup(group);
                }
            } catch (Exception e) {
                Logger.error(TAG, "CRAAAAAAAAAAASHSHSHShHsHSHSh");
            }
        } else {
            super.onCallStateChanged(state);
        }

        suicideTimer = new NamedTimer("AV session suicide timer");

        // An incoming call passes 0, so the task fires after 50000 ms. An outgoing call with
        // timestamp 10000 would fire after 60000 ms.
        suicideTimer.schedule(suicideTask, timestamp + 50000);
    }

    /**
     * Returns false without sending once the connection is TERMINATED, and otherwise returns the
     * wrapper's result. The pair's key is the audio codec list and its value the video list.
     */
    public boolean sendCodecSettings() {
        if (getConnectionState() == ConnectionStateHolder.ConnectionState.TERMINATED) {
            return false;
        }
        KeyValuePair<String, String> pair = buildCodecConfig();
        String devToken = null;
        // The device token is sent only on API levels above 22 (LOLLIPOP_MR1); on older devices
        // null is passed.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            devToken = ZangiEngine.getInstance().getSettingsManager().getDeviceToken();
        }

        return callWrapper.sendCodecSettings(pair.getKey(),
                pair.getValue(),
                devToken);
    }

    /**
     * Only for group calls, and only if the list does not already contain "opus16_16" anywhere.
     * For example, "gsm;speex" becomes "gsm;speex;opus16_16".
     */
    private String appendOpusCodec(String codecs) {
        if (isGroupCall && !codecs.contains("opus16_16")) {
            codecs += ";opus16_16";
        }
        return codecs;
    }

    /**
     * Builds a snapshot for the UI. If a getter throws NullPointerException part way through, the
     * partly filled object is still returned, because it was created before the first setter.
     */
    public ZangiAVSessionUI toSessionUI() {
        ZangiAVSessionUI zuiSession = null;

        try {
            zuiSession = new ZangiAVSessionUI();

            zuiSession.setSessionId(getSessionId());
            zuiSession.setRemoteNumber(getRemoteNumber());
            zuiSession.setOutgoing(isOutgoing());
            zuiSession.setSpeakerphoneOn(isSpeakerphoneOn());
            zuiSession.setAudioRoutedToHeadset(isAudioRoutedToHeadset());
            zuiSession.setRemoteDisplayName(getRemoteDisplayName());
            zuiSession.setRemoteUri(getRemoteUri());
            zuiSession.setCallInfo(callInfo);
            zuiSession.
                    setReconnecting(reconnecting);
            // Shown duration is the entry's elapsed time minus its stored duration value.
            zuiSession.setDuration(getRecentCall().getElapsedTime() - getRecentCall().getDuration());
        } catch (NullPointerException e) {
            Logger.error(TAG, e.getMessage());
        }

        return zuiSession;
    }

    /**
     * Returns null without creating or registering anything when the RTMP media type is none of
     * the three handled values.
     */
    public static AVSession createIncomingSession(CallWrapper callWrapper, RtmpMediaType mediaTypeRtmp, String remoteUser, String remoteNUmberUI, int callType, boolean autoAnswer) {
        synchronized (sessions) {
            MediaType mediaType = null;
            switch (mediaTypeRtmp) {
                case rtmp_media_audio:
                    mediaType = MediaType.Audio;
                    break;
                case rtmp_media_audiovideo:
                    mediaType = MediaType.AudioVideo;
                    break;
                case rtmp_media_video:
                    mediaType = MediaType.Video;
                    break;
                default:
                    return null;
            }

            // A timestamp of 0 gives the plain 50000 ms watchdog. remoteUser also serves as the
            // constructor's sessionId, which group calls parse for the room name.
            AVSession session = new AVSession(callWrapper, mediaType, CallState.INCOMING, 0, callType, remoteUser);
            session.autoAnswer = autoAnswer;
            Logger.debug(TAG, "!!!!!Take incoming session= " + session);
            String remoteAddress = remoteUser;

            if (remoteAddress != null) {

                // A '+' is prefixed only when the number is not short, auto-save is off and it
                // lacks a country prefix. For example, "12345678" would become "+12345678".
                if (!PhoneUtils.isShortNumber(remoteAddress) && !AppConstants.mediaAutoSave && !ContactSyncManager.INSTANCE.hasCountryPrefix(remoteAddress)) {
                    remoteAddress = "+" + remoteAddress;
                }

                session.setRemoteId(remoteAddress);
                session.setRemoteAddress(remoteAddress);
                session.setRemoteName(remoteNUmberUI);
                // The number keeps the raw remoteUser, while the id and address may carry the
                // added '+'.
                session.setRemoteNumber(remoteUser);
            }


            // Registered under the wrapper-derived session id, so later lookups must use that id
            // rather than the remote user.
            sessions.put(session.getSessionId(), session);

            return session;
        }
    }

    /**
     * Returns null and registers nothing when the native prepare step returns a negative value.
     * State NONE is what lets startCall2 later place the call.
     */
    public static AVSession createOutgoingSession(MediaType mediaType, String _remoteAddress, long timestamp, String remoteDisplayName, boolean outgoingVideo) {
        Logger.debug(TAG, "!!!!!Create out session" + mediaType);
        synchronized (sessions) {
            CallWrapper callWrapper = new CallWrapper();

            if (ZangiWrapper.prepareCall_(callWrapper.getSessionId(), _remoteAddress) < 0) {
                Logger.debug(TAG, "!!!!!Create out session" + mediaType);
                Logger.debug(TAG, "createOutgoingSession prepare call failed " + _remoteAddress);
                return null;
            }

            AVSession session = new AVSession(callWrapper, mediaType, CallState.NONE, timestamp, 0, _remoteAddress);
            Logger.debug(TAG, "!!!!!Out session created " + session.getSessionId());
            // Registering first and then setting the flags is safe for lookups, because
            // getSessionById and the other accessors take the same lock this method still holds.
            sessions.put(session.getSessionId(), session);

            session.setOutgoing(true);
            session.setRemoteName(remoteDisplayName);
            session.outgoingVideo = outgoingVideo;
            session.setRemoteNumber(_remoteAddress);
            return session;
        }
    }

    /**
     * The wrapper is marked VoIP before the call is prepared, so isCallOut reports true for this
     * session. The call is always audio-only, and no display name is set.
     */
    public static AVSession createOutgoingVoipSession(String _remoteAddress, long timestamp) {

        synchronized (sessions) {
            CallWrapper callWrapper = new CallWrapper();
            callWrapper.setVoip(true);

            if (ZangiWrapper.prepareCall_(callWrapper.getSessionId(), _remoteAddress) < 0) {
                Logger.debug(TAG, "createOutgoingVoipSession prepare call failed " + _remoteAddress);
                return null;
            }

            AVSession session = new AVSession(callWrapper, MediaType.Audio, CallState.NONE, timestamp, 0, _remoteAddress);

            sessions.put(session.getSessionId(), session);

            session.setOutgoing(true);
            session.setRemoteNumber(_remoteAddress);
            return session;
        }
    }

    /**
     * Returns null for an unknown id, including null when the map has no null key. Both log lines
     * run on every lookup.
     */
    public static AVSession getSessionById(String id) {
        AVSession session = null;
        synchronized (sessions) {
            Logger.debug(TAG, "!!!!!AVsessions count= " + sessions.size() + " id = " + id);
            Logger.debug(TAG, "!!!!!AVsessions is " + sessions);

            if (sessions.containsKey(id)) {
                session = sessions.get(id);
                return session;
            } else {
                return null;
            }

        }
    }

    /**
     * Re-keys a registered session and pushes the new id into its wrapper. It does nothing when
     * oldMediaId is not registered.
     */
    public static void replaceSession(String oldMediaId, String callSessionId) {
        synchronized (sessions) {
            Logger.debug(TAG, "!!!!!AVsessions replaceSession oldId = " + oldMediaId + " newId = " + callSessionId);

            if (sessions.containsKey(oldMediaId)) {
                AVSession session = sessions.get(oldMediaId);
                sessions.remove(oldMediaId);
                sessions.put(callSessionId, session);
                session.setSessionIdentifier(callSessionId);
            }
        }
    }

    /**
     * Only Audio and AudioVideo sessions get media objects; a Video-only session returns false and
     * has none. The four objects are created together, so a non-null audioConsumer implies the
     * other three exist.
     */
    private boolean initializeConsumersAndProducers2() {
        Logger.info(TAG, "initializeConsumersAndProducers()");

        boolean result = false;

        if (consumersInitialized) {
            result = true;
            return result;
        }

        if (this.mediaType == MediaType.Audio
                || this.mediaType == MediaType.AudioVideo) {

            this.audioConsumer = new AudioConsumer(new AudioConsumerWrapper());
            this.audioConsumer.init(super.getSessionId());

            this.audioProducer = new AudioProducer(new AudioProducerWrapper());
            this.audioProducer.init(super.getSessionId());

            this.mediaEngine = new MediaEngine(new MediaEngineWrapper());
            this.mediaEngine.init();

            // The video producer is created but not started here; attachPreview starts it and
            // onCallStateChanged starts capture.
            this.videoProducer = new VideoProducer(new VideoProducerWrapper());

            consumersInitialized = true;
            result = true;
        }

        return result;
    }

    /**
     * Returns the first match in registry iteration order, or whatever findFirst gives when
     * nothing matches, with the registry lock held during the search.
     */
    public static AVSession findSession(SessionPredicate<AVSession> _sessionPredicate) {
        synchronized (sessions) {
            return CollectionUtils.findFirst(sessions.values(), _sessionPredicate);
        }
    }

    /**
     * Watchdog for calls stuck before IN_CALL. It fails the call only if the session is still
     * registered and the extended timer has been started; otherwise it only stops its own timer.
     */
    private final TimerTask suicideTask = new TimerTask() {

        @Override
        public void run() {

            if (callState != CallState.IN_CALL && callState != CallState.TERMINATED) {
                Logger.debug(TAG, "PING-PONG mTimerTaskSuicide mState = " + callState);
                Logger.debug(TAG, "PING-PONG mTimerTaskSuicide mConnectionState = " + connectionState);
                String sessionId = getSessionId();
                Logger.debug(TAG, "PING-PONG mTimerTaskSuicide sessionId = " + sessionId);
                AVSession session = AVSession.getSessionById(sessionId);
                Logger.debug(TAG, "PING-PONG mTimerTaskSuicide session = " + session);
                if (AVSession.getSessionById(sessionId) != null && extendedSuicideTimer != null) {
                    Logger.debug(TAG, "PING-PONG mTimerTaskSuicide failCall()");
                    failCall2();
                }
            }

            // Cancels the timer thread after its single run and clears the field, so
            // releaseResources then skips it.
            suicideTimer.cancel();
            suicideTimer = null;
        }
    };

    /**
     * Runs 45000 ms after startExtendedSuicideTimer. It fails the call if the session is still
     * registered and has not reached IN_CALL or TERMINATED.
     */
    private final TimerTask extendedSuicideTask = new TimerTask() {

        @Override
        public void run() {

            if (callState != CallState.IN_CALL && callState != CallState.TERMINATED) {
                Logger.debug(TAG, "PING-PONG mTimerTaskSuicideExtended mState = " + callState);
                Logger.debug(TAG, "PING-PONG mTimerTaskSuicideExtended mConnectionState = " + connectionState);
                String sessionId = getSessionId();
                Logger.debug(TAG, "PING-PONG mTimerTaskSuicideExtended sessionId = " + sessionId);
                AVSession session = AVSession.getSessionById(sessionId);
                Logger.debug(TAG, "PING-PONG mTimerTaskSuicideExtended session = " + session);
                if (AVSession.getSessionById(sessionId) != null) {
                    Logger.debug(TAG, "PING-PONG mTimerTaskSuicideExtended failCall()");
                    failCall2();
                }
            }

            extendedSuicideTimer.cancel();
            extendedSuicideTimer = null;
        }
    };

    /**
     * Shared registry of every session. Every static accessor synchronises on it, and its
     * iteration order decides which session getFirstActiveSession and findSession return.
     */
    private static final OrderedMap<String, AVSession> sessions = new OrderedMap<String, AVSession>(true);


    /**
     * Unregisters every non-terminated session under both its keys and posts CALL_CLOSED for each.
     * It does not call releaseResources, and it always returns true.
     */
    public static boolean releaseActiveSessions() {
        synchronized (sessions) {
            for (AVSession s : sessions.values()) {
                if (s.isActive()) {
                    sessions.remove(s.getSessionId());
                    if (s.alternateSessionId != null)
                        sessions.remove(s.alternateSessionId);
                    EventBus.dispatcher.post(EventBus.EventType.CALL_CLOSED, s.getSessionId());
                }
            }
        }
        return true;
    }


    public static int getSessionCount() {
        synchronized (sessions) {
            return sessions.size();
        }
    }

    /**
     * Hangs up and then releases. With a null argument, the first active session is the target; if
     * there is none, nothing happens.
     */
    public static void closeAndReleaseSession(AVSession session) {
        Logger.debug(TAG, "CLOSE AND RELEASE SESSION " + session);
        if (session != null) {
            session.hangUp();
            releaseSession(session);
        } else {
            AVSession session2 = getFirstActiveSession();
            if (session2 != null) {
                session2.hangUp();
                releaseSession(session2);
            }
        }
    }

    /**
     * Does nothing for null or for a session registered under neither of its keys. Timers and
     * media are released before the entries are removed, and CALL_CLOSED carries the primary id.
     */
    public static void releaseSession(AVSession session) {
        synchronized (sessions) {
            if (session == null || !(sessions.containsKey(session.getSessionId()) || (session.alternateSessionId != null && sessions.containsKey(session.alternateSessionId))))
                return;

            String sessionId = session.getSessionId();

            session.releaseResources();

            sessions.remove(sessionId);

            if (session.alternateSessionId != null)
                sessions.remove(session.alternateSessionId);

            EventBus.dispatcher.post(EventBus.EventType.CALL_CLOSED, sessionId);
        }
    }

    /**
     * Null when no current id is set or the id is no longer registered.
     */
    public static AVSession getCurrentSession() {
        if (currentSessionId != null) {
            AVSession session = getSessionById(currentSessionId);
            return session;
        } else {
            return null;
        }
    }

    /**
     * Active means not TERMINATED; returns the first one in registry order.
     */
    public static AVSession getFirstActiveSession() {
        synchronized (sessions) {
            for (AVSession s : sessions.values()) {
                if (s.isActive()) {
                    return s;
                }
            }
        }
        return null;
    }

    /**
     * Key is the audio codec list and value the video list, both ';'-separated. The audio list may
     * gain a group codec and then loses one leading and one trailing ';' at most, so ";gsm;"
     * becomes "gsm".
     */
    private KeyValuePair<String, String> buildCodecConfig() {
        KeyValuePair<String, String> pair = new KeyValuePair<String, String>();
        int PlatformProfileIdx = SystemServiceManager.INSTANCE.getComputingPower();

        String videoCodec = buildVideoCodecs(PlatformProfileIdx);

        String audioCodec;

        audioCodec = buildAudioCodecs(PlatformProfileIdx);

        audioCodec = appendOpusCodec(audioCodec);

        if (audioCodec.startsWith(";")) {
            audioCodec = audioCodec.substring(1);
        }

        if (audioCodec.endsWith(";")) {
            audioCodec = audioCodec.substring(0, audioCodec.length() - 1);
        }

        pair.setKey(audioCodec);
        pair.setValue(videoCodec);

        return pair;
    }

    /**
     * The computing-power figure picks one of three lists: below 3000000, below 5000000, or above.
     * On 2G only the top tier is replaced, so 4000000 on 2G keeps the middle list.
     */
    private String buildVideoCodecs(int PlatformProfileIdx) {
        String retVal = "";
        if (PlatformProfileIdx < 3000000) {
            retVal = "vp8.4;vp8.1;vp8_conf";
        } else if (PlatformProfileIdx < 5000000) {
            retVal = "vp8.4;vp8.5_2g;vp8.4;vp8.1;vp8_conf";
        } else {
            retVal = "vp8.7;vp8.5;vp8.4;vp8.5_2g;vp8.1;vp8_conf";
        }

        NetUtils.NetworkType networkType = NetUtils.getNetworkType();
        switch (networkType) {
            case TBIReachableVia2G:
                if (PlatformProfileIdx >= 5000000) {
                    retVal = "vp8.5_2g;vp8;vp8.1;vp8_conf";
                }
                break;
        }

        return retVal;
    }

    /**
     * audioBlockCountry picks the ordering, and a figure below 3000000 picks the shorter list.
     * Only when audioBlockCountry is 0 do 2G and headset routing override it, and the headset
     * check wins because it runs last.
     */
    private String buildAudioCodecs(int PlatformProfileIdx) {
        int audioBlockCountry = ZangiWrapper.getAudioBlockCountry();
        String retVal = audioBlockCountry == 0 ? "opus16_16;opus16_8;opus8_16;opus8_8;gsm;gsm_2g;opus_abc;gsm_abc;speex;vp8_conf" : "opus_abc;gsm_abc;opus16_16;opus16_8;opus8_8;opus8_16;gsm;gsm_2g;speex;vp8_conf";
        if (PlatformProfileIdx < 3000000) {
            retVal = audioBlockCountry == 0 ? "opus16_8;opus8_8;opus_abc;gsm;gsm_2g;gsm_abc;speex;vp8_conf" : "opus_abc;gsm_abc;gsm;gsm_2g;speex;vp8_conf";
        }
        if (audioBlockCountry == 0) {
            NetUtils.NetworkType networkType = NetUtils.getNetworkType();
            switch (networkType) {
                case TBIReachableVia2G:
                    // For example, with power 2000000 on 2G and no headset, the result is
                    // "opus16_8;opus8_8;opus_abc;gsm_2g;gsm_abc;speex;vp8_conf".
                    retVal = PlatformProfileIdx < 3000000 ? "opus16_8;opus8_8;opus_abc;gsm_2g;gsm_abc;speex;vp8_conf" : "opus16_8;opus8_16;opus8_8;gsm_2g;opus_abc;gsm_abc;speex;vp8_conf";
                    break;
            }
            if (this.isAudioRoutedToHeadset()) {
                retVal = "opus8_16;opus8_8;gsm;gsm_2g;gsm_abc;speex";
            }
        }
        return retVal;
    }

    /**
     * Reads the recent entry's stored duration, which acceptCall and onCallStateChanged set.
     */
    public long getCallDuration() {
        return recentCall.getDuration();
    }

    @Override
    public RecentEntry getRecentCall() {
        return recentCall;
    }

    /**
     * Picks the signalling step by state: disconnect if TERMINATED, reject if ringing and
     * unanswered, otherwise hang up. The finished flag ensures the wrapper is told at most once;
     * repeat calls return false but still log the analytics event.
     */
    public boolean hangUp() {
        boolean disconnect = false;
        synchronized (AVSession.sessionLock) {
            AnalyticsTracker.INSTANCE.trackEvent(this.getSessionId(), AnalyticsTracker.AnalyticsEvent.CALL_FINISHED);
            Logger.debug(TAG, "PING-PONG !!!!!Hang Up " + callWrapper);
            if (callState.equals(CallState.TERMINATED)) {
                if (!callWrapper.finished.get()) {
                    disconnect = callWrapper.disconnectCall();
                    callWrapper.finished.set(true);
                }
                Logger.debug(TAG, "PING-PONG Hangup closeCall Session Id = " + callWrapper.getSessionId());
            } else if (callState.equals(CallState.INCOMING) && !isAnswered()) {
                Logger.debug(TAG, "PING-PONG !!!!!Hang Up REJECT" + callWrapper);
                if (!callWrapper.finished.get()) {
                    disconnect = callWrapper.rejectCall();
                    callWrapper.finished.set(true);
                }
            } else {
                Logger.debug(TAG, "PING-PONG !!!!!Hang Up hangup" + callWrapper);
                if (!callWrapper.finished.get()) {
                    disconnect = callWrapper.hangUp(callState);
                    callWrapper.finished.set(true);
                }
            }
        }
        return disconnect;
    }

    /**
     * Unlike hangUp, this does not check or set the finished flag; the current state is passed to
     * the wrapper.
     */
    public boolean hangUpFakeCall() {
        synchronized (AVSession.sessionLock) {
            AnalyticsTracker.INSTANCE.trackEvent(this.getSessionId(), AnalyticsTracker.AnalyticsEvent.CALL_FINISHED);
            Logger.debug(TAG, "PING-PONG !!!!!hangUpFakeCall " + callWrapper);
            return callWrapper.hangUpFakeCall(callState);
        }
    }

    /**
     * Same pattern as hangUpFakeCall, for a call in the answering phase.
     */
    public boolean hangUpAnsweringCall() {
        synchronized (AVSession.sessionLock) {
            AnalyticsTracker.INSTANCE.trackEvent(this.getSessionId(), AnalyticsTracker.AnalyticsEvent.CALL_FINISHED);
            Logger.debug(TAG, "PING-PONG !!!!!hangUpAnsweringCall " + callWrapper);
            return callWrapper.hangUpAnsweringCall(callState);
        }
    }

    /**
     * Returns the wrapper's result for the current state, without the finished-flag guard.
     */
    public boolean hangUpWithResult() {
        synchronized (AVSession.sessionLock) {
            AnalyticsTracker.INSTANCE.trackEvent(this.getSessionId(), AnalyticsTracker.AnalyticsEvent.CALL_FINISHED);
            Logger.debug(TAG, "PING-PONG !!!!!hangupCallResult " + callWrapper);
            return callWrapper.hangUpWithResult(callState);
        }
    }

    /**
     * Terminates through the wrapper whatever the state or finished flag.
     */
    public boolean terminateCall() {
        synchronized (AVSession.sessionLock) {
            AnalyticsTracker.INSTANCE.trackEvent(this.getSessionId(), AnalyticsTracker.AnalyticsEvent.CALL_FINISHED);
            return callWrapper.terminateCall();
        }
    }

    /**
     * Disconnects through the wrapper whatever the state or finished flag.
     */
    public boolean disconnectCall() {
        synchronized (AVSession.sessionLock) {
            AnalyticsTracker.INSTANCE.trackEvent(this.getSessionId(), AnalyticsTracker.AnalyticsEvent.CALL_FINISHED);
            return callWrapper.disconnectCall();
        }
    }

    /**
     * Clears groupCallStarted and rejects through the wrapper only once, guarded by the finished
     * flag.
     */
    public boolean rejectCall() {
        boolean disconnect = false;
        groupCallStarted = false;

        AnalyticsTracker.INSTANCE.trackEvent(this.getSessionId(), AnalyticsTracker.AnalyticsEvent.CALL_FINISHED);

        if (!callWrapper.finished.get()) {
            disconnect = callWrapper.rejectCall();
            callWrapper.finished.set(true);
        }

        return disconnect;
    }

    /**
     * Called by both watchdog tasks. It does not consult or set the finished flag: a TERMINATED
     * call is disconnected, and any other is failed with its state and answered flag.
     */
    public boolean failCall2() {
        boolean disconnect = false;
        synchronized (AVSession.sessionLock) {

            AnalyticsTracker.INSTANCE.trackEvent(this.getSessionId(), AnalyticsTracker.AnalyticsEvent.CALL_FINISHED);
            Logger.debug(TAG, "!!!!!FAIL " + callWrapper);

            if (callState.equals(CallState.TERMINATED)) {
                disconnect = callWrapper.disconnectCall();
            } else {
                disconnect = callWrapper.failCall(callState, this.isAnswered());
            }
        }
        return disconnect;
    }

    /**
     * Returns heldFlag, set only by setHeld. This is separate from localOnHold, which holdCall2
     * and resumeCall2 change.
     */
    public boolean isLocalHoldFlag() {
        return heldFlag;
    }

    /**
     * Separate from remoteOnHold, which remoteHold2 and remoteUnHold2 set; this flag only feeds
     * isRemoteHeld.
     */
    public void setRemoteHoldFlag(boolean remoteHold) {
        this.remoteHoldFlag = remoteHold;
    }

    public void setHeld(boolean heldFlag) {
        this.heldFlag = heldFlag;
    }

    public boolean isReconnecting() {
        return reconnecting;
    }

    public void setReconnecting(boolean reconnecting) {
        this.reconnecting = reconnecting;
    }

    /** Stops the call's watchdog timers and its media. */
    private void releaseResources() {
        if (suicideTimer != null) {
            suicideTimer.cancel();
            suicideTimer = null;
        }
        if (extendedSuicideTimer != null) {
            extendedSuicideTimer.cancel();
            extendedSuicideTimer = null;
        }
        // A non-null consumer means the full set exists, so the other three are released without
        // their own null checks.
        if (audioConsumer != null) {
            audioConsumer.release();
            audioConsumer = null;
            audioProducer.release();
            audioProducer = null;
            mediaEngine.stop();
            mediaEngine = null;
            videoProducer.stop();
            videoProducer = null;
        }
    }

    public boolean isConsumersInitialized() {
        return consumersInitialized;
    }

    /**
     * Every state other than TERMINATED counts, including NONE and ringing states.
     */
    public boolean isActive() {
        return callState != CallState.TERMINATED;
    }

    public boolean isGroupCallFlag() {
        return this.isGroupCall;
    }

    /**
     * Acts only on an active, not-yet-held call. Media pause uses the OR of both hold flags, so a
     * remote hold alone keeps media paused. Group calls are held through ConferenceManager and
     * return true; one-to-one calls return the wrapper's result.
     */
    public boolean holdCall2() {
        if (isActive() && !isHeld()) {
            setLocalHeld(true);

            if (audioProducer != null) {
                audioProducer.setPaused(localOnHold || remoteOnHold);
            }

            if (videoProducer != null) {
                Logger.debug(TAG, "PING-PONG holdCall() mVideoProducer.setOnPause");
                videoProducer.setOnPause(localOnHold || remoteOnHold);
            }

            if (audioConsumer != null) {
                audioConsumer.pause();
            }

            if (isGroupCall) {
                ConferenceManager.INSTANCE.holdUnholdConference(getSessionId(), true, getRemoteNumber());
                return true;
            }

            return callWrapper.holdCall();
        }
        return false;
    }

    /**
     * Applies the remote hold to local media with no state check; no signalling is sent.
     */
    public void remoteHold2() {
        setRemoteHeld(true);

        if (audioProducer != null) {
            audioProducer.setPaused(localOnHold || remoteOnHold);
        }

        if (videoProducer != null) {
            Logger.debug(TAG, "PING-PONG remoteHold() mVideoProducer.setOnPause");
            videoProducer.setOnPause(localOnHold || remoteOnHold);
        }

        if (audioConsumer != null) {
            audioConsumer.pause();
        }
    }

    /**
     * Media resumes only when neither side holds, so with a local hold still set the producer
     * stays paused and the consumer is not resumed.
     */
    public void remoteUnHold2() {
        setRemoteHeld(false);

        if (audioProducer != null) {
            audioProducer.setPaused(localOnHold || remoteOnHold);
        }

        if (videoProducer != null) {
            Logger.debug(TAG, "PING-PONG remoteUnHold() mVideoProducer.setOnPause");
            videoProducer.setOnPause(localOnHold || remoteOnHold);
        }

        if (audioConsumer != null) {
            if (!localOnHold && !remoteOnHold) {
                audioConsumer.resume();
            }
        }
    }

    /**
     * Mirror of holdCall2: only an active, held call resumes. Group calls report true after
     * ConferenceManager is told.
     */
    public boolean resumeCall2() {
        if (isActive() && isHeld()) {
            setLocalHeld(false);

            if (audioProducer != null) {
                audioProducer.setPaused(localOnHold || remoteOnHold);
            }

            if (videoProducer != null) {
                Logger.debug(TAG, "PING-PONG resumeCall() mVideoProducer.setOnPause");
                videoProducer.setOnPause(localOnHold || remoteOnHold);
            }

            if (audioConsumer != null) {
                if (!localOnHold && !remoteOnHold) {
                    audioConsumer.resume();
                }
            }

            if (isGroupCall) {
                ConferenceManager.INSTANCE.holdUnholdConference(getSessionId(), false, getRemoteNumber());
                return true;
            }

            return callWrapper.resumeCall();
        }
        return false;
    }

    private void onTerminated() {
    }

    /**
     * Read from the wrapper, not from a field of this session.
     */
    public boolean isSpeakerphoneOn() {
        return callWrapper.isSpeakerphoneOn();
    }

    /**
     * No-op until media exists; enabling unmutes the consumer.
     */
    public void setAudioConsumerEnabled(boolean enabled) {
        if (audioConsumer != null) {
            audioConsumer.setMuted(!enabled);
        }
    }

    public void setAudioProducerEnabled(boolean enabled) {
        if (audioProducer != null) {
            audioProducer.setEnabled(enabled);
        }
    }

    /**
     * Replaces the 50000 ms watchdog with a 45000 ms one that fails the call with no further
     * condition. Both the old timer and its task are cancelled, so suicideTask can no longer run.
     */
    public void startExtendedSuicideTimer() {
        extendedSuicideTimer = new NamedTimer("AV session suicide timer");
        extendedSuicideTimer.schedule(extendedSuicideTask, 45000);
        if (suicideTimer != null) {
            suicideTimer.cancel();
            suicideTimer.purge();
            suicideTimer = null;
            if (suicideTask != null) {
                suicideTask.cancel();
            }
        }
    }

    /**
     * Gives the base class the same wrapper this class delegates to.
     */
    @Override
    protected WrapperBase getWrapper() {
        return callWrapper;
    }

    /**
     * False before initializeMedia and after teardown, because the producer is then null.
     */
    public boolean isVideoRunning() {
        return videoProducer != null && videoProducer.isRunning();
    }

    public boolean isFakeCallActive() {
        return fakeCallActive;
    }

    public boolean isAnsweringCall() {
        return answeringCall;
    }

    public boolean isCameraOn() {
        return cameraFlag;
    }

    public boolean isOutgoingGroup() {
        return outgoingGroup;
    }

    public boolean isGroupCallStarted() {
        return groupCallStarted;
    }

    public boolean isRemoteHeld() {
        return remoteHoldFlag;
    }

    public boolean sendCallData(String data) {
        return callWrapper.sendCallData(data);
    }

    /**
     * The raw string is stored before parsing, so toSessionUI still gets it when the JSON is
     * malformed; a parse failure is only logged.
     */
    public void setCallInfo(String callInfo) {
        this.callInfo = callInfo;
        ObjectMapper mapper = new ObjectMapper();
        Logger.debug(TAG, "SETTING CALLINFO!!!!!" + callInfo);
        try {
            CallInfo info = mapper.readValue(callInfo, new TypeReference<CallInfo>() {});
        } catch (IOException e) {
            Logger.debug(TAG, "CALL INFO FAIL!!!!!" + callInfo);
            Logger.error(TAG, e.getMessage(), e);
        }
    }

    /**
     * IN_CALL turns this on. false switches the system audio mode back to MODE_NORMAL.
     */
    public void setCommunicationMode(boolean enabled) {
        AudioManager audioManager = SystemServiceManager.INSTANCE.getAudioManager();
        if (enabled) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    /**
     * fakeCallActive is set before the thread starts, so startCall2 can see it at once. The thread
     * sends only the audio list, with flag 1 on 2G and 0 otherwise.
     */
    public void startFakeCall() {
        fakeCallActive = true;
        new Thread("startFakeCallThread") {
            @Override
            public void run() {
                KeyValuePair<String, String> pair = buildCodecConfig();
                boolean using2G = NetUtils.NetworkType.TBIReachableVia2G.equals(NetUtils.getNetworkType());
                int flags = 0;
                if (using2G) {
                    flags = 1;
                }
                callWrapper.startFakeCall(getCallIdentifier(), pair.getKey(), flags, 0);
            }
        }.start();
    }

    /**
     * Must run before the state becomes IN_CALL, because that transition starts audio only if the
     * producer and consumer already exist.
     */
    public void initializeMedia() {
        initializeConsumersAndProducers2();
    }

    /**
     * Sets the field directly; unlike onCallStateChanged, no listeners are told.
     */
    public void setConnectionState(ConnectionStateHolder.ConnectionState newState) {
        Logger.debug(TAG, "setConnectionState to =" + newState + "From Av Session");
        this.connectionState = newState;
    }

    /**
     * False before media exists; otherwise the producer decides.
     */
    public boolean isAudioProducerActive() {
        return audioProducer != null && audioProducer.isAudioActive();
    }

    public boolean isAudioProducerRunning() {
        return audioProducer != null && audioProducer.isAudioActive();
    }

    /**
     * Mutes both producer and consumer, then has the audio controller refresh. Muting before
     * acceptCall leaves muteRequested true; muting after media exists leaves it false.
     */
    public void setMicrophoneMuted(boolean enabled) {
        muted = enabled;
        // Asked before the call's media exists: the screen applies it once the media starts.
        muteRequested = enabled && audioProducer == null;
        if (audioProducer != null) {
            audioProducer.setMuted(enabled);
        }
        if (audioConsumer != null) {
            audioConsumer.setMuted(enabled);
        }
        ZangiEngine.getInstance().getAudioController().refresh();
    }

    private boolean remoteVideoOn;
    private boolean frontCamera = true;
    private boolean muted;
    private boolean muteRequested;

    /**
     * Answers an incoming call: the other side is told, the media starts and the call is in
     * progress. Only a ringing incoming call can be answered; any other state returns false.
     */
    public boolean acceptCall() {
        synchronized (AVSession.sessionLock) {
            if (callState != CallState.INCOMING || callWrapper.finished.get()) {
                return false;
            }
            AnalyticsTracker.INSTANCE.trackEvent(this.getSessionId(), AnalyticsTracker.AnalyticsEvent.IN_CALL);
            // The argument is true for any media type other than Audio. A false reply from the
            // wrapper leaves the state INCOMING.
            if (!callWrapper.acceptCall(getMediaType() != MediaType.Audio)) {
                return false;
            }
            setConnectTime(SystemClock.elapsedRealtime());
            long millis = System.currentTimeMillis();
            recentCall.setStartTime(millis);
            // Start time and duration get the same wall-clock value; toSessionUI subtracts this
            // duration from the elapsed time.
            recentCall.setDuration(millis);
            initializeMedia();
            onCallStateChanged(CallState.IN_CALL);
            return true;
        }
    }

    /** A call out: to a phone number that is not an app user, paid from the balance. */
    public boolean isCallOut() {
        return callWrapper.isVoip();
    }

    public boolean isRemoteVideoOn() {
        return remoteVideoOn;
    }

    /** The other side's camera turned on or off. */
    public void setRemoteVideoOn(boolean on) {
        remoteVideoOn = on;
    }

    public void onRemoteVideoOff() {
        remoteVideoOn = false;
    }

    public boolean isFrontCamera() {
        return frontCamera;
    }

    public void setFrontCamera(boolean frontCamera) {
        this.frontCamera = frontCamera;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isMuteRequested() {
        return muteRequested;
    }

    /** This side's call audio plays: the call is in progress with its media started. */
    public boolean isAudioStarted() {
        return callState == CallState.IN_CALL && audioConsumer != null;
    }

    public boolean isOutgoingVideo() {
        return outgoingVideo;
    }

    /**
     * A pending fake call turns into an answering call. The call is placed only from state NONE,
     * which the outgoing factories set. The move to IN_PROGRESS comes first, so a second call does
     * nothing; the wrapper results are only logged.
     */
    public void startCall2(int callType, String remoteId) {
        Logger.debug(TAG, "CHECK_PHASE startCall() ");
        if (fakeCallActive) {
            Logger.debug(TAG, "CHECK_PHASE startCall() inFakeCallState ");
            this.fakeCallActive = false;
            answeringCall = true;
        }

        final KeyValuePair<String, String> pair = buildCodecConfig();
        Logger.debug(TAG, "CHECK_PHASE startCall() startCallThread run()");
        String devToken = null;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            devToken = ZangiEngine.getInstance().getSettingsManager().getDeviceToken();
        }
        if (callState == CallState.NONE) {
            this.onCallStateChanged(CallState.IN_PROGRESS);
            boolean resultVideo;
            boolean resultAudio;
            // AudioVideo and Video go through startVideoCall with the outgoingVideo flag; every
            // other type goes through startAudioCall.
            switch (getMediaType()) {
                case AudioVideo:
                case Video:
                    Logger.debug(TAG, "CHECK_PHASE startCall() startCallThread run() Video");
                    resultVideo = callWrapper.startVideoCall(getCallIdentifier(),
                            pair.getKey(),
                            pair.getValue(),
                            devToken,
                            callType,
                            remoteId,
                            outgoingVideo);
                    Logger.debug(TAG, "CHECK_PHASE startCall() startCallThread run() Video resultVideo=" + resultVideo);

                    break;
                default:
                    Logger.debug(TAG, "CHECK_PHASE startCall() startCallThread run() Audio");
                    resultAudio = callWrapper.startAudioCall(getCallIdentifier(),
                            pair.getKey(),
                            pair.getValue(),
                            devToken,
                            callType,
                            remoteId);
                    Logger.debug(TAG, "CHECK_PHASE startCall() startCallThread run() Video resultAudio=" + resultAudio);
                    break;
            }
        }
    }

    /**
     * No-op until initializeMedia has created the engine.
     */
    final public void attachRenderer(Context context, NativeGL20RendererYUV renderer) {
        if (mediaEngine != null) {
            mediaEngine.attachRenderer(context, renderer);
        }
    }

    /**
     * The preview is attached before start so the producer starts with it; no-op before
     * initializeMedia.
     */
    final public void attachPreview(MyProxyVideoProducerPreview preview) {
        if (videoProducer != null) {
            videoProducer.setPreview(preview);
            videoProducer.start();
        }
    }

    public boolean isMediaActive() {
        if (mediaEngine != null) {
            return mediaEngine.isEngineRunning();
        } else return false;
    }

    /**
     * Stops the whole media engine as well as the producer, and clears videoOn without telling
     * ZangiWrapper, unlike setVideoOn.
     */
    public void stopVideoCapture() {
        videoOn = false;
        if (mediaEngine != null) {
            mediaEngine.stop();
        }
        if (videoProducer != null) {
            videoProducer.stop();
        }
    }

    public boolean isVideoOn() {
        return videoOn;
    }

    /**
     * Same codec build as sendCodecSettings, but with no TERMINATED check and no result.
     */
    public void updateCodecSettings() {
        KeyValuePair<String, String> pair = buildCodecConfig();
        String devToken = null;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            devToken = ZangiEngine.getInstance().getSettingsManager().getDeviceToken();
        }
        callWrapper.updateCodecSettings(pair.getKey(),
                pair.getValue(),
                devToken);
    }

    /**
     * The producer stops only on an on-to-off change, and ZangiWrapper hears only real changes.
     * From true to false: stop, notify, false. From false to true: notify only; nothing starts
     * here.
     */
    public void setVideoOn(boolean vON) {
        if (videoProducer != null) {
            if (videoOn && !vON) {
                videoProducer.stop();
            }
        }
        if (videoOn != vON) {
            ZangiWrapper.videoOn(vON);
        }
        videoOn = vON;
    }

    public boolean isAutoAnswer() {
        return autoAnswer;
    }

    /**
     * videoOn == videoPause means the state is changing: on with pause true notifies a pause, and
     * off with pause false notifies a resume. videoOn always ends as the inverse of the argument.
     */
    public void setVideoPaused(boolean videoPause) {
        if (videoProducer != null) {
            if (videoOn && videoPause) {
                videoProducer.stop();
            }
        }
        if (videoOn == videoPause) {
            ZangiWrapper.onVideoPause(videoPause);
        }
        videoOn = !videoPause;
    }

    public void setSilent(boolean silentFlag) {
        this.silentFlag = silentFlag;
    }

    public boolean isSilent() {
        return silentFlag;
    }

    public boolean isAudioRoutedToHeadset() {
        return callWrapper.isAudioRoutedToHeadset();
    }

    public void setSpeakerphoneOn(boolean toggle) {
        callWrapper.setSpeakerphoneOn(toggle);
    }


    public void setSessionIdentifier(String sessionId) {
        callWrapper.setSessionIdentifier(sessionId);
    }

    /**
     * A repeated state is ignored entirely, so listeners are notified only on real changes, after
     * the side effects below.
     */
    @Override
    public void onCallStateChanged(CallState newState) {
        if (callState == newState) {
            return;
        }

        super.onCallStateChanged(newState);

        switch (newState) {
            case IN_CALL:
                setCommunicationMode(true);

                AppMediaRoutingType routingType = ZangiEngine.getInstance().getAudioRouter().getRoutingType();
                Logger.debug(TAG, "AUDIO-ROUT AppMediaRoutingType = " + routingType);
                ZangiEngine.getInstance().getAudioRouter().getCallStateNotifier().addListener(this);
                ZangiEngine.getInstance().getAudioRouter().getAudioRouteNotifier().addListener(this);

                Logger.debug(TAG, "AUDIO-ROUT Listeners Added");

                final AudioProducer _audioProducer = audioProducer;
                final AudioConsumer _audioConsumer = audioConsumer;

                // Audio starts only when both exist, so Video-only sessions or ones never
                // initialised start no audio. The routing mode is set before the producer starts,
                // and playback starts before capture.
                if (_audioConsumer != null && _audioProducer != null) {
                    int routeType = ZangiEngine.getInstance().getAudioRouter().getRoutingType().getValue();
                    _audioProducer.setRoutingMode(routeType);

                    _audioConsumer.start();
                    _audioConsumer.startPlayback();

                    _audioProducer.start();
                }

                final VideoProducer _videoProducer = videoProducer;

                if (_videoProducer != null) {
                    videoProducer.startCapture();
                }
                break;
            case TERMINATED:
                if (!isLocalHoldFlag()) {
                    RecentEntry recentCall = getRecentCall();
                    // A call with no recorded duration is stored as 0, unless setHeld marked it
                    // held.
                    if (!recentCall.hasDuration()) {
                        recentCall.setDuration(0);
                    }
                }
                // A one-to-one call that came in is recorded as incoming once answered, else as
                // missed; a call out keeps the call-out type.
                boolean oneToOne = !isGroupCall && !isConferenceCall();
                if (oneToOne && isInbound()) {
                    recentCall.setStatus(isAnswered() ? RecentType.INCOMING : RecentType.MISSED);
                } else if (oneToOne && isCallOut()) {
                    recentCall.setStatus(RecentType.CALL_OUT);
                }
                ZangiEngine.getInstance().getAudioRouter().getCallStateNotifier().removeListener(this);
                ZangiEngine.getInstance().getAudioRouter().getAudioRouteNotifier().removeListener(this);
                Logger.debug(TAG, "AUDIO-ROUT Listeners Removed");
                // Same teardown as releaseResources, minus the timers; the non-null consumer
                // implies the rest of the set exists.
                if (audioConsumer != null) {
                    this.audioConsumer.release();
                    this.audioConsumer = null;
                    this.audioProducer.release();
                    this.audioProducer = null;
                    this.mediaEngine.stop();
                    this.mediaEngine = null;
                    this.videoProducer.stop();
                    this.videoProducer = null;
                }
                onTerminated();
                break;
            default:
                break;
        }
        super.notifyStateListeners(this);
    }

    /**
     * Returns 0 without a producer. The field is read once into a local, so a concurrent teardown
     * that nulls it cannot break the check-then-use.
     */
    public int adjustVideoQuality(boolean quality) {
        int retVal = 0;
        VideoProducer videoProducer = this.videoProducer;
        if (videoProducer != null) {
            retVal = videoProducer.adjustQuality(quality);
        }
        return retVal;
    }

    /**
     * No-op without an engine; uses the same single-read local pattern.
     */
    public void pauseMedia() {
        MediaEngine mediaEngine = this.mediaEngine;
        if (mediaEngine != null) {
            mediaEngine.pause();
        }
    }

    public void setVideoFrozen(boolean frozen) {
        VideoProducer videoProducer = this.videoProducer;
        if (videoProducer != null) {
            videoProducer.setFrozen(frozen);
        }
    }

    public int getVideoSentCount() {
        int retVal = 0;
        VideoProducer videoProducer = this.videoProducer;
        if (videoProducer != null) {
            retVal = videoProducer.getSentCount();
        }
        return retVal;
    }

    public int getVideoReceivedCount() {
        int retVal = 0;
        VideoProducer videoProducer = this.videoProducer;
        if (videoProducer != null) {
            retVal = videoProducer.getReceivedCount();
        }
        return retVal;
    }

    @Override
    public void setRemoteName(String remoteName) {
        super.setRemoteName(remoteName);
        recentCall.setDisplayName(remoteName);
    }

    /** Keeps the recent-calls entry in step with the session's remote number. */
    @Override
    public void setRemoteNumber(String remoteNumber) {
        super.setRemoteNumber(remoteNumber);
        recentCall.setRemoteNumber(remoteNumber);
    }

    @Override
    public int compareTo(ConnectionStateHolder another) {
        return 0;
    }

    @Override
    public void onHeadsetConnected() {
        Logger.debug(TAG, "AUDIO-ROUT onHeadsetConnected()");
        try {
            Thread.sleep(500);
        } catch (Exception e) {
        }

        if (ZangiEngine.getInstance().getAudioRouter().isAudioGoesByHeadset()) {
            Logger.debug(TAG, "AUDIO-ROUT onHeadsetConnected() isAudioGoesByHeadset() = true");
            routeAudioToHeadset();
        }
    }

    @Override
    public void onHeadsetDisconnected() {
        Logger.debug(TAG, "AUDIO-ROUT onHeadsetDisconnected()");
        if (ZangiEngine.getInstance().getAudioRouter().isAudioGoesByHeadset()) {
            Logger.debug(TAG, "AUDIO-ROUT onHeadsetConnected() isAudioGoesByHeadset() = true");
            routeAudioToHeadset();
        }
    }

    @Override
    public void routeAudioToBluetooth() {
        AppMediaRoutingType playbackRoutingType = AppMediaRoutingType.ROUTING_BLUETOOTH;

        if (audioProducer != null) {
            audioProducer.setAudioRoute(playbackRoutingType.getValue());
        }

        Logger.debug(TAG, "AUDIO-ROUT AppMediaRoutingType = " + playbackRoutingType);
        Logger.debug(TAG, "AUDIO-ROUT audioRoutedToBluetooth()");
    }

    @Override
    public void routeAudioToHeadset() {
        AudioProcessSettings settings = AudioSettingsProvider.getSettings();

        AppMediaRoutingType playbackRoutingType = AppMediaRoutingType.ROUTING_HEADSET_HARDWARE_CONNECTED;

        if (settings.headsetOff) {
            playbackRoutingType = ZangiEngine.getInstance().getAudioRouter().getRoutingType();
        }

        if (audioProducer != null) {
            audioProducer.setAudioRoute(playbackRoutingType.getValue());
        }

        Logger.debug(TAG, "AUDIO-ROUT AppMediaRoutingType = " + playbackRoutingType);
        Logger.debug(TAG, "AUDIO-ROUT audioRoutedToHeadset()");
    }

    @Override
    public void routeAudioToSpeakerPhone() {
        AppMediaRoutingType playbackRoutingType = AppMediaRoutingType.ROUTING_SPEAKER;

        if (audioProducer != null) {
            audioProducer.setAudioRoute(playbackRoutingType.getValue());
        }

        Logger.debug(TAG, "AUDIO-ROUT AppMediaRoutingType = " + playbackRoutingType);
        Logger.debug(TAG, "AUDIO-ROUT audioRoutedToSpeakerPhone()");
    }
}
