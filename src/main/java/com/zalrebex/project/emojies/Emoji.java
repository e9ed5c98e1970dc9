package com.zalrebex.project.emojies;

import android.graphics.Paint;

/**
 * Emoji in typed or pasted text. The system font draws emoji, so the text is kept as it is; the
 * font metrics and size are those of the field it goes into.
 */
public final class Emoji {

    private Emoji() {
    }

    public static CharSequence replaceEmoji(CharSequence text, Paint.FontMetricsInt fontMetrics, int size, boolean createNew) {
        if (text == null) {
            return "";
        }
        return createNew ? new StringBuilder(text) : text;
    }
}
