/*
 * Callback contract through which an implementer receives a proximity event reduced to one
 * boolean.
 */
package com.zalrebex.project.screens.phone.event;

public interface ProximityEventProcessor {
    void processProximityEvent(boolean value);
}
