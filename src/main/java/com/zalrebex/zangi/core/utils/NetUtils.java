/*
 * Asks the system ConnectivityManager, through the application context, about the active network
 * and sorts it into reachability kinds. A missing manager, no active network and a disconnected
 * network are all treated as unreachable. Mobile networks are told apart by their radio subtype. A
 * stored setting separately gives the user's low data usage choice.
 */
package com.zalrebex.zangi.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;

/** The kind of network the device is on. */
public final class NetUtils {

    public enum NetworkType {
        TBINotReachable(0),
        TBIReachableViaWiFi(1),
        TBIReachableVia2G(2),
        TBIReachableVia3G(3),
        TBIReachableVia4G(4);

        /**
         * Each constant's code follows its generation, from 0 for unreachable up to 4 for 4G.
         */
        private final int code;

        NetworkType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private NetUtils() {
    }

    /** The ConnectivityManager TYPE_ of the active network (TYPE_WIFI, TYPE_MOBILE...), -1 without one. */
    public static int getConnectionType() {
        ConnectivityManager cm = (ConnectivityManager) MainApplication.getMainContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null manager and no active network both end as not connected below.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info == null || !info.isConnected() ? -1 : info.getType();
    }

    public static NetworkType getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) MainApplication.getMainContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NetworkType.TBINotReachable;
        }
        // Any type other than TYPE_MOBILE, Ethernet for example, is reported as the Wi-Fi value.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return NetworkType.TBIReachableViaWiFi;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NetworkType.TBIReachableVia2G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
                return NetworkType.TBIReachableVia4G;
            // Any subtype not listed counts as 3G, including unknown ones; NETWORK_TYPE_UMTS, for
            // example, gives TBIReachableVia3G.
            default:
                return NetworkType.TBIReachableVia3G;
        }
    }

    /** The user chose low data usage: media other than voice is not downloaded by itself. */
    public static boolean isLowDataUsage() {
        // A missing setting counts as false, so low data usage is off by default.
        return ConfigurationService.getInstance().getBoolean("LOW_DATA_USAGE", false);
    }
}
