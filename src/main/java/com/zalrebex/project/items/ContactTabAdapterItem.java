/*
 * Builds one contact list row in code as a horizontal layout: an optional check box, a 40 dp
 * avatar, and a vertical column that holds the name. Parts used by only some rows are created and
 * added the first time their getX method is called: the invite label, section letter, search-match
 * text, selected mark, separator and progress spinner. Each matching getMX returns the field as it
 * stands, which is null if the part was never made. setSingleLetter switches a row between header
 * and contact form, and the configureItem overloads fill the own-account and action rows.
 * startAnimation and stopAnimation swap the invite label for a spinner while an invite runs.
 */
package com.zalrebex.project.items;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrebex.project.R;
import com.zalrebex.project.managers.ContactsManagerHelper;
import com.zalrebex.project.screens.contacts.ScreenTabContacts;

/**
 * One row of the contact list: avatar, name (or the name with the search key marked), an invite
 * label, a selection mark and, in the picker screens, a check box; or, as a section header, only
 * its letter. Parts that a row type does not use are made on first use (getX), and getMX returns
 * the part only if it was made.
 */
public class ContactTabAdapterItem extends LinearLayout implements ILoadingView {

    /** The avatar; loadAvatar shows a contact's address-book photo or the default avatar. */
    public static class AvatarView extends ImageView {
        public AvatarView(Context context) {
            super(context);
        }

        public void loadAvatar(String identifier) {
            // Asks for a photo as tall as the avatar's layout height, which is 40 dp once the row
            // has added it. Without layout params the size is 0, and the helper then returns the
            // photo unscaled. A non-numeric identifier, or a contact with no photo, falls back to
            // the default avatar.
            int size = getLayoutParams() != null ? getLayoutParams().height : 0;
            Bitmap bitmap = ContactsManagerHelper.INSTANCE.getPhotoBitmap(identifier, size);
            if (bitmap != null) {
                setImageBitmap(bitmap);
            } else {
                setImageResource(R.drawable.ic_default_contact_avatar);
            }
        }
    }

    /** The picker check box. */
    public static class CheckView extends CheckBox {
        public CheckView(Context context) {
            super(context);
            // The box can be neither clicked nor focused, so taps and focus go to the row; it only
            // shows the state set through setCheked.
            setClickable(false);
            setFocusable(false);
        }

        public void setCheked(boolean checked) {
            setChecked(checked);
        }
    }

    public final AvatarView imageView;
    public final TextView textView;
    private final LinearLayout nameColumn;
    private TextView mLabelTextView;
    private TextView mLetterTextView;
    private TextView mSearchTextView;
    private ImageView mSelectedImageView;
    private View mSeperatorLineView;
    private TextView mTvTapToSelect;
    private CheckView checkBox;
    private ProgressBar progressBar;
    /**
     * The adapter sets and reads this value; the row itself never branches on it.
     */
    private int viewType;
    /**
     * Set by setIsInviteFreand and never cleared here; it keeps stopAnimation from bringing the
     * invite label back.
     */
    private boolean inviteFriend;

    public ContactTabAdapterItem(Context context, ScreenTabContacts.ForWhichScreen forWhichScreen) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = dp(12);
        setPadding(pad, dp(6), pad, dp(6));
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Only picker screens get a check box. A null screen, the contacts tab and the forward
        // screen leave checkBox null, and the later uses in this class check for that.
        if (forWhichScreen != null && forWhichScreen != ScreenTabContacts.ForWhichScreen.CONTACTS_TAB
                && forWhichScreen != ScreenTabContacts.ForWhichScreen.FORWARD_SCREEN) {
            checkBox = new CheckView(context);
            addView(checkBox);
        }
        imageView = new AvatarView(context);
        LayoutParams avatarParams = new LayoutParams(dp(40), dp(40));
        avatarParams.rightMargin = dp(12);
        addView(imageView, avatarParams);
        nameColumn = new LinearLayout(context);
        nameColumn.setOrientation(VERTICAL);
        // A width of 0 with weight 1 lets the name column take all the width left over after the
        // avatar and any trailing parts.
        addView(nameColumn, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        textView = new TextView(context);
        textView.setTextSize(16f);
        textView.setSingleLine(true);
        nameColumn.addView(textView);
    }

    /**
     * Converts dp to pixels with rounding: 12 dp at density 1.5 gives 18 pixels.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public CheckView getCheckBox() {
        return checkBox;
    }

    public TextView getLabelTextView() {
        if (mLabelTextView == null) {
            mLabelTextView = new TextView(getContext());
            mLabelTextView.setText(R.string.invite);
            mLabelTextView.setTextColor(getResources().getColor(R.color.app_main_color));
            mLabelTextView.setPadding(dp(8), dp(4), dp(8), dp(4));
            // The label is added as the last child at the time of the first call, so it sits after
            // every part created before it.
            addView(mLabelTextView);
        }
        return mLabelTextView;
    }

    public TextView getMLabelTextView() {
        return mLabelTextView;
    }

    public TextView getLetterTextView() {
        if (mLetterTextView == null) {
            mLetterTextView = new TextView(getContext());
            mLetterTextView.setTextSize(14f);
            mLetterTextView.setTextColor(getResources().getColor(R.color.app_main_color));
            // Index 0 puts the letter before the check box and the avatar, and full width lets a
            // header span the whole row.
            addView(mLetterTextView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        return mLetterTextView;
    }

    public TextView getMLetterTextView() {
        return mLetterTextView;
    }

    public TextView getSearchTextView() {
        if (mSearchTextView == null) {
            mSearchTextView = new TextView(getContext());
            mSearchTextView.setTextSize(16f);
            mSearchTextView.setSingleLine(true);
            // Goes into the name column below the name, not into the row itself.
            nameColumn.addView(mSearchTextView);
        }
        return mSearchTextView;
    }

    public TextView getMSearchTextView() {
        return mSearchTextView;
    }

    public ImageView getSelectedImageView() {
        if (mSelectedImageView == null) {
            mSelectedImageView = new ImageView(getContext());
            mSelectedImageView.setImageResource(R.drawable.ic_selected_check_box);
            addView(mSelectedImageView, new LayoutParams(dp(24), dp(24)));
        }
        return mSelectedImageView;
    }

    public ImageView getMSelectedImageView() {
        return mSelectedImageView;
    }

    public View getSeperatorLineView() {
        if (mSeperatorLineView == null) {
            mSeperatorLineView = new View(getContext());
            // The separator is 1 pixel high, not 1 dp, and sits inside the name column.
            nameColumn.addView(mSeperatorLineView, new LayoutParams(LayoutParams.MATCH_PARENT, 1));
        }
        return mSeperatorLineView;
    }

    public View getMSeperatorLineView() {
        return mSeperatorLineView;
    }

    public TextView getMTvTapToSelect() {
        return mTvTapToSelect;
    }

    /**
     * A header row shows only its text (getLetterTextView); other rows show avatar and name.
     */
    public void setSingleLetter(boolean singleLetter) {
        // One visibility value covers the avatar, the name column and the check box: GONE for a
        // header, VISIBLE otherwise.
        int rowParts = singleLetter ? GONE : VISIBLE;
        imageView.setVisibility(rowParts);
        nameColumn.setVisibility(rowParts);
        if (checkBox != null) {
            checkBox.setVisibility(rowParts);
        }
        // A header also hides the invite label and the selected mark if they exist. Switching back
        // to a contact row hides only the letter, so the label and mark stay hidden until shown
        // again.
        if (singleLetter) {
            getLetterTextView().setVisibility(VISIBLE);
            if (mLabelTextView != null) {
                mLabelTextView.setVisibility(GONE);
            }
            if (mSelectedImageView != null) {
                mSelectedImageView.setVisibility(GONE);
            }
        } else if (mLetterTextView != null) {
            mLetterTextView.setVisibility(GONE);
        }
    }

    /** The invite friends row: its label starts and stops the progress of the invite request. */
    public void setIsInviteFreand() {
        inviteFriend = true;
    }

    /** The "my account" row. */
    public void configureItem(boolean myAccount) {
        // Resets the row to contact form first, in case it was last shown as a header.
        setSingleLetter(false);
        imageView.setImageResource(R.drawable.ic_default_contact_avatar);
        textView.setVisibility(VISIBLE);
        textView.setText(R.string.you);
    }

    /** An action row, or a typed number that matches no contact (notFound): icon and text. */
    public void configureItem(String text, Drawable icon, boolean notFound) {
        setSingleLetter(false);
        if (icon != null) {
            imageView.setImageDrawable(icon);
        } else {
            imageView.setImageResource(R.drawable.ic_default_contact_avatar);
        }
        textView.setVisibility(VISIBLE);
        textView.setText(text);
        // The search-match text is hidden so that only the plain text shows.
        if (mSearchTextView != null) {
            mSearchTextView.setVisibility(GONE);
        }
        // Action rows lose the check box, while a notFound row keeps it in whatever state it had.
        if (checkBox != null && !notFound) {
            checkBox.setVisibility(GONE);
        }
    }

    @Override
    public void startAnimation() {
        // The spinner is made on the first call and reused afterwards; it takes the invite label's
        // place while shown.
        if (progressBar == null) {
            progressBar = new ProgressBar(getContext());
            addView(progressBar, new LayoutParams(dp(24), dp(24)));
        }
        progressBar.setVisibility(VISIBLE);
        if (mLabelTextView != null) {
            mLabelTextView.setVisibility(GONE);
        }
    }

    @Override
    public void stopAnimation() {
        if (progressBar != null) {
            progressBar.setVisibility(GONE);
        }
        // The label comes back only on rows not flagged by setIsInviteFreand; a flagged row stays
        // without a label once the spinner hides.
        if (mLabelTextView != null && !inviteFriend) {
            mLabelTextView.setVisibility(VISIBLE);
        }
    }
}
