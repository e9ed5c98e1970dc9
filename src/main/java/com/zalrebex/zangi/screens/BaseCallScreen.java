package com.zalrebex.zangi.screens;

import android.content.Context;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.media.listeners.CallEventListener;

/**
 * Base of the call screens shown in CallingFragmentActivity: while attached the screen hears the
 * call events (see CallEventListener), and it can close the call screen.
 */
public abstract class BaseCallScreen extends BaseScreenFragment implements CallEventListener {

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        getCoreInstance().getAudioService().getUIEventNotifier().addListener(this);
    }

    @Override
    public void onDetach() {
        getCoreInstance().getAudioService().getUIEventNotifier().removeListener(this);
        super.onDetach();
    }

    /**
     * Closes the call screen; with delayed, a second later, so that the status just shown can be
     * read.
     */
    protected void closeScreen(boolean delayed) {
        if (delayed) {
            MainApplication.getMainHandler().postDelayed(this::finishCallingActivity, 1000);
        } else {
            finishCallingActivity();
        }
    }
}
