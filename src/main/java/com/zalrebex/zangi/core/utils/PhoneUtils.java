package com.zalrebex.zangi.core.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import com.zalrebex.zangi.core.services.impl.ConfigurationService;

/** Helpers for numbers and jids, and the signed-in user's name. */
public final class PhoneUtils {

    private PhoneUtils() {
    }

    /** The jid without its "@server" part; null stays null. */
    public static String removeServerSuffix(String jid) {
        if (jid == null) {
            return null;
        }
        int at = jid.indexOf('@');
        return at < 0 ? jid : jid.substring(0, at);
    }

    /** The jid without its leading '+' signs; null stays null. */
    public static String stripPrefixSymbols(String jid) {
        if (jid == null) {
            return null;
        }
        int start = 0;
        while (start < jid.length() && jid.charAt(start) == '+') {
            start++;
        }
        return jid.substring(start);
    }

    /** The signed-in user's username (their number), or defValue when none is stored. */
    public static String getUsername(String defValue) {
        return ConfigurationService.getInstance().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", defValue);
    }

    /** A service or short code number: fewer than 7 digits. */
    public static boolean isShortNumber(String number) {
        return number != null && number.replaceAll("\\D", "").length() < 7;
    }

    /** "widthxheight" of a map preview: half the screen width wide, half as high. */
    public static String getMapImageSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = Math.min(metrics.widthPixels, metrics.heightPixels) / 2;
        return width + "x" + width / 2;
    }
}
