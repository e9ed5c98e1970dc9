package com.zalrebex.project.utils;

import com.zalrebex.zangi.core.utils.PhoneUtils;

/** Countries of phone numbers. */
public final class CountryListUtils {
    private static final CountryListUtils INSTANCE = new CountryListUtils();

    private CountryListUtils() {
    }

    public static CountryListUtils getInstance() {
        return INSTANCE;
    }

    /**
     * The calling code that completes the number: a national number (no '+' or "00") is in the
     * user's own country, whose code is returned; an international one carries its own, so "" is.
     */
    public String getCountryCodeFromNumber(String number) {
        if (number == null || number.trim().startsWith("+") || number.trim().startsWith("00")) {
            return "";
        }
        return PhoneUtils.getDefaultZipCode();
    }
}
