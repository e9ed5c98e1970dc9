/*
 * Builds a white band in code, with the result text on the left and two 40 dp arrow buttons on the
 * right. Arrow taps go to a delegate that is held only weakly. Callers turn each arrow on or off,
 * and a disabled arrow is drawn at 30% opacity. show clears the text and raises the band above its
 * siblings.
 */
package com.zalrebex.project.bottomPanel;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.upcosystems.upco.R;

import java.lang.ref.WeakReference;

/**
 * Band shown at the bottom of a chat while its messages are searched: the result counter and the
 * up / down arrows that step through the results.
 */
public class BottomSearchView extends FrameLayout {

    public interface BottomSearchViewDelegate {
        void arrowUpClick();

        void arrowDownClick();

        void backFromSearch();
    }

    /**
     * A weak reference: the band does not keep the delegate alive, and once the delegate is
     * collected, arrow taps do nothing.
     */
    private WeakReference<BottomSearchViewDelegate> delegate;
    private final TextView searchResultInfo;
    private final ImageView arrowUp;
    private final ImageView arrowDown;

    public BottomSearchView(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        searchResultInfo = new TextView(context);
        searchResultInfo.setTextColor(Color.BLACK);
        // The result text is left-aligned and vertically centred, 16 dp in from the edge.
        LayoutParams infoParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        infoParams.leftMargin = dp(16);
        addView(searchResultInfo, infoParams);

        LinearLayout arrows = new LinearLayout(context);
        arrows.setOrientation(LinearLayout.HORIZONTAL);
        arrowUp = new ImageView(context);
        arrowUp.setImageResource(android.R.drawable.arrow_up_float);
        arrowUp.setOnClickListener(v -> {
            BottomSearchViewDelegate d = getDelegate();
            if (d != null) {
                d.arrowUpClick();
            }
        });
        arrowDown = new ImageView(context);
        arrowDown.setImageResource(android.R.drawable.arrow_down_float);
        arrowDown.setOnClickListener(v -> {
            BottomSearchViewDelegate d = getDelegate();
            if (d != null) {
                d.arrowDownClick();
            }
        });
        arrows.addView(arrowUp, new LinearLayout.LayoutParams(dp(40), dp(40)));
        arrows.addView(arrowDown, new LinearLayout.LayoutParams(dp(40), dp(40)));
        LayoutParams arrowsParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        arrowsParams.rightMargin = dp(8);
        addView(arrows, arrowsParams);
        // Both arrows start disabled until a caller enables them.
        disableSearchArrowButtons();
    }

    private BottomSearchViewDelegate getDelegate() {
        // Null when no delegate was set or its referent has been collected; the click handlers
        // check for this.
        return delegate == null ? null : delegate.get();
    }

    public void setDelegate(WeakReference<BottomSearchViewDelegate> delegate) {
        this.delegate = delegate;
    }

    public TextView getSearchResultInfo() {
        return searchResultInfo;
    }

    public void show() {
        // Empties the previous counter before the band becomes visible; bringToFront then draws
        // it, and lets it take touches, above its siblings in the parent.
        searchResultInfo.setText("");
        setVisibility(VISIBLE);
        bringToFront();
    }

    public void showSearchResultInfoText(String text) {
        searchResultInfo.setText(text);
    }

    public void disableSearchArrowButtons() {
        setArrow(arrowUp, false);
        setArrow(arrowDown, false);
    }

    public void enableSearchArrowUpButton() {
        setArrow(arrowUp, true);
    }

    public void enableSearchArrowDownButton() {
        setArrow(arrowDown, true);
    }

    public void enableSearchUpButton(Object searchBy) {
        setArrow(arrowUp, true);
    }

    public void disableSearchUpButton(Object searchBy) {
        setArrow(arrowUp, false);
    }

    public void enableSaerchDownButton(Object searchBy) {
        setArrow(arrowDown, true);
    }

    public void disableSearchDownButton(Object searchBy) {
        setArrow(arrowDown, false);
    }

    /**
     * Disabling an arrow stops its clicks and dims it, and enabling it restores full opacity.
     */
    private static void setArrow(ImageView arrow, boolean enabled) {
        arrow.setEnabled(enabled);
        arrow.setAlpha(enabled ? 1f : 0.3f);
    }

    private int dp(int v) {
        // Converts dp to pixels with the display density and truncates the result: 40 dp at
        // density 2.625 is 105 px.
        return (int) (v * getResources().getDisplayMetrics().density);
    }
}
