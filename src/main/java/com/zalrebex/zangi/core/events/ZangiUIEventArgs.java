/*
 * Carries one call event to the call screens as a Parcelable: session id, event type, remote
 * number, description and whether the call is secured. writeToParcel and CREATOR must handle the
 * fields in the same order. The event type travels as a Serializable and the flag as an int. Only
 * the session id is kept, so getSession looks up the live session each time it is called.
 */
package com.zalrebex.zangi.core.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.zangi.core.signal.AVSession;
import com.zalrebex.zangi.core.signal.ZangiAVSessionUI;

/** A call event for the call screens, sent in an Intent under EXTRA. */
public class ZangiUIEventArgs implements Parcelable {
    public static final String EXTRA = "com.upcosystems.upco.ZangiUIEventArgs";

    public static final Creator<ZangiUIEventArgs> CREATOR = new Creator<ZangiUIEventArgs>() {
        @Override
        public ZangiUIEventArgs createFromParcel(Parcel in) {
            // Reads in the exact order writeToParcel writes: string, serializable, string, string,
            // int. Any nonzero int gives true, so a written 1 restores secured.
            return new ZangiUIEventArgs(in.readString(), (UIEventType) in.readSerializable(), in.readString(), in.readString(), in.readInt() != 0);
        }

        @Override
        public ZangiUIEventArgs[] newArray(int size) {
            return new ZangiUIEventArgs[size];
        }
    };

    private final String sessionId;
    private final UIEventType eventType;
    private final String remoteNumber;
    private final String description;
    private final boolean secured;

    public ZangiUIEventArgs(String sessionId, UIEventType eventType, String remoteNumber, String description, boolean secured) {
        this.sessionId = sessionId;
        this.eventType = eventType;
        this.remoteNumber = remoteNumber;
        this.description = description;
        this.secured = secured;
    }

    public String getSessionId() {
        return sessionId;
    }

    public UIEventType getEventType() {
        return eventType;
    }

    public String getRemoteNumber() {
        return remoteNumber;
    }

    public String getDescription() {
        return description;
    }

    public boolean isSecured() {
        return secured;
    }

    /** What the screens show of the event's call, or null once the call is released. */
    public ZangiAVSessionUI getSession() {
        // The lookup happens at call time, so an event read after its call is released yields null
        // rather than a stale session.
        AVSession session = AVSession.getSessionById(sessionId);
        return session == null ? null : session.toSessionUI();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sessionId);
        dest.writeSerializable(eventType);
        dest.writeString(remoteNumber);
        dest.writeString(description);
        // Written as 1 or 0, because the read side only tests for != 0.
        dest.writeInt(secured ? 1 : 0);
    }
}
