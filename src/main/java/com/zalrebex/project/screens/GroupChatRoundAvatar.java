/*
 * Assembles a vertical cell in code: a frame holding the avatar with a small badge over its
 * bottom-end corner, and a single-line name beneath. All three views are public, so the owner
 * fills in the image and the name and shows the badge, which starts hidden.
 */
package com.zalrebex.project.screens;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.project.R;

/** A picked member in the member strip of a picker: round avatar, remove mark, name below. */
public class GroupChatRoundAvatar extends LinearLayout {
    public final AvatarImageView avatarImageView;
    public final ImageView deleteImage;
    public final TextView contactName;

    public GroupChatRoundAvatar(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        int size = dp(48);
        setPadding(dp(6), dp(4), dp(6), dp(4));
        FrameLayout avatarFrame = new FrameLayout(context);
        avatarImageView = new AvatarImageView(context);
        avatarFrame.addView(avatarImageView, new FrameLayout.LayoutParams(size, size));
        deleteImage = new ImageView(context);
        deleteImage.setImageResource(R.drawable.ic_selected_check_box);
        deleteImage.setVisibility(View.GONE);
        // An 18dp square anchored to the bottom-end corner of the 48dp frame, so it overlaps the
        // avatar.
        avatarFrame.addView(deleteImage, new FrameLayout.LayoutParams(dp(18), dp(18), Gravity.END | Gravity.BOTTOM));
        addView(avatarFrame, new LayoutParams(size, size));
        contactName = new TextView(context);
        contactName.setSingleLine(true);
        contactName.setEllipsize(TextUtils.TruncateAt.END);
        // Names wider than 64dp are cut off with an ellipsis at the end.
        contactName.setMaxWidth(dp(64));
        contactName.setTextSize(12f);
        addView(contactName, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Rounds to the nearest pixel: at density 2.625, 6dp gives 15.75, which is stored as 16.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
