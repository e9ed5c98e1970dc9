/*
 * Stand-in for the native engine's listener of typed responses (see ZangiWrapper): the app hears
 * through it the JSON answer of the type it waits for.
 */
package com.zalrebex.zangi.core.wrapper;

public interface MessageListener {
    void onMessage(String typ, String json);
}
