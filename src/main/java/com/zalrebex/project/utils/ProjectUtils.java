package com.zalrebex.project.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.TextView;

import com.zalrebex.zangi.MainApplication;

import java.util.Locale;

/** Small screen and text helpers of the project tree. */
public final class ProjectUtils {

    /**
     * A number's label as the user reads it: a phone type code ("2") gives the type's name
     * ("Mobile"), another label stays as it is, and none gives "Mobile".
     */
    public static String localisationLabels(String label, Context context) {
        if (label == null || label.isEmpty()) {
            return context.getString(com.upcosystems.upco.R.string.title_mobile);
        }
        try {
            return android.provider.ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), Integer.parseInt(label), "").toString();
        } catch (NumberFormatException e) {
            return label;
        }
    }

    private ProjectUtils() {
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /** The full display size in pixels (including system bars): width, height. */
    public static int[] getRealSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        if (wm != null) {
            wm.getDefaultDisplay().getRealSize(size);
        } else {
            DisplayMetrics m = context.getResources().getDisplayMetrics();
            size.set(m.widthPixels, m.heightPixels);
        }
        return new int[]{size.x, size.y};
    }

    public static int[] getScreenWithAndHeigth() {
        return getRealSize(MainApplication.getMainContext());
    }

    /** A length in milliseconds as whole seconds, rounded to the nearest. */
    public static int roundDuration(long millis) {
        return (int) Math.round(millis / 1000.0);
    }

    public static void highlightText(TextView view, CharSequence text, String highlight) {
        highlightText(view, text, highlight, TextView.BufferType.NORMAL);
    }

    /**
     * Shows text in the view, with every case-insensitive occurrence of highlight (when not empty)
     * on a coloured background.
     */
    public static void highlightText(TextView view, CharSequence text, String highlight, TextView.BufferType type) {
        if (view == null) {
            return;
        }
        if (text == null || highlight == null || highlight.isEmpty()) {
            view.setText(text, type);
            return;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        String lower = text.toString().toLowerCase(Locale.getDefault());
        String key = highlight.toLowerCase(Locale.getDefault());
        for (int i = lower.indexOf(key); i >= 0; i = lower.indexOf(key, i + key.length())) {
            builder.setSpan(new BackgroundColorSpan(Color.YELLOW), i, i + key.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(builder, TextView.BufferType.SPANNABLE);
    }
}
