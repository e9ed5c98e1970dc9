/*
 * Shows one step of a rate, share and invite prompt sequence. It picks the fragment from the stage
 * kept in the storage service and persists each outcome through saveState. The rate fragment
 * reaches saveState through setInterface before it closes the activity.
 */
package com.zalrebex.project.screens;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.zalrebex.zangi.Engine;
import com.zalrebex.project.R;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;

public class RateShareInviteActivity extends FragmentActivity implements IRateShareInviteActivity {
	private String TAG = RateShareInviteActivity.class.getCanonicalName();
	
	/**
	 * Stages are stored as numbers, and saveState advances a stage by incrementing it, so the
	 * order matters: rate, share, invite, then no stage.
	 */
	public static final int STATE_RATE = 0;
	public static final int STATE_SHARE = 1;
	public static final int STATE_INVITE = 2;
	public static final int STATE_NOSTATE = 3;
	int mCurrentState;
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Leaving with back counts as a "later" choice for the current stage.
		saveState(mCurrentState, System.currentTimeMillis(), true);
		Log.i(TAG, "onBackPressed(), last_show_time = " + System.currentTimeMillis());
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rate_share_invite);
		
		// A missing value defaults to "0", so a first launch shows the rate stage. A stored value
		// that is not a number throws NumberFormatException.
		mCurrentState = Integer.valueOf(Engine.getInstance().getStorageService()
				.getString(Constants.RATE_SHARE_INVITE_SCREEN_STATE, "0"));
		int _increment = Integer.valueOf(Engine.getInstance().getStorageService()
				.getString(Constants.RATE_SHARE_INVITE_LATER_INCREMENT, "0"));
		Log.i(TAG, "State = " + mCurrentState);
		Log.i(TAG, "Increment = " + _increment);
		switch (mCurrentState) {
		case RateShareInviteActivity.STATE_RATE:
			RateZangiApp _rateFragment = new RateZangiApp();
			_rateFragment.setInterface(this);
			getSupportFragmentManager().beginTransaction()
			  .replace(R.id.main_layout_general, _rateFragment)
			  .commit();
			// Runs the replace at once instead of after onCreate returns.
			getSupportFragmentManager().executePendingTransactions();
			break;
		case RateShareInviteActivity.STATE_SHARE:
			ShareFragment _shareFragment = new ShareFragment();
			_shareFragment.setInterface(this);
			getSupportFragmentManager().beginTransaction()
			  .replace(R.id.main_layout_general, _shareFragment)
			  .commit();
			getSupportFragmentManager().executePendingTransactions();
			break;
		case RateShareInviteActivity.STATE_INVITE:
			InviteFragment _inviteFragment = new InviteFragment();
			_inviteFragment.setInterface(this);
			getSupportFragmentManager().beginTransaction()
			  .replace(R.id.main_layout_general, _inviteFragment)
			  .commit();
			getSupportFragmentManager().executePendingTransactions();
			break;
		// STATE_NOSTATE or any unknown stage closes the activity straight away.
		default:
			finish();
			break;
		}
	}

	/**
	 * A "later" choice raises the stored counter by one until it reaches 3. The next "later" moves
	 * to the following stage and writes 0. Any other choice writes the given stage with a counter
	 * of 0. Example: counter 3 at STATE_RATE with later gives stage 1 (share) and counter 0.
	 */
	@Override
	public void saveState(int _state, long _currentTime, boolean _isShowLater) {
		int _laterIncrement = Integer.valueOf(Engine.getInstance().getStorageService()
				.getString(Constants.RATE_SHARE_INVITE_LATER_INCREMENT, "0"));
		int _newIncrement = 0;
		if (_isShowLater) {
			if (_laterIncrement >= 3) {
				++_state;
			} else {
				_newIncrement = _laterIncrement + 1;
			}
		}
		// Values are stored as strings to match the Integer.valueOf reads.
		Engine.getInstance().getStorageService().putString(Constants.RATE_SHARE_INVITE_SCREEN_STATE, "" + _state);
		Engine.getInstance().getStorageService().putString(Constants.RATE_SHARE_INVITE_LAST_TIME, "" + _currentTime);
		Engine.getInstance().getStorageService().putString(Constants.RATE_SHARE_INVITE_LATER_INCREMENT, "" + _newIncrement);
	}

}
