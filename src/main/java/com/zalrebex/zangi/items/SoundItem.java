package com.zalrebex.zangi.items;

/** A sound choice of the notification settings: its name and whether it is the chosen one. */
public class SoundItem {
    private final String name;
    private final boolean selected;

    public SoundItem(String name, boolean selected) {
        this.name = name;
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }
}
