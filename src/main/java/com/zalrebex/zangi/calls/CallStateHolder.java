/*
 * A process-wide flag with static access. Being volatile, a write on one thread is seen by reads
 * on any other.
 */
package com.zalrebex.zangi.calls;

/** Whether a call screen is up. */
public final class CallStateHolder {
    private static volatile boolean active;

    private CallStateHolder() {
    }

    public static boolean isActive() {
        return active;
    }

    public static void setActive(boolean value) {
        active = value;
    }
}
