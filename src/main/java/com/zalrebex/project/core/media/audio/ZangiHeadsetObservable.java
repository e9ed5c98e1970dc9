package com.zalrebex.project.core.media.audio;

import java.util.Observable;

/** Observers of wired headsets plugged in and out during a call. */
public class ZangiHeadsetObservable extends Observable {
}
