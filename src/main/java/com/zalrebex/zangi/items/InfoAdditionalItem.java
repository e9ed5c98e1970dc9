/*
 * Builds a two-line row in code: a vertical LinearLayout holding a title TextView above a
 * description TextView, with setters that change their text.
 */
package com.zalrebex.zangi.items;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A row of an info screen: a title over a description. */
public class InfoAdditionalItem extends LinearLayout {
    private final TextView title;
    private final TextView description;

    public InfoAdditionalItem(Context context) {
        super(context);
        setOrientation(VERTICAL);
        title = new TextView(context);
        description = new TextView(context);
        // The add order sets the stacking: the title goes first, so it sits above the description.
        addView(title);
        addView(description);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setDescription(String text) {
        description.setText(text);
    }
}
