package com.zalrebex.zangi.core.utils;

import com.zalrebex.zangi.core.model.http.AudioProcessSettings;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;

/** The audio processing settings of calls, read from the settings store. */
public final class AudioSettingsProvider {
    private AudioSettingsProvider() {
    }

    public static AudioProcessSettings getSettings() {
        AudioProcessSettings settings = new AudioProcessSettings();
        settings.headsetOff = ConfigurationService.getInstance().getBoolPref("AUDIO_HEADSET_OFF", false);
        return settings;
    }
}
