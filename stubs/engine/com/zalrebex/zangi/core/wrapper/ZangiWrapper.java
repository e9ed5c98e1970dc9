/*
 * Stand-in for the native engine's Java wrapper (the app reaches its signalling and media engine
 * through these static calls). It talks to the server replacement (stubs/server) on this machine;
 * getUrlByType answers addresses there.
 */
package com.zalrebex.zangi.core.wrapper;

import com.zalrebex.project.core.configfile.UrlConfigType;

public class ZangiWrapper {

    /** Port of the server replacement on 127.0.0.1, from the system property upco.server.port. */
    private static String serverPort() {
        return System.getProperty("upco.server.port", "8880");
    }

    /**
     * The address of a server operation, by UrlConfigType ordinal: http://127.0.0.1:port/NAME.
     * The map key type answers "" (no map service here).
     */
    public static String getUrlByType(int type) {
        UrlConfigType configType = UrlConfigType.values()[type];
        if (configType == UrlConfigType.GOOGLE_MAP_KAY) {
            return "";
        }
        return "http://127.0.0.1:" + serverPort() + "/" + configType.name();
    }
}
