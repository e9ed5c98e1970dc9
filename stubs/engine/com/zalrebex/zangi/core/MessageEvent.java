/*
 * Stand-in for the native engine's message record (see ZangiWrapper): one line that another user
 * (or the server, for group commands and refusals) sent to this user over the signalling
 * connection, handed to the app's MessageCallback.
 */
package com.zalrebex.zangi.core;

public class MessageEvent {
    /** The "cmd" of the line: "message", "typing", a group command, "error" … */
    public final String cmd;
    /** The sender ("from"); null for a line the server itself sent. */
    public final String from;
    /** The whole line, a JSON object. */
    public final String json;

    public MessageEvent(String cmd, String from, String json) {
        this.cmd = cmd;
        this.from = from;
        this.json = json;
    }
}
