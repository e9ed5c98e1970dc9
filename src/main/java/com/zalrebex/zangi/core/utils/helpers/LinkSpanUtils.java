package com.zalrebex.zangi.core.utils.helpers;

import android.text.SpannableString;
import android.text.style.URLSpan;
import android.text.util.Linkify;

/** Finds the links in message text. */
public final class LinkSpanUtils {

    private LinkSpanUtils() {
    }

    /** The web links of the text, in order; null for null text. */
    public static URLSpan[] getUrlSpans(String text) {
        if (text == null) {
            return null;
        }
        SpannableString spannable = new SpannableString(text);
        Linkify.addLinks(spannable, Linkify.WEB_URLS);
        return spannable.getSpans(0, spannable.length(), URLSpan.class);
    }
}
