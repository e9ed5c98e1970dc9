/*
 * Declares the call-audio contract: tracking whether an app call or a GSM call is active,
 * switching output between speakerphone, headset and Bluetooth, and playing ring, busy, on-hold
 * and end-call sounds as start/stop pairs. It also applies routing for outgoing, incoming and
 * terminated calls, and exposes observables for Bluetooth, headset and routing changes.
 */
package com.zalrebex.project.core.services;

import com.zalrebex.project.core.media.audio.ZangiBluetoothObservable;
import com.zalrebex.project.core.media.audio.ZangiHeadsetObservable;
import com.zalrebex.project.core.media.audio.ZangiMediaRoutingObservable;
import com.zalrebex.zangi.core.api.BaseStorage;
import com.zalrebex.zangi.core.services.impl.AppMediaRoutingType;

public interface ZangiMediaRoutingService extends BaseStorage {
    ZangiMediaRoutingObservable getZangiMediaRoutingObservable();

    boolean isInCall();
    boolean isInGSMCall();
    void setInGSMCall(boolean inCall);

    void setSpeakerPhoneOn();

    void setHeadsetOn();

    void setBluetoothOn();

    /**
     * Unlike setBluetoothOn, this returns a boxed Boolean, so callers have to handle a null result
     * as well as true and false.
     */
    Boolean setBluetoothOnWithStart();

    void startRingTone();

    void stopRingTone();

    void startBusyTone();

    void stopBusyTone();

    void startOnHoldSound();

    void stopOnHoldSound();

    void startEndCallSound();

    void stopEndCallSound();

    void routOutgoing();

    void routIncoming();

    void routTerminated();

    boolean isRinging();

    ZangiBluetoothObservable getZangiBluetoothObservable();
    ZangiHeadsetObservable getZangiHeadsetObservable();
    boolean isAudioGoesBySpeakerPhone();
    boolean isAudioGoesByHeadset();
    boolean isAudioGoesByBluetooth();

    AppMediaRoutingType getCurrentRoutingType();

    void startRingtoneSound();
    void initRingToneSound(int resId);
    void initOnHoldSound(int resId);
    void initCallEndSound(int resId);
}
