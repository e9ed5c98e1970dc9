/*
 * Follows the same flow as the invite prompt: each of the four buttons reports a state, the time
 * and a show-later flag to the host and then finishes the activity, so setInterface must run
 * before any tap. Sharing and skipping both move the stored state on to STATE_INVITE, and only
 * later keeps STATE_SHARE.
 */
package com.zalrebex.project.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.project.R;
import com.zalrebex.zangi.screens.BaseScreenFragment;

/**
 * "Share the app" prompt, on the rate prompt's layout: the main button shares the app's link,
 * later shows the prompt again, no-thanks and close move on to the invite prompt.
 */
public class ShareFragment extends BaseScreenFragment {
    private IRateShareInviteActivity host;

    public ShareFragment() {
        setCurrentScreen(ScreenType.R_SH_IN_SHARE);
    }

    public void setInterface(IRateShareInviteActivity host) {
        this.host = host;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_rate_fragment, container, false);
        view.findViewById(R.id.btn_functional).setOnClickListener(v -> {
            // Saved with show-later false before the chooser opens.
            host.saveState(RateShareInviteActivity.STATE_INVITE, System.currentTimeMillis(), false);
            Intent share = new Intent(Intent.ACTION_SEND);
            // A plain-text ACTION_SEND carrying the app link string; the chooser lists the apps
            // that can receive it and has no title.
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, getString(R.string.application_link));
            startActivity(Intent.createChooser(share, null));
            getActivity().finish();
        });
        view.findViewById(R.id.btn_later).setOnClickListener(v -> {
            // STATE_SHARE with show-later true leaves this prompt as the next one.
            host.saveState(RateShareInviteActivity.STATE_SHARE, System.currentTimeMillis(), true);
            getActivity().finish();
        });
        View.OnClickListener skip = v -> {
            host.saveState(RateShareInviteActivity.STATE_INVITE, System.currentTimeMillis(), false);
            getActivity().finish();
        };
        view.findViewById(R.id.no_tanks).setOnClickListener(skip);
        view.findViewById(R.id.close_rate_share_invite_screen).setOnClickListener(skip);
        return view;
    }
}
