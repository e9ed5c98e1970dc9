/*
 * Shows a button that reports a rating promotion to the server and, when the server answers true,
 * opens the app's store details page. A tap runs rateUserPromotions, whose AsyncTask calls
 * ZangiHTTPServices.rateUserPromotions(false) on the application executor. onPostExecute then
 * either calls rateApplication or shows a server error toast. The constructor registers the screen
 * name and screen type with the base fragment.
 */
package com.zalrebex.project.screens.settings.free.minutes;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.zangi.screens.BaseScreenFragment;

public class RateGetFragment extends BaseScreenFragment {

    private static final String TAG = RateGetFragment.class.getCanonicalName();
    private Button rateButton;
    private TextView freeMinutesTextId;

    public RateGetFragment() {
        super();
        this.setScreenName(TAG);
        this.setCurrentScreen(ScreenType.RATE_GET_FRAGMENT);
    }

    /**
     * Builds a view intent for the store details URL with this app's package name appended; if no
     * activity can handle it, the exception is only logged and the user sees nothing.
     */
    private void rateApplication() {
        String appPackageName = getActivity().getPackageName();
        Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            getActivity().startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Log.i("TAB MORE", e.getMessage());
        }
    }


    private void rateUserPromotions() {
        AsyncTask<Void, Void, ServiceResult<Boolean>> task = new AsyncTask<Void, Void, ServiceResult<Boolean>>() {
            ServiceResult<Boolean> serviceResult = null;

            @Override
            protected ServiceResult<Boolean> doInBackground(Void... voids) {
                serviceResult = ZangiHTTPServices.getInstance().rateUserPromotions(false);
                return serviceResult;
            }

            @Override
            protected void onPostExecute(ServiceResult<Boolean> result) {
                super.onPostExecute(result);
                // The fragment may have been removed while the request ran; returning here keeps
                // toasts and getActivity() calls away from a detached fragment.
                if (!isAdded()) {
                    return;
                }
                if (result == null || result.getBody() == null) {
                    showToastRes(R.string.not_connected_server_error);
                } else {
                    // The body is compared through its string form, so only a Boolean true opens
                    // the store. False, a null result and a null body all end in the same server
                    // error toast.
                    if (result.getBody().toString().equals("true")) {
                        rateApplication();
                    } else {
                        showToastRes(R.string.not_connected_server_error);
                    }
                }
            }
        };
        // Runs on the executor supplied by MainApplication instead of AsyncTask's default serial
        // executor.
        task.executeOnExecutor(MainApplication.Companion.getMainExecutor());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.rate_get_fragment, container, false);
        this.rateButton = (Button) view.findViewById(R.id.rate_get_button);
        this.freeMinutesTextId = (TextView) view.findViewById(R.id.free_minutes_text_id);

        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateUserPromotions();
            }
        });

        return view;
    }

}
