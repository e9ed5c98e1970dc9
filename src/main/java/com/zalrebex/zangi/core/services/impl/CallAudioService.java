package com.zalrebex.zangi.core.services.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.media.i.AudioRouteListener;
import com.zalrebex.zangi.core.media.i.CallStateListener;
import com.zalrebex.zangi.core.media.listeners.CallEventListener;
import com.zalrebex.zangi.screens.phone.callbacks.HeadsetListener;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PreferenceUtils;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The audio around calls: incoming ringing, the outgoing ringback ("call media"), hold, busy and
 * end sounds, the audio mode and route of the call. The engine reaches this one object as its
 * audio service, sound service, audio router, audio controller, call media service and call
 * manager.
 */
public class CallAudioService {
    private static final String TAG = CallAudioService.class.getSimpleName();

    /** Listeners told by the router. */
    public static class Listeners<T> {
        private final List<T> list = new CopyOnWriteArrayList<>();

        public void addListener(T listener) {
            if (!list.contains(listener)) {
                list.add(listener);
            }
        }

        public void removeListener(T listener) {
            list.remove(listener);
        }

        public List<T> all() {
            return list;
        }
    }

    /** Listeners of one audio device (wired headset, Bluetooth) that also answer whether it is connected. */
    public static class DeviceMonitor<T> extends Listeners<T> {
        private final java.util.function.BooleanSupplier connected;

        DeviceMonitor(java.util.function.BooleanSupplier connected) {
            this.connected = connected;
        }

        public boolean isConnected() {
            return connected.getAsBoolean();
        }
    }

    private static final CallAudioService instance = new CallAudioService();

    private final Listeners<CallStateListener> callStateNotifier = new Listeners<>();
    private final Listeners<AudioRouteListener> audioRouteNotifier = new Listeners<>();
    private final DeviceMonitor<AudioRouteListener> bluetoothMonitor = new DeviceMonitor<>(this::isBluetoothAvailable);
    @SuppressWarnings("deprecation")
    private final DeviceMonitor<HeadsetListener> headsetMonitor = new DeviceMonitor<>(() -> getAudioManager().isWiredHeadsetOn());
    private final Listeners<CallEventListener> uiEventNotifier = new Listeners<>();
    private MediaPlayer incomingRinging;
    private MediaPlayer holdSound;
    private ToneGenerator ringback;
    private int ringtoneRes;
    private boolean vibrating;
    private int holdRes;

    private CallAudioService() {
    }

    public static CallAudioService getInstance() {
        return instance;
    }

    private Context context() {
        return MainApplication.getMainContext();
    }

    private MediaPlayer player(int resId, boolean looping) {
        try {
            MediaPlayer p = MediaPlayer.create(context(), resId);
            if (p != null) {
                p.setLooping(looping);
            }
            return p;
        } catch (RuntimeException e) {
            Logger.error(TAG, "no sound " + resId + ": " + e.getMessage());
            return null;
        }
    }

    private MediaPlayer player(Uri uri) {
        MediaPlayer p = null;
        try {
            p = new MediaPlayer();
            p.setDataSource(context(), uri);
            p.setAudioStreamType(AudioManager.STREAM_RING);
            p.setLooping(true);
            p.prepare();
            return p;
        } catch (IOException | RuntimeException e) {
            if (p != null) {
                p.release();
            }
            Logger.error(TAG, "no ringtone " + uri + ": " + e.getMessage());
            return null;
        }
    }

    private static void stop(MediaPlayer p) {
        if (p != null) {
            try {
                p.stop();
            } catch (IllegalStateException ignored) {
                // never started
            }
            p.release();
        }
    }

    // ---- incoming ringing ----

    public synchronized void setRingtone(int resId) {
        ringtoneRes = resId;
    }

    public synchronized void prepareIncomingRinging() {
        getAudioManager().setMode(AudioManager.MODE_RINGTONE);
    }

    /** Rings with the sound and vibration that the call notification settings choose. */
    public synchronized void startIncomingRinging() {
        stopIncomingRinging();
        if (PreferenceUtils.getBoolean("com.upcosystems.upco.CALL_VIBRATE", true)) {
            vibrating = true;
            SystemServiceManager.INSTANCE.getVibratorManager().vibrate(new long[]{0, 1000, 1000}, 0);
        }
        if (ringtoneRes != 0 && PreferenceUtils.getBoolean("com.upcosystems.upco.CALL_SOUND", true)) {
            // The phone's ringtone, or the app's own ring.
            incomingRinging = PreferenceUtils.getBoolean("com.upcosystems.upco.CALL_SOUND_TYPE", true)
                    ? player(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)) : player(ringtoneRes, true);
            if (incomingRinging != null) {
                incomingRinging.start();
            }
        }
    }

    public synchronized void stopIncomingRinging() {
        stop(incomingRinging);
        incomingRinging = null;
        if (vibrating) {
            vibrating = false;
            SystemServiceManager.INSTANCE.getVibratorManager().cancel();
        }
    }

    // ---- outgoing ringback: the call media while the other side rings ----

    public synchronized void prepareOutgoingCall() {
        getAudioManager().setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    public synchronized void start() {
        stopOutgoingRinging();
        ringback = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
        ringback.startTone(ToneGenerator.TONE_SUP_RINGTONE);
    }

    public void stop() {
        stopOutgoingRinging();
    }

    public synchronized void stopOutgoingRinging() {
        if (ringback != null) {
            ringback.stopTone();
            ringback.release();
            ringback = null;
        }
    }

    /** The other side's audio has started: the ringback ends. */
    public void onAudioStarted() {
        stopOutgoingRinging();
    }

    /** A ring or ringback is playing. */
    public synchronized boolean isBusy() {
        return incomingRinging != null || ringback != null;
    }

    public void startAudio() {
        stopOutgoingRinging();
        getAudioManager().setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    // ---- hold, busy and single sounds ----

    public synchronized void setHoldSound(int resId) {
        holdRes = resId;
    }

    public synchronized void startHoldSound() {
        stopHoldSound();
        if (holdRes != 0) {
            holdSound = player(holdRes, true);
            if (holdSound != null) {
                holdSound.start();
            }
        }
    }

    public synchronized void stopHoldSound() {
        stop(holdSound);
        holdSound = null;
    }

    public void playBusyTone() {
        playTone(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME, ToneGenerator.TONE_SUP_BUSY, 3000);
    }

    private static void playTone(int stream, int volume, int tone, int durationMs) {
        ToneGenerator tg = new ToneGenerator(stream, volume);
        tg.startTone(tone, durationMs);
        new Handler(Looper.getMainLooper()).postDelayed(tg::release, durationMs);
    }

    /** The key tone of a dialer key: 0-9, 10 for '*', 11 for '#'. */
    public void playDtmf(int key) {
        int tone = key == 10 ? ToneGenerator.TONE_DTMF_S : key == 11 ? ToneGenerator.TONE_DTMF_P : ToneGenerator.TONE_DTMF_0 + key;
        playTone(AudioManager.STREAM_DTMF, 80, tone, 150);
    }

    /** The tone of the dialer's delete key. */
    public void playBackspaceTone() {
        playTone(AudioManager.STREAM_DTMF, 80, ToneGenerator.TONE_PROP_BEEP, 100);
    }

    public void playSound(int resId) {
        MediaPlayer p = player(resId, false);
        if (p != null) {
            p.setOnCompletionListener(MediaPlayer::release);
            p.start();
        }
    }

    public void resetAudioMode() {
        AudioManager am = getAudioManager();
        am.setMode(AudioManager.MODE_NORMAL);
        am.setSpeakerphoneOn(false);
    }

    public void onCallEnded() {
        stopIncomingRinging();
        stopOutgoingRinging();
        stopHoldSound();
    }

    // ---- route ----

    private AudioManager getAudioManager() {
        return SystemServiceManager.INSTANCE.getAudioManager();
    }

    public Listeners<CallStateListener> getCallStateNotifier() {
        return callStateNotifier;
    }

    public Listeners<AudioRouteListener> getAudioRouteNotifier() {
        return audioRouteNotifier;
    }

    @SuppressWarnings("deprecation")
    public boolean isAudioGoesByHeadset() {
        return getAudioManager().isWiredHeadsetOn();
    }

    @SuppressWarnings("deprecation")
    public AppMediaRoutingType getRoutingType() {
        AudioManager am = getAudioManager();
        if (am.isBluetoothScoOn()) {
            return AppMediaRoutingType.ROUTING_BLUETOOTH;
        }
        if (am.isSpeakerphoneOn()) {
            return AppMediaRoutingType.ROUTING_SPEAKER;
        }
        if (am.isWiredHeadsetOn()) {
            return AppMediaRoutingType.ROUTING_HEADSET_HARDWARE_CONNECTED;
        }
        return AppMediaRoutingType.ROUTING_EARPIECE;
    }

    /** The call screens that hear the call events (see CallingFragmentActivity). */
    public Listeners<CallEventListener> getUIEventNotifier() {
        return uiEventNotifier;
    }

    public DeviceMonitor<AudioRouteListener> getBluetoothManager() {
        return bluetoothMonitor;
    }

    public DeviceMonitor<AudioRouteListener> getBluetoothMonitor() {
        return bluetoothMonitor;
    }

    public DeviceMonitor<HeadsetListener> getHeadsetManager() {
        return headsetMonitor;
    }

    public DeviceMonitor<HeadsetListener> getHeadsetMonitor() {
        return headsetMonitor;
    }

    public Listeners<AudioRouteListener> getAudioRouteManager() {
        return audioRouteNotifier;
    }

    public boolean isSpeakerOn() {
        return getAudioManager().isSpeakerphoneOn();
    }

    @SuppressWarnings("deprecation")
    public boolean isBluetoothActive() {
        return getAudioManager().isBluetoothScoOn();
    }

    /** The audio is in call mode (between a call's start and its end). */
    public boolean isCallAudioActive() {
        return getAudioManager().getMode() == AudioManager.MODE_IN_COMMUNICATION;
    }

    /** The call audio goes to the earpiece (or a wired headset): neither speaker nor Bluetooth. */
    public boolean isEarpieceActive() {
        return !isSpeakerOn() && !isBluetoothActive();
    }

    /** A Bluetooth headset is connected. */
    public boolean isBluetoothAvailable() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter != null && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
        } catch (SecurityException e) {
            return false;
        }
    }

    @SuppressWarnings("deprecation")
    private void stopBluetooth() {
        AudioManager am = getAudioManager();
        if (am.isBluetoothScoOn()) {
            am.setBluetoothScoOn(false);
            am.stopBluetoothSco();
        }
    }

    public void enableSpeaker() {
        stopBluetooth();
        getAudioManager().setSpeakerphoneOn(true);
        for (AudioRouteListener l : audioRouteNotifier.all()) {
            l.onSpeakerOn();
        }
        refresh();
    }

    public void enableEarpiece() {
        stopBluetooth();
        getAudioManager().setSpeakerphoneOn(false);
        refresh();
    }

    @SuppressWarnings("deprecation")
    public void enableBluetooth() {
        AudioManager am = getAudioManager();
        am.setSpeakerphoneOn(false);
        am.startBluetoothSco();
        am.setBluetoothScoOn(true);
        for (AudioRouteListener l : audioRouteNotifier.all()) {
            l.onBluetoothOn();
        }
        refresh();
    }

    /** Tells the route listeners where the audio goes now. */
    public void refresh() {
        AppMediaRoutingType route = getRoutingType();
        for (AudioRouteListener l : audioRouteNotifier.all()) {
            switch (route) {
                case ROUTING_BLUETOOTH:
                    l.routeAudioToBluetooth();
                    break;
                case ROUTING_SPEAKER:
                    l.routeAudioToSpeakerPhone();
                    break;
                case ROUTING_HEADSET_HARDWARE_CONNECTED:
                    l.routeAudioToHeadset();
                    break;
                default:
                    break;
            }
        }
    }
}
