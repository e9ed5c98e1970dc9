/*
 * Builds its whole layout in code, left to right: an edit icon, a column with a fixed title over
 * the one-line old text, and a cancel icon. setEditText fills the text and, through
 * ReplyView.isOnlyEmoji, decides what isEmojy reports. The bar sets no listeners of its own, so
 * the caller wires the cancel icon it gets from getEditCancel and shows or hides the bar.
 */
package com.zalrebex.project.bottomPanel;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.upcosystems.upco.R;

/** Bar above the input while a sent message is being edited: its old text and a cancel button. */
public class EditView extends LinearLayout {
    private final TextView textView;
    private final ImageView editCancel;
    /**
     * Set only by setEditText, and false until that is first called.
     */
    private boolean isEmojy;

    public EditView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.WHITE);
        int pad = dp(8);
        setPadding(pad, 0, pad, 0);

        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.ic_action_edit);
        addView(icon, new LayoutParams(dp(24), dp(24)));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        TextView title = new TextView(context);
        title.setText(R.string.edit);
        title.setTextColor(ContextCompat.getColor(context, R.color.app_main_color));
        textView = new TextView(context);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(title);
        texts.addView(textView);
        // Width 0 with weight 1 gives the text column all the room left between the two fixed-size
        // icons, so long text is cut with an ellipsis instead of pushing the cancel icon out.
        LayoutParams textParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        textParams.leftMargin = pad;
        addView(texts, textParams);

        editCancel = new ImageView(context);
        editCancel.setImageResource(R.drawable.ic_cancel_icon);
        addView(editCancel, new LayoutParams(dp(32), dp(32)));
    }

    public ImageView getEditCancel() {
        return editCancel;
    }

    public boolean isEmojy() {
        return isEmojy;
    }

    public boolean isShow() {
        return getVisibility() == VISIBLE;
    }

    public void setEditText(String text) {
        isEmojy = text != null && ReplyView.isOnlyEmoji(text);
        textView.setText(text);
    }

    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density);
    }
}
