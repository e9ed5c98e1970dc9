/*
 * Serializable holder for one configuration entry: a label and a description, plus a key-value
 * pair. All four are plain strings that start as null and are set and read through accessors with
 * no checks.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import java.io.Serializable;

public class ConfigItem implements Serializable {
    private String label;
    private String description;
    private String configKey;
    private String configValue;

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public String getConfigKey() {
        return configKey;
    }

    public void setConfigKey(String key) {
        this.configKey = key;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getConfigValue() {
        return configValue;
    }

    public void setConfigValue(String value) {
        this.configValue = value;
    }
}
