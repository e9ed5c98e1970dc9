package com.zalrebex.zangi.core.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.impl.ConfigurationService;
import com.zalrebex.zangi.core.services.impl.ContactService;

import java.io.IOException;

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

    /** Whether a number belongs to an app user, as the server answers. */
    public enum ZangiStatus {
        ZANGI,
        NOT_ZANGI,
        /** The number cannot be a phone number. */
        INVALID,
        /** The server could not be asked. */
        NOT_CONNECTED
    }

    public interface ContactCheckListener {
        void onStatus(ZangiStatus status);
    }

    /**
     * Asks the server whether the number is an app user; the answer comes on the activity's main
     * thread (none once the activity is gone).
     */
    public static void checkZangiStatus(String number, ContactCheckListener callback, Activity activity) {
        new Thread(() -> {
            ZangiStatus status;
            if (toE164WithoutPlus(number, getDefaultZipCode(), false) == null) {
                status = ZangiStatus.INVALID;
            } else {
                try {
                    ServiceResult<Boolean> res = ContactService.getInstance().checkCallbackBalance(number, false);
                    status = res == null ? ZangiStatus.NOT_CONNECTED : Boolean.TRUE.equals(res.getBody()) ? ZangiStatus.ZANGI : ZangiStatus.NOT_ZANGI;
                } catch (IOException e) {
                    status = ZangiStatus.NOT_CONNECTED;
                }
            }
            ZangiStatus answer = status;
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(() -> callback.onStatus(answer));
            }
        }, "zangi-status").start();
    }

    /** The number belongs to an app user, as its stored entry says. */
    public static boolean isZangiNumber(String number) {
        if (number == null) {
            return false;
        }
        ContactNumber entry = ZangiEngine.getInstance().getMessageStorage().getContactNumber(number, null);
        return entry != null && entry.isZangi() == 1;
    }

    /** The signed-in user's number as shown to them. */
    public static String getDefaultDisplayName() {
        return getUsername("");
    }

    /** The calling code of the signed-in user's country (digits, e.g. "1"), or "" when unknown. */
    public static String getDefaultZipCode() {
        return ConfigurationService.getInstance().getString("ZIP_CODE.com.beint.zangi.core.c.b", "");
    }

    /** The calling code of a region (ISO code, e.g. "US" gives 1), 0 when unknown; libphonenumber knows them. */
    public static int getCountryCodeForRegion(String iso) {
        return PhoneNumberUtil.getInstance().getCountryCodeForRegion(iso);
    }

    /**
     * The number in international form, digits only: a leading '+' or "00" is dropped, and a
     * national number (leading '0') gets the calling code instead of its '0'. Null when no digits
     * remain. With withPlus the result starts with '+'.
     */
    public static String toE164WithoutPlus(String number, String zipCode, boolean withPlus) {
        if (number == null) {
            return null;
        }
        String trimmed = number.trim();
        boolean international = trimmed.startsWith("+") || trimmed.startsWith("00");
        String digits = trimmed.replaceAll("\\D", "");
        if (trimmed.startsWith("00")) {
            digits = digits.substring(2);
        }
        if (!international && digits.startsWith("0") && zipCode != null && !zipCode.isEmpty()) {
            digits = zipCode + digits.substring(1);
        }
        if (digits.isEmpty()) {
            return null;
        }
        return withPlus ? "+" + digits : digits;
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

    /** A number as shown: "+" and the number without its server suffix. */
    public static String getDisplayNumber(String jid) {
        String number = removeServerSuffix(jid);
        return number == null ? "" : "+" + stripPrefixSymbols(number);
    }

    /** The signed-in user's number, "" when none is stored. */
    public static String getCurrentUserNumber() {
        return getUsername("");
    }

    /** The number with a leading "+" (kept when it has one already). */
    public static String addPlusPrefix(String number) {
        if (number == null || number.startsWith("+")) {
            return number;
        }
        return "+" + number;
    }

    /** The wave of a voice message, sent as base64 text in msgInfo; the default wave when unreadable. */
    public static byte[] decodeVoiceThumb(String base64) {
        try {
            return Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return getDefaultVoiceThumb();
        }
    }

    /** A flat wave for a voice message that came without one. */
    public static byte[] getDefaultVoiceThumb() {
        byte[] wave = new byte[100];
        java.util.Arrays.fill(wave, (byte) 10);
        return wave;
    }
}
