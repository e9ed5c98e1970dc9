package com.zalrebex.zangi.managers;

import com.zalrebex.zangi.core.services.impl.ConfigurationService;
import com.zalrebex.zangi.core.utils.PreferenceUtils;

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

    /** An app-wide notification setting as the notification settings screen stores it; on unless switched off. */
    public Boolean getDefaultNotificationStatus(String key) {
        return PreferenceUtils.getBoolean(key, true);
    }
}
