package com.zalrebex.zangi.items;

/** One row of the functionality switcher: a feature's name and whether it is on. */
public class FeatureSwitchItem {
    private String name;
    private boolean enabled;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
