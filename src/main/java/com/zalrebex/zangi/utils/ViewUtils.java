package com.zalrebex.zangi.utils;

import android.view.View;
import android.widget.TextView;

/** Sets up the keys of the dialer keypad. */
public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * A digit key: it shows its digit (its letters go to its description), carries its key code
     * as tag and reports taps to the listener.
     */
    public static void setupDialButton(View root, int id, String digit, String letters, int code, View.OnClickListener listener) {
        View key = root.findViewById(id);
        if (key == null) {
            return;
        }
        if (key instanceof TextView) {
            ((TextView) key).setText(digit);
        }
        key.setContentDescription(letters.isEmpty() ? digit : digit + " " + letters);
        setupButton(root, id, code, listener);
    }

    /** A key that carries its key code as tag and reports taps to the listener. */
    public static void setupButton(View root, int id, int code, View.OnClickListener listener) {
        View key = root.findViewById(id);
        if (key != null) {
            key.setTag(code);
            key.setOnClickListener(listener);
        }
    }
}
