/*
 * Shows the user's mining balance, fetched from the server each time the view is created.
 * onCreateView binds the progress bar and text view, then starts getUserMining. Its AsyncTask
 * calls ZangiHTTPServices.getUserMining(false) on the application executor, hides the progress bar
 * and writes the formatted value. The running task is kept in newTask so onDetach can cancel it.
 */
package com.zalrebex.project.screens.settings.free.minutes;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.zangi.screens.BaseScreenFragment;

public class ScreenMyFreeMinutes extends BaseScreenFragment {

    private static final String TAG = ScreenMyFreeMinutes.class.getCanonicalName();
    private TextView freeMinutesCount;
    private AsyncTask newTask;
    private ProgressBar dialog;
    /**
     * Last value received, truncated to a whole number before it is divided by 60 for display.
     */
    private long currentMiningMinutes;


    public ScreenMyFreeMinutes() {
        super();
        this.setScreenName(TAG);
        this.setCurrentScreen(ScreenType.FREE_MINUTES_LIST);
    }


    private void getUserMining() {
        // The progress bar stays visible until onPostExecute hides it, which happens whether or
        // not a result arrived.
        dialog.setVisibility(View.VISIBLE);
        newTask = new AsyncTask<String, String, ServiceResult<String>>() {
            @Override
            protected ServiceResult<String> doInBackground(String... strings) {
                return ZangiHTTPServices.getInstance().getUserMining(false);
            }

            @Override
            protected void onPostExecute(ServiceResult<String> resualt) {
                super.onPostExecute(resualt);
                dialog.setVisibility(View.GONE);
                if (getActivity() == null) {
                    return;
                }
                if (resualt != null) {
                    if (resualt.getBody() != null) {
                        // The body is parsed as a float and truncated toward zero: "125.9" becomes
                        // 125, and 125 / 60 is shown as "2.08" followed by the unit text.
                        // String.format uses the default locale, so the decimal separator follows
                        // it.
                        currentMiningMinutes = (long) Float.parseFloat(resualt.getBody());
                        Double d = (double) currentMiningMinutes / 60;
                        freeMinutesCount.setText(String.format("%.2f %s", d, getString(R.string.min_text_mining)));
                    }
                } else {
                    // Only a null result shows the toast; a result with a null body leaves the
                    // previous text unchanged.
                    showToastRes(R.string.not_connected_server_error);
                }
            }
        };
        newTask.executeOnExecutor(MainApplication.Companion.getMainExecutor(), new String[]{});
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_free_minutes, container, false);
        this.dialog = (ProgressBar) view.findViewById(R.id.progressBar);
        this.freeMinutesCount = (TextView) view.findViewById(R.id.free_minutes_count);
        getUserMining();
        return view;
    }

    @Override
    public void onDetach() {
        if (newTask != null) {
            // cancel(true) may interrupt the running request, and a cancelled AsyncTask calls
            // onCancelled instead of onPostExecute, so no view is touched after detach.
            newTask.cancel(true);
        }
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "free minutes list clear");
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
