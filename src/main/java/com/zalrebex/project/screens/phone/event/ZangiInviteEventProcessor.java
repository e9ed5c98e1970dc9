/*
 * Deprecated callback contract handing an implementer the argument object of an invite event.
 */
package com.zalrebex.project.screens.phone.event;

import com.zalrebex.zangi.core.events.InviteEventArgs;

@Deprecated
public interface ZangiInviteEventProcessor {
    void processInviteEvent(InviteEventArgs evt);
}
