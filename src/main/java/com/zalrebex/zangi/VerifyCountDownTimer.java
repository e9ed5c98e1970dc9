/*
 * A countdown that writes the remaining whole seconds into a TextView on each tick. At the end it
 * writes "00:00", wrapped by an optional format string, then hands the stored payload to the
 * subclass's onTimerFinished.
 */
package com.zalrebex.zangi;

import android.os.CountDownTimer;
import android.widget.TextView;

import com.zalrebex.zangi.core.utils.Logger;

public abstract class VerifyCountDownTimer extends CountDownTimer {

    private TextView timerText;
    private String finishFormat;
    private Object payload;

    public VerifyCountDownTimer(Object payload, long millisInFuture, long countDownInterval, TextView timerText, String finishFormat) {
        super(millisInFuture, countDownInterval);
        this.timerText = timerText;
        this.finishFormat = finishFormat;
        this.payload = payload;
    }

    @Override
    public void onFinish() {
        String text = "00:00";
        if (finishFormat != null) {
            // A finishFormat of "Resend in %s" shows "Resend in 00:00"; a null format shows
            // "00:00" alone.
            text = String.format(finishFormat, "00:00");
        }
        timerText.setText(text);
        Logger.log("TIMER_TEXT = ", timerText.getText().toString());
        onTimerFinished(payload);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Integer division truncates, so 59999 ms left shows "59". Ticks show plain seconds, not
        // the mm:ss form used at finish.
        timerText.setText(String.valueOf(millisUntilFinished / 1000));
        Logger.log("ZangiCountDownTimerVerifyPage", "TIMER_TEXT = " + timerText.getText().toString());
        Logger.log("ZangiCountDownTimerVerifyPage", "TIMER_TEXT = millisUntilFinished / 1000 = " + (millisUntilFinished / 1000));
    }

    public abstract void onTimerFinished(Object payload);

}
