package com.zalrebex.zangi.core.model.http;

/** Audio processing settings of calls. */
public class AudioProcessSettings {
    /** When true a headset does not take over the call audio route. */
    public boolean headsetOff;
}
