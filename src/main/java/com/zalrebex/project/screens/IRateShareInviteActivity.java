package com.zalrebex.project.screens;

/** The host of the rate/share/invite prompts: records what the user answered and when. */
public interface IRateShareInviteActivity {
    void saveState(int state, long currentTime, boolean isShowLater);
}
