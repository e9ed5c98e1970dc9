/*
 * Fragment for the rate stage. Each of its four buttons records an outcome on the host through
 * saveState and then finishes the activity. The rate button also opens the store page for this
 * app, while close and later keep the rate stage and count as a "later" choice. setInterface must
 * be called before any click, otherwise the click throws NullPointerException.
 */
package com.zalrebex.project.screens;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.project.R;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.project.core.utils.Log;

public class RateZangiApp extends BaseScreenFragment {
	private String TAG = RateZangiApp.class.getCanonicalName();

	private IRateShareInviteActivity mIRateShareInviteActivity; 
	
	/**
	 * Registers the screen name and screen type with the base fragment.
	 */
	public RateZangiApp() {
        setScreenName(TAG);
        setCurrentScreen(ScreenType.R_SH_IN_RATE);
    }
	
	/**
	 * Opens the store details page for this package with request code 100. If nothing can handle
	 * the intent, the exception is logged and nothing opens.
	 */
	private void rateApplication(Activity act) {
        Intent rateIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id="
                        + act.getPackageName()));

        try {
            act.startActivityForResult(rateIntent, 100);
        } catch (ActivityNotFoundException e) {
            Log.i(TAG, e.getMessage());
        }
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View _view = inflater.inflate(R.layout.screen_rate_fragment, container, false);
		
		_view.findViewById(R.id.btn_functional).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rating moves on to the share stage without counting as later, so the later
				// counter resets to 0.
				mIRateShareInviteActivity.saveState(
						RateShareInviteActivity.STATE_SHARE,
						System.currentTimeMillis(),
						false);
				// The store page is launched before the activity finishes.
				rateApplication(getActivity());
				getActivity().finish();
			}
		});
		_view.findViewById(R.id.close_rate_share_invite_screen).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mIRateShareInviteActivity.saveState(
						RateShareInviteActivity.STATE_RATE,
						System.currentTimeMillis(),
						true);
				getActivity().finish();
			}
		});
		
		_view.findViewById(R.id.btn_later).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mIRateShareInviteActivity.saveState(
						RateShareInviteActivity.STATE_RATE,
						System.currentTimeMillis(),
						true);
				getActivity().finish();
			}
		});
		// Declining also advances to the share stage and resets the counter.
		_view.findViewById(R.id.no_tanks).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mIRateShareInviteActivity.saveState(
						RateShareInviteActivity.STATE_SHARE,
						System.currentTimeMillis(),
						false);
				getActivity().finish();
			}
		});
		return _view;
	}
	
	/**
	 * Must be called before the view receives any click.
	 */
	public void setInterface(IRateShareInviteActivity _rateShareInviteActivity) {
		mIRateShareInviteActivity = _rateShareInviteActivity;
	}

}
