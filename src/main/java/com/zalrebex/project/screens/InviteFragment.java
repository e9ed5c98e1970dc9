/*
 * Inflates the shared prompt layout and wires its four buttons. Each handler first reports a
 * state, the current time and a show-later flag to the host, then finishes the hosting activity.
 * setInterface must be called before any tap, because every handler calls the host directly.
 */
package com.zalrebex.project.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.project.R;
import com.zalrebex.zangi.screens.BaseScreenFragment;

/**
 * "Invite friends" prompt, on the rate prompt's layout: the main button sends an invitation,
 * later shows the prompt again, no-thanks and close end the prompts.
 */
public class InviteFragment extends BaseScreenFragment {
    private IRateShareInviteActivity host;

    public InviteFragment() {
        // Tags the fragment with the invite screen type for the base class.
        setCurrentScreen(ScreenType.R_SH_IN_INVITE);
    }

    public void setInterface(IRateShareInviteActivity host) {
        this.host = host;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_rate_fragment, container, false);
        view.findViewById(R.id.btn_functional).setOnClickListener(v -> {
            // Sending records STATE_NOSTATE with show-later false, the same outcome as skipping.
            host.saveState(RateShareInviteActivity.STATE_NOSTATE, System.currentTimeMillis(), false);
            shareInvitation(getActivity(), String.valueOf(System.currentTimeMillis()));
            getActivity().finish();
        });
        view.findViewById(R.id.btn_later).setOnClickListener(v -> {
            // Only here is STATE_INVITE saved with show-later true, which keeps the invite prompt
            // pending.
            host.saveState(RateShareInviteActivity.STATE_INVITE, System.currentTimeMillis(), true);
            getActivity().finish();
        });
        // One listener is shared by no-thanks and close, so both end the same way.
        View.OnClickListener skip = v -> {
            host.saveState(RateShareInviteActivity.STATE_NOSTATE, System.currentTimeMillis(), false);
            getActivity().finish();
        };
        view.findViewById(R.id.no_tanks).setOnClickListener(skip);
        view.findViewById(R.id.close_rate_share_invite_screen).setOnClickListener(skip);
        return view;
    }
}
