package com.zalrebex.zangi.screens.phone;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.upcosystems.upco.R;

/**
 * The status line of the call screen: "calling", "ringing", the call's time, and a note while the
 * connection is lost.
 */
public class CallTimer extends AppCompatTextView {
    private CharSequence callText = "";

    public CallTimer(Context context) {
        super(context);
    }

    public CallTimer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallText(CharSequence text) {
        callText = text;
        setText(text);
    }

    /**
     * While the network or the other side is gone the line says so; once back it shows the call
     * text again.
     */
    public void connectionStatusChanged(boolean available, Boolean peerConnectionLost) {
        if (!available || Boolean.TRUE.equals(peerConnectionLost)) {
            setText(R.string.poor_connection);
        } else {
            setText(callText);
        }
    }
}
