/*
 * Stand-in for the native engine's message callback interface (see ZangiWrapper): the app receives
 * the lines other users send it through it.
 */
package com.zalrebex.zangi.core.wrapper;

import com.zalrebex.zangi.core.MessageEvent;

public interface MessageCallback {
    void onMessageEvent(MessageEvent e);
}
