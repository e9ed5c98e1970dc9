package com.zalrebex.zangi.managers;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;

/** Per-chat notification switches, kept in the settings store; on unless switched off. */
public class NotificationSettings {

    public boolean isEnabled(String key) {
        return ConfigurationService.getInstance().getBoolean(key, true);
    }

    public void setEnabled(String key, boolean enabled) {
        ConfigurationService.getInstance().putBoolean(key, enabled);
    }

    /** The chat's own switch, or null while it has none (the default then applies). */
    public Boolean getNotificationStatus(String key) {
        ConfigurationService settings = ConfigurationService.getInstance();
        boolean value = settings.getBoolean(key, true);
        return value == settings.getBoolean(key, false) ? value : null;
    }

    public void insertNotificationStatus(String key, boolean enabled) {
        setEnabled(key, enabled);
    }

    /** An app-wide notification setting from the stored settings; on unless switched off. */
    public Boolean getDefaultNotificationStatus(String key) {
        return ZangiEngine.getInstance().getMessageStorage().getBooleanSetting(key, true);
    }
}
