/*
 * Places three children in a FrameLayout by gravity: the mic icon and the timer against one side,
 * and the cancel text centred. The view only builds these children and hands them out. Whoever
 * gets them through the getters sets the timer text, changes the hint and runs any animation.
 */
package com.zalrebex.project.bottomPanel;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.upcosystems.upco.R;

/**
 * Band shown while a voice message is being recorded: a blinking mic, the running time and the
 * "slide to cancel" hint (a Cancel button once the recording is locked). Left-handed mode mirrors it.
 */
public class RecordBottomView extends FrameLayout {
    private final ImageView recordMicIcon;
    private final TextView recordTimerText;
    private final TextView recordCancelText;

    public RecordBottomView(Context context, boolean isLeftHanded) {
        super(context);
        setBackgroundColor(Color.WHITE);
        // Left-handed mode puts the mic and timer at the right edge, so the margins below go on
        // the right as well.
        int side = isLeftHanded ? Gravity.RIGHT : Gravity.LEFT;
        int pad = dp(16);

        recordMicIcon = new ImageView(context);
        recordMicIcon.setImageResource(R.drawable.mic_icon);
        LayoutParams micParams = new LayoutParams(dp(24), dp(24), side | Gravity.CENTER_VERTICAL);
        if (isLeftHanded) {
            micParams.rightMargin = pad;
        } else {
            micParams.leftMargin = pad;
        }
        addView(recordMicIcon, micParams);

        recordTimerText = new TextView(context);
        recordTimerText.setText("00:00");
        recordTimerText.setTextColor(ContextCompat.getColor(context, R.color.color_black));
        LayoutParams timerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, side | Gravity.CENTER_VERTICAL);
        // The timer sits 32dp further in than the mic. With pad at 16dp, the mic covers 16 to 40dp
        // from the edge and the timer starts at 48dp, which leaves an 8dp gap.
        if (isLeftHanded) {
            timerParams.rightMargin = pad + dp(32);
        } else {
            timerParams.leftMargin = pad + dp(32);
        }
        addView(recordTimerText, timerParams);

        recordCancelText = new TextView(context);
        recordCancelText.setText(R.string.cancel_recording_text);
        recordCancelText.setGravity(Gravity.CENTER);
        // It is centred in both layouts, so it needs no mirroring.
        addView(recordCancelText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public ImageView getRecordMicIcon() {
        return recordMicIcon;
    }

    public TextView getRecordTimerText() {
        return recordTimerText;
    }

    public TextView getRecordCancelText() {
        return recordCancelText;
    }

    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density);
    }
}
