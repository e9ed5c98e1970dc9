package com.zalrebex.project.core.utils;

import com.zalrebex.zangi.core.utils.PhoneUtils;

/** Number helpers of the project tree. */
public final class ZangiEngineUtils {

    private ZangiEngineUtils() {
    }

    /** The user's country calling code, or defValue when none is stored. */
    public static String getZipCode(String defValue) {
        String zip = PhoneUtils.getDefaultZipCode();
        return zip == null || zip.isEmpty() ? defValue : zip;
    }

    /** The user's country calling code, or "" when none is stored. */
    public static String getZipCode() {
        return getZipCode("");
    }

    /** See PhoneUtils.toE164WithoutPlus. */
    public static String getE164WithoutPlus(String number, String zipCode, boolean withPlus) {
        return PhoneUtils.toE164WithoutPlus(number, zipCode, withPlus);
    }

    /** As getE164WithoutPlus, but a short (service) number stays as it is. */
    public static String getE164WithoutPlusAndShortNumbers(String number, String zipCode) {
        return PhoneUtils.isShortNumber(number) ? number : PhoneUtils.toE164WithoutPlus(number, zipCode, false);
    }

    /** The number of a jid: without server suffix and leading '+'. */
    public static String getNumberFromJid(String jid) {
        return jid == null ? null : PhoneUtils.stripPrefixSymbols(PhoneUtils.removeServerSuffix(jid));
    }

    /** The number of a jid with a leading '+'. */
    public static String getNumberFromJidWithPlus(String jid) {
        String number = getNumberFromJid(jid);
        return number == null ? null : "+" + number;
    }

    /** The signed-in user's number (their username), or "" before sign-in. */
    public static String getCurrentRegisteredUserId() {
        return PhoneUtils.getUsername("");
    }

    /** The signed-in user's number, or defValue before sign-in. */
    public static String getCurrentRegisteredUserId(String defValue) {
        return PhoneUtils.getUsername(defValue);
    }
}
