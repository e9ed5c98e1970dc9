/*
 * Builds a small red rounded count label that attaches itself to one tab's custom view and stays
 * hidden until show is called. The constructor styles the label, looks up the tab and adds the
 * badge as a child of that tab's view. show makes the badge visible and can chain two animations,
 * one after the other. hide stops any running animation and takes the badge out of the layout.
 */
package com.zalrebex.project.extended;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

/**
 * A count badge on a tab of a TabLayout (unread chats, missed calls): a small round label added
 * to the tab's custom view, hidden until shown.
 */
public class BadgeView extends TextView {

    public BadgeView(Context context, TabLayout tabLayout, int tabIndex) {
        super(context);
        setTextColor(Color.WHITE);
        setTextSize(11);
        setGravity(Gravity.CENTER);
        // Padding and corner radius are in dp, scaled by screen density: at density 2, the 4 dp
        // padding becomes 8 pixels and the 10 dp corner becomes 20 pixels.
        int pad = (int) (4 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, 0, pad, 0);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        background.setCornerRadius(10 * context.getResources().getDisplayMetrics().density);
        setBackground(background);
        setVisibility(View.GONE);
        TabLayout.Tab tab = tabLayout.getTabAt(tabIndex);
        View tabView = tab == null ? null : tab.getCustomView();
        // An index with no tab, or a tab whose custom view is not a ViewGroup, fails the
        // constructor, because the badge would have nowhere to be added.
        if (!(tabView instanceof ViewGroup)) {
            throw new IllegalArgumentException("tab " + tabIndex + " has no custom view");
        }
        ((ViewGroup) tabView).addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Shows the badge with the first animation, then plays the second. */
    public void show(Animation in, final Animation after) {
        setVisibility(View.VISIBLE);
        // With no entry animation the badge simply appears, and the follow-up animation is not
        // played.
        if (in == null) {
            return;
        }
        in.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The second animation starts only after the first ends, so the two run in
                // sequence rather than together.
                if (after != null) {
                    startAnimation(after);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(in);
    }

    public void hide() {
        // Stops any show animation still running before the badge leaves the layout.
        clearAnimation();
        setVisibility(View.GONE);
    }
}
