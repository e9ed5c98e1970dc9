/*
 * Static helpers for views. The animator factories return property animators that are configured
 * but not started, so the caller starts, chains or cancels them. Two methods read theme dimensions
 * as pixels. The rest restyle text: they centre image spans, give views colour lists that differ
 * between enabled and disabled, and show a count of seconds as minutes and seconds. No state is
 * shared between calls.
 */
package com.zalrebex.project.utils;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

/** View animations of the project tree. Each returns the animator unstarted. */
public final class UIUtils {

    /** The theme's list row height (android:listPreferredItemHeight) in pixels. */
    public static int getListPreferredItemHeight(android.content.Context context) {
        // The true argument follows a theme reference through to the dimension it points to. The
        // cast truncates, so 48dp at density 1.33 (63.84px) gives 63, where getToolbarHeight's
        // rounding gives 64.
        android.util.TypedValue value = new android.util.TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, value, true);
        return (int) value.getDimension(context.getResources().getDisplayMetrics());
    }

    /**
     * Only the static methods are meant for use, so the class is never instantiated.
     */
    private UIUtils() {
    }

    /** Scales the view evenly on both axes. */
    public static ObjectAnimator scaleAnimation(View view, float from, float to, long duration) {
        // Both holders sit in one animator, so X and Y scale in step about the view's pivot. For
        // example, from 0 to 1 grows the view from nothing to full size.
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, from, to),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, from, to));
        animator.setDuration(duration);
        return animator;
    }

    public static ObjectAnimator translateXAnimation(View view, float from, float to, long duration) {
        // Translation is an offset in pixels from the view's laid-out position, so 0 means where
        // layout put it.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, from, to);
        animator.setDuration(duration);
        return animator;
    }

    public static ObjectAnimator translateYAnimation(View view, float from, float to, long duration) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, from, to);
        animator.setDuration(duration);
        return animator;
    }

    /** The theme's action bar height (android:actionBarSize) in pixels. */
    public static int getToolbarHeight(android.content.Context context) {
        android.util.TypedValue value = new android.util.TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true);
        // complexToDimensionPixelSize rounds to the nearest pixel and gives at least 1 for a
        // non-zero size. This differs from the truncation in getListPreferredItemHeight.
        return android.util.TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
    }

    /** Aligns the image spans within the first length chars to the centre of the line. */
    public static void setCentredSpan(int length, android.text.Spanned text) {
        // Only a Spannable can have its spans replaced in place, so any other Spanned is left as
        // it is.
        if (!(text instanceof android.text.Spannable)) {
            return;
        }
        android.text.Spannable spannable = (android.text.Spannable) text;
        // The end is clamped to the text length. getSpans returns every span that overlaps [0,
        // end), so with length 3 a span at 2..5 is changed too.
        int end = Math.min(length, spannable.length());
        for (android.text.style.ImageSpan span : spannable.getSpans(0, end, android.text.style.ImageSpan.class)) {
            int start = spannable.getSpanStart(span);
            int spanEnd = spannable.getSpanEnd(span);
            spannable.removeSpan(span);
            // An ImageSpan's alignment is fixed when it is built, so a new span with the same
            // drawable takes the old range. Whatever flags the old span had, the new one is
            // exclusive-exclusive.
            spannable.setSpan(new android.text.style.ImageSpan(span.getDrawable(), android.text.style.DynamicDrawableSpan.ALIGN_CENTER),
                    start, spanEnd, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /** Fades between the two alphas, back and forth until cancelled (a blink). */
    public static ObjectAnimator fadeAnimation(View view, float from, float to, long duration) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, from, to);
        animator.setDuration(duration);
        animator.setRepeatMode(ObjectAnimator.REVERSE);
        // With REVERSE and INFINITE the animation runs from→to, then to→from, and never ends, so
        // the caller must cancel it to stop the blink.
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        return animator;
    }

    /** Tints the button's background: enabledColor while enabled, disabledColor otherwise. */
    public static void setButtonTint(View button, android.content.Context context, int enabledColor, int disabledColor) {
        // A ColorStateList uses the first entry that matches. The empty set matches every state,
        // so it must come last or the disabled colour would always win.
        int[][] states = {{android.R.attr.state_enabled}, {}};
        // Both colours are resource ids, which are resolved here against the context.
        int[] colors = {androidx.core.content.ContextCompat.getColor(context, enabledColor), androidx.core.content.ContextCompat.getColor(context, disabledColor)};
        androidx.core.view.ViewCompat.setBackgroundTintList(button, new android.content.res.ColorStateList(states, colors));
    }

    /** Colours the text: enabledColor while enabled, disabledColor otherwise. */
    public static void setTextViewTint(android.widget.TextView view, android.content.Context context, int enabledColor, int disabledColor) {
        if (view == null || context == null) {
            return;
        }
        int[][] states = {{android.R.attr.state_enabled}, {}};
        int[] colors = {androidx.core.content.ContextCompat.getColor(context, enabledColor), androidx.core.content.ContextCompat.getColor(context, disabledColor)};
        view.setTextColor(new android.content.res.ColorStateList(states, colors));
    }

    /** Shows a voice message's length, given in seconds, as m:ss ("75" shows "1:15"). */
    public static void setHumanReadableDuration(String seconds, android.widget.TextView view) {
        if (view == null) {
            return;
        }
        long s;
        try {
            // Null becomes "", which fails parsing just as "1.5" or "abc" do, and the text is then
            // cleared. trim lets " 75 " parse.
            s = Long.parseLong(seconds == null ? "" : seconds.trim());
        } catch (NumberFormatException e) {
            view.setText("");
            return;
        }
        // Locale.US keeps the digits ASCII and %02d pads the seconds: 5 shows "0:05" and 3600
        // shows "60:00", because hours are not split out.
        view.setText(String.format(java.util.Locale.US, "%d:%02d", s / 60, s % 60));
    }
}
