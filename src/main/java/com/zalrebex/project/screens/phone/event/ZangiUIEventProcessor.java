package com.zalrebex.project.screens.phone.event;

import com.zalrebex.project.core.events.ZangiUIEventArgs;

public interface ZangiUIEventProcessor {
    void processUIEvent(ZangiUIEventArgs evt);
}
