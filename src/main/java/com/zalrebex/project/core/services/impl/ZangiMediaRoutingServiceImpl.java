package com.zalrebex.project.core.services.impl;

import android.media.AudioManager;

import com.zalrebex.project.core.media.audio.ZangiBluetoothObservable;
import com.zalrebex.project.core.media.audio.ZangiHeadsetObservable;
import com.zalrebex.project.core.media.audio.ZangiMediaRoutingObservable;
import com.zalrebex.project.core.services.ZangiMediaRoutingService;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.services.impl.AppMediaRoutingType;
import com.zalrebex.zangi.core.services.impl.CallAudioService;

/**
 * The route of call audio, set on the device's AudioManager, and the call sounds, played by the
 * app's CallAudioService. Route changes are told to the routing observers.
 */
public class ZangiMediaRoutingServiceImpl implements ZangiMediaRoutingService {

    private static final ZangiMediaRoutingServiceImpl instance = new ZangiMediaRoutingServiceImpl();

    private final ZangiMediaRoutingObservable routingObservable = new ZangiMediaRoutingObservable();
    private final ZangiBluetoothObservable bluetoothObservable = new ZangiBluetoothObservable();
    private final ZangiHeadsetObservable headsetObservable = new ZangiHeadsetObservable();
    private volatile boolean inGSMCall;
    private volatile int callEndSoundRes;

    private ZangiMediaRoutingServiceImpl() {
    }

    public static ZangiMediaRoutingServiceImpl getInstance() {
        return instance;
    }

    private static AudioManager audioManager() {
        return SystemServiceManager.INSTANCE.getAudioManager();
    }

    private static CallAudioService sounds() {
        return CallAudioService.getInstance();
    }

    @Override
    public ZangiMediaRoutingObservable getZangiMediaRoutingObservable() {
        return routingObservable;
    }

    @Override
    public ZangiBluetoothObservable getZangiBluetoothObservable() {
        return bluetoothObservable;
    }

    @Override
    public ZangiHeadsetObservable getZangiHeadsetObservable() {
        return headsetObservable;
    }

    /** Call audio is on: the device is in a communication mode, which a call sets and its end resets. */
    @Override
    public boolean isInCall() {
        int mode = audioManager().getMode();
        return mode == AudioManager.MODE_IN_COMMUNICATION || mode == AudioManager.MODE_IN_CALL;
    }

    @Override
    public boolean isInGSMCall() {
        return inGSMCall;
    }

    @Override
    public void setInGSMCall(boolean inCall) {
        inGSMCall = inCall;
    }

    @Override
    public void setSpeakerPhoneOn() {
        AudioManager am = audioManager();
        stopBluetooth(am);
        am.setSpeakerphoneOn(true);
        routingChanged();
    }

    /** Audio to the wired headset, or the earpiece when none is plugged in. */
    @Override
    public void setHeadsetOn() {
        AudioManager am = audioManager();
        stopBluetooth(am);
        am.setSpeakerphoneOn(false);
        routingChanged();
    }

    @Override
    public void setBluetoothOn() {
        AudioManager am = audioManager();
        am.setSpeakerphoneOn(false);
        am.startBluetoothSco();
        am.setBluetoothScoOn(true);
        routingChanged();
    }

    /** Routes audio to Bluetooth when the device can; false when it can't. */
    @Override
    public Boolean setBluetoothOnWithStart() {
        if (!audioManager().isBluetoothScoAvailableOffCall()) {
            return false;
        }
        setBluetoothOn();
        return true;
    }

    private static void stopBluetooth(AudioManager am) {
        if (am.isBluetoothScoOn()) {
            am.setBluetoothScoOn(false);
            am.stopBluetoothSco();
        }
    }

    private void routingChanged() {
        routingObservable.routingChanged(getCurrentRoutingType());
    }

    @Override
    public void startRingTone() {
        sounds().startIncomingRinging();
    }

    @Override
    public void startRingtoneSound() {
        startRingTone();
    }

    @Override
    public void stopRingTone() {
        sounds().stopIncomingRinging();
    }

    /** The busy tone plays for three seconds and then ends by itself. */
    @Override
    public void startBusyTone() {
        sounds().playBusyTone();
    }

    @Override
    public void stopBusyTone() {
        // the tone ends by itself
    }

    @Override
    public void startOnHoldSound() {
        sounds().startHoldSound();
    }

    @Override
    public void stopOnHoldSound() {
        sounds().stopHoldSound();
    }

    /** The end-call sound plays once to its end. */
    @Override
    public void startEndCallSound() {
        if (callEndSoundRes != 0) {
            sounds().playSound(callEndSoundRes);
        }
    }

    @Override
    public void stopEndCallSound() {
        // the sound ends by itself
    }

    /** An outgoing call starts: audio goes the way of a call. */
    @Override
    public void routOutgoing() {
        sounds().prepareOutgoingCall();
    }

    /** An incoming call rings. */
    @Override
    public void routIncoming() {
        sounds().prepareIncomingRinging();
    }

    /** The call ended: its sounds stop and audio goes back to normal. */
    @Override
    public void routTerminated() {
        sounds().onCallEnded();
        AudioManager am = audioManager();
        stopBluetooth(am);
        sounds().resetAudioMode();
        routingChanged();
    }

    /** The ring of an incoming call or the ringback of an outgoing one is playing. */
    @Override
    public boolean isRinging() {
        return sounds().isBusy();
    }

    @Override
    public boolean isAudioGoesBySpeakerPhone() {
        return audioManager().isSpeakerphoneOn();
    }

    @Override
    public boolean isAudioGoesByHeadset() {
        return sounds().isAudioGoesByHeadset();
    }

    @Override
    public boolean isAudioGoesByBluetooth() {
        return audioManager().isBluetoothScoOn();
    }

    @Override
    public AppMediaRoutingType getCurrentRoutingType() {
        return sounds().getRoutingType();
    }

    @Override
    public void initRingToneSound(int resId) {
        sounds().setRingtone(resId);
    }

    @Override
    public void initOnHoldSound(int resId) {
        sounds().setHoldSound(resId);
    }

    @Override
    public void initCallEndSound(int resId) {
        callEndSoundRes = resId;
    }
}
