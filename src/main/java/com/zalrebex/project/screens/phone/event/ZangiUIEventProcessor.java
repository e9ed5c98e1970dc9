/*
 * Callback contract handing an implementer the argument object of a UI event.
 */
package com.zalrebex.project.screens.phone.event;

import com.zalrebex.zangi.core.events.ZangiUIEventArgs;

public interface ZangiUIEventProcessor {
    void processUIEvent(ZangiUIEventArgs evt);
}
