package com.zalrebex.project.core.media.audio;

import com.zalrebex.zangi.core.services.impl.AppMediaRoutingType;

import java.util.Observable;

/** Observers of where call audio goes; they get the new AppMediaRoutingType. */
public class ZangiMediaRoutingObservable extends Observable {

    public void routingChanged(AppMediaRoutingType type) {
        setChanged();
        notifyObservers(type);
    }
}
