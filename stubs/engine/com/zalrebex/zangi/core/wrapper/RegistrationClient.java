/*
 * Stand-in for the native engine's registration client (see ZangiWrapper): connects the signalling
 * link to the server replacement on this machine and logs in. The host and ports that the app
 * passes are those of the real product and are not used.
 */
package com.zalrebex.zangi.core.wrapper;

public class RegistrationClient {
    private String username;
    private String password;

    /** Opens the link and sends the login; the outcome arrives as an RtmpEvent. */
    public boolean connect(String host, int port, String udid, String sipHost, String username, String password,
                           int startCount, int sessionCount, boolean showOnlineStatus, boolean useCall, boolean inBackground) {
        this.username = username;
        this.password = password;
        return ZangiWrapper.open(username, password);
    }

    /** Opens a new link with the credentials of the last connect. */
    public boolean reconnect(int port) {
        return username != null && ZangiWrapper.open(username, password);
    }

    public void disconnect(boolean destroy) {
        ZangiWrapper.stop();
        if (destroy) {
            username = null;
            password = null;
        }
    }
}
