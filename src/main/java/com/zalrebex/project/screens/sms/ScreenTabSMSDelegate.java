package com.zalrebex.project.screens.sms;

import com.zalrebex.project.screens.ExtendedBar;

/** What the chats tab tells its host: a long click started selection with this action bar. */
public interface ScreenTabSMSDelegate {
    void onItemLongClicked(ExtendedBar extendedBar);
}
