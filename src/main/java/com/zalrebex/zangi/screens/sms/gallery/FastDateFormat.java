package com.zalrebex.zangi.screens.sms.gallery;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** A date format for one pattern and locale that may be shared between threads. */
public class FastDateFormat {

    private final SimpleDateFormat format;

    private FastDateFormat(String pattern, Locale locale) {
        format = new SimpleDateFormat(pattern, locale);
    }

    public static FastDateFormat getInstance(String pattern, Locale locale) {
        return new FastDateFormat(pattern, locale);
    }

    public synchronized String format(Date date) {
        return format.format(date);
    }
}
