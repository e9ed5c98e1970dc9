/*
 * Builds a horizontal bar in code from an ordered tag-to-icon map and routes every tap through one
 * private click method to a single delegate. The buttons map is filled once in the constructor and
 * lets callers later show or hide a button by its tag. The bar starts hidden and is toggled with
 * show and hide, while the count text is only stored and read back as a string.
 */
package com.zalrebex.project.screens;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zalrebex.project.R;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The action bar shown over the chat toolbar while messages are selected: a close button, the
 * number selected, and one button per action (tag -> icon, in the map's order). A tap hands the
 * tag to the delegate; the close button hands 0.
 */
public class ExtendedBar extends LinearLayout {

    /**
     * Implemented by the bar's owner; it receives the tag of the tapped button, or 0 for close.
     */
    public interface ExtendedBarDelegate {
        void buttonsClick(int id);
    }

    private final TextView countView;
    /**
     * Filled once in the constructor; lookups by tag drive the per-button visibility toggle.
     */
    private final Map<Integer, View> buttons = new HashMap<>();
    /**
     * May stay null, and taps are then dropped.
     */
    private ExtendedBarDelegate delegate;

    public ExtendedBar(Context context, LinkedHashMap<Integer, Integer> buttonIcons) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
        setVisibility(View.GONE);
        // 48dp converted to pixels and truncated: at density 2.0 each square button is 96 px.
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);

        ImageView close = new ImageView(context);
        close.setImageResource(R.drawable.ic_close_action);
        close.setScaleType(ImageView.ScaleType.CENTER);
        close.setOnClickListener(v -> click(0));
        addView(close, new LayoutParams(size, size));

        countView = new TextView(context);
        countView.setTextColor(ContextCompat.getColor(context, R.color.color_white));
        // Zero width with weight 1 lets the count take the leftover width, which pushes the action
        // buttons to the right end.
        addView(countView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        for (Map.Entry<Integer, Integer> entry : buttonIcons.entrySet()) {
            Integer tag = entry.getKey();
            // An entry with a null tag or icon adds no button and no map entry.
            if (tag == null || entry.getValue() == null) {
                continue;
            }
            ImageView button = new ImageView(context);
            button.setImageResource(entry.getValue());
            button.setScaleType(ImageView.ScaleType.CENTER);
            button.setTag(tag);
            button.setOnClickListener(v -> click(tag));
            addView(button, new LayoutParams(size, size));
            // Action views come after close and count, in the map's iteration order.
            buttons.put(tag, button);
        }
    }

    private void click(int id) {
        if (delegate != null) {
            delegate.buttonsClick(id);
        }
    }

    public void setDelegate(ExtendedBarDelegate delegate) {
        this.delegate = delegate;
    }

    public String getCount() {
        return countView.getText().toString();
    }

    public void setCount(String count) {
        countView.setText(count);
    }

    /**
     * bringToFront raises the bar above the sibling views in its parent, so it covers them.
     */
    public void show() {
        setVisibility(View.VISIBLE);
        bringToFront();
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    /** Shows or hides the button with the given tag (info, copy or reply). */
    public void isShowInfoOrCopyOrReplyButton(boolean show, int tag) {
        // A tag with no button does nothing.
        View button = buttons.get(tag);
        if (button != null) {
            button.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
