package com.zalrebex.zangi.items;

/** A signalling server host that the debug server list offers. */
public class ServerItem {
    private String host;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }
}
