package com.zalrebex.project.core.media.audio;

import java.util.Observable;

/** Observers of Bluetooth headsets coming and going during a call. */
public class ZangiBluetoothObservable extends Observable {
}
