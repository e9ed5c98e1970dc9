/*
 * Holds one mute-length choice: the title shown in the list, the MuteSetting.MuteType it stands
 * for, and whether it is selected. The fields are plain and start as null or false.
 */
package com.zalrebex.zangi.items;

import com.zalrebex.zangi.core.mute.MuteSetting;

/** One entry of the mute-length list. */
public class MuteItem {
    private String title;
    private MuteSetting.MuteType muteType;
    private boolean selected;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public MuteSetting.MuteType getMuteType() {
        return muteType;
    }

    public void setMuteType(MuteSetting.MuteType muteType) {
        this.muteType = muteType;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
