package com.zalrebex.zangi.managers;

import com.zalrebex.zangi.core.services.impl.ConfigurationService;

/** Per-chat notification switches, kept in the settings store; on unless switched off. */
public class NotificationSettings {

    public boolean isEnabled(String key) {
        return ConfigurationService.getInstance().getBoolean(key, true);
    }

    public void setEnabled(String key, boolean enabled) {
        ConfigurationService.getInstance().putBoolean(key, enabled);
    }
}
