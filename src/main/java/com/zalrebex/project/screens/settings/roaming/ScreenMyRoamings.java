/*
 * Shows the user's roaming numbers in a list and lets them activate, deactivate, edit or delete
 * each one. The list is downloaded when the screen resumes with an empty backing list: a
 * background task fetches the set from the HTTP service, appends it to roamingRecyclerItem and
 * hands that list to the adapter. Tapping a row opens a three-option dialog. Activation changes go
 * through setRoaming, which stores the active number locally and then downloads the list again,
 * while a deletion removes only that row on success. Pausing the screen, or leaving it for the add
 * or edit screen, clears the backing list so that the next resume downloads it again.
 */
package com.zalrebex.project.screens.settings.roaming;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.adapter.RoamingRecyclerAdapter;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ZangiRoamingNumber;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.project.screens.HomeActivity;
import com.zalrebex.zangi.utils.DialogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

/**
 * Receives row taps from RoamingRecyclerAdapter through the delegate set in onCreateView.
 */
public class ScreenMyRoamings extends BaseScreenFragment implements RoamingRecyclerAdapter.RoamingRecyclerOnClick {
    private static final String TAG = ScreenMyRoamings.class.getCanonicalName();

    private RoamingRecyclerAdapter roamingRecyclerAdapter;
    /**
     * Backing list for the adapter. An empty list is the signal for onResume to download, so every
     * path that leaves the screen clears it first.
     */
    private ArrayList<ZangiRoamingNumber> roamingRecyclerItem;
    /**
     * Only downloadList assigns this, so it holds the most recent download, which onPause cancels.
     */
    private AsyncTask newTask;

    /**
     * Progress bar from the layout, shown while a download runs. It is assigned only when
     * onCreateView finds an activity.
     */
    ProgressBar dialog;

    public ScreenMyRoamings() {
        setScreenName(TAG);
        setCurrentScreen(ScreenType.ROAMING);
    }

    /**
     * Results are appended, not merged, so callers clear roamingRecyclerItem before calling this;
     * otherwise rows would appear twice. The task runs on the application's main executor.
     */
    private void downloadList() {
        newTask = new AsyncTask<Void, Void, ServiceResult<Set<ZangiRoamingNumber>>>() {
            @Override
            protected void onPreExecute() {
                dialog.setVisibility(View.VISIBLE);
            }

            @Override
            protected ServiceResult<Set<ZangiRoamingNumber>> doInBackground(Void... params) {
                ServiceResult<Set<ZangiRoamingNumber>> serviceResult = null;
                try {
                    // An IOException is logged and leaves serviceResult null, which onPostExecute
                    // treats as a failed load.
                    serviceResult = ZangiHTTPServices.getInstance().getRoamingNumberListByIso(false);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return serviceResult;
            }

            @Override
            protected void onPostExecute(ServiceResult<Set<ZangiRoamingNumber>> serviceResult) {
                super.onPostExecute(serviceResult);
                // A null result means the request threw IOException, and the user is sent back to
                // the home screen. A result with a null body shows an error and hides the
                // progress bar.
                if (serviceResult != null) {
                    Set<ZangiRoamingNumber> result = serviceResult.getBody();
                    if (result != null) {
                        // The set carries no index, so rows appear in the set's iteration order.
                        roamingRecyclerItem.addAll(result);
                        updateRoamingList();
                        dialog.setVisibility(View.GONE);
                    } else {
                        showToastRes(R.string.error_roaming);
                        dialog.setVisibility(View.GONE);
                    }
                } else {
                    BaseScreenFragment.getScreenService().showFragment(HomeActivity.class);
                    showToastRes(R.string.error_roaming);
                    dialog.setVisibility(View.GONE);
                }
            }
        }.executeOnExecutor(MainApplication.Companion.getMainExecutor(), new Void[]{});
    }

    /**
     * An empty country means deactivate. The task's Boolean has three states: null when the call
     * threw or returned no result, otherwise the value of isOk.
     */
    private void setRoaming(final String country, final String number) {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                Boolean result = null;
                try {
                    ServiceResult<String> serviceResult = ZangiHTTPServices.getInstance().setActiveRoamingNumberByIso(country, false);
                    if (serviceResult != null) {
                        result = (Boolean) serviceResult.isOk();
                        return result;
                    }
                    return result;
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (result != null) {
                    if (result) {
                        // The number is stored whenever country is not empty. For the "" passed
                        // for deactivation, an empty value is stored.
                        String roaming = country.isEmpty() ? "" : number;
                        BaseScreenFragment.getStorageService().putString("ACTIV_ROAMING_NUMBER", roaming);
                        // The caller cleared the list before this request, so a fresh download
                        // refills it with the new active flags.
                        downloadList();
                    } else {
                        showToastRes(R.string.unable_to_make_changes_roaming);
                        // On refusal or failure the screen is shown again through the screen
                        // service rather than downloaded directly.
                        BaseScreenFragment.getScreenService().showFragment(ScreenMyRoamings.class);
                    }
                } else {
                    showToastRes(R.string.unable_to_make_changes_roaming);
                    BaseScreenFragment.getScreenService().showFragment(ScreenMyRoamings.class);
                }
            }
        }.executeOnExecutor(MainApplication.Companion.getMainExecutor(), new Void[]{});
    }

    /**
     * Pushes the whole backing list to the adapter, so calling it right after a clear empties the
     * visible list at once.
     */
    private void updateRoamingList() {
        roamingRecyclerAdapter.update(roamingRecyclerItem);
    }

    /**
     * The tapped entry is read from the adapter at position poz, not from roamingRecyclerItem.
     */
    @Override
    public void onClick(int poz) {
        final AlertDialog.Builder alertDialog = DialogUtils.createAlertBuilder(getActivity());
        alertDialog.setTitle(R.string.title_roaming);
        final ZangiRoamingNumber item = (ZangiRoamingNumber) roamingRecyclerAdapter.getItem(poz);
        CharSequence[] list;

        // Only the first option depends on the active state; options 1 and 2 are edit and delete
        // in both cases, matching the which checks below.
        if (item.getActive()) {
            list = new CharSequence[]{getText(R.string.deactivate_roaming),
                    getText(R.string.edit),
                    getText(R.string.delete)};
        } else {
            list = new CharSequence[]{getText(R.string.activate_roaming),
                    getText(R.string.edit),
                    getText(R.string.delete)};
        }

        alertDialog.setItems(list, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Option 0 toggles activation. For example, on an active entry it clears the list
                // and calls setRoaming("", number), which stores "" as the active number on
                // success and reloads.
                if (which == 0) {
                    roamingRecyclerItem.clear();
                    if (item.getActive()) {
                        setRoaming("", item.getRoamingNumber());
                        updateRoamingList();
                    } else {
                        setRoaming(item.getCountryName(), item.getRoamingNumber());
                        updateRoamingList();
                    }
                }

                if (which == 1) {
                    // The edit screen reads the entry from these settings; the number is the full
                    // international number.
                    String country = item.getCountryName();
                    String number = item.getRoamingNumber();
                    Boolean active = item.getActive();
                    BaseScreenFragment.getConfigurationService().putString("putCountry", country, true);
                    BaseScreenFragment.getConfigurationService().putString("putNumber", number, true);
                    BaseScreenFragment.getConfigurationService().putBoolean("isActive", active);
                    BaseScreenFragment.getScreenService().showFragment(ScreenEditRoaming.class);
                    // The list is cleared after navigating so that returning to this screen
                    // triggers a new download in onResume.
                    roamingRecyclerItem.clear();
                    updateRoamingList();
                }

                if (which == 2) {
                    // Deletion is keyed by the entry's country name. Success needs a non-null
                    // result whose isOk is true, and if the deleted entry was active the stored
                    // active number is blanked from the background thread.
                    new AsyncTask<Void, Void, Boolean>() {

                        @Override
                        protected Boolean doInBackground(Void... params) {
                            String number = item.getCountryName();
                            ServiceResult<String> serviceResult = ZangiHTTPServices.getInstance().deleteRoamingNumberByIso(number, false);
                            Boolean result;
                            if (serviceResult != null && serviceResult.isOk()) {
                                result = true;
                                if (item.getActive()) {
                                    BaseScreenFragment.getStorageService().putString("ACTIV_ROAMING_NUMBER", "");
                                }
                            } else {
                                result = false;
                            }
                            return result;
                        }

                        @Override
                        protected void onPostExecute(Boolean resualt) {
                            super.onPostExecute(resualt);
                            if (resualt) {
                                // On success the entry is removed from the backing list by
                                // equality and pushed to the adapter, with no new download.
                                roamingRecyclerItem.remove(item);
                                updateRoamingList();
                            } else {
                                ScreenMyRoamings.this.showToastRes(R.string.unable_to_make_changes_roaming);
                            }
                        }
                    }.executeOnExecutor(MainApplication.Companion.getMainExecutor(), new Void[]{});
                }
            }
        });

        // The width is applied to the dialog's window after show(), and a touch outside the dialog
        // dismisses it.
        Dialog dialog = alertDialog.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        dialog.getWindow().setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.screen_my_roamings, container, false);
        RecyclerView recyclerView = rootView.findViewById(R.id.roaming_recycler_list);
        RelativeLayout relativeLayout = rootView.findViewById(R.id.new_number_layout);
        // The list is created unconditionally here because onPause and onResume read it even when
        // no activity was found.
        roamingRecyclerItem = new ArrayList<>();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            roamingRecyclerAdapter = new RoamingRecyclerAdapter(activity);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
            roamingRecyclerAdapter.setDelegate(this);
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setAdapter(roamingRecyclerAdapter);
            dialog = rootView.findViewById(R.id.progressBar);
            // Tapping the add-number row opens the add screen and empties the list so the next
            // resume reloads it.
            relativeLayout.setOnClickListener(view -> {
                BaseScreenFragment.getScreenService().showFragment(ScreenAddRoaming.class);
                roamingRecyclerItem.clear();
                updateRoamingList();
            });
        }
        return rootView;
    }

    @Override
    public void onPause() {
        // Because the list is always cleared here, each onResume after a pause finds it empty and
        // downloads again.
        roamingRecyclerItem.clear();
        newTask.cancel(true);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // On first display the list is empty, so this starts the initial download; a list already
        // filled is left as it is.
        if (roamingRecyclerItem.size() == 0) {
            downloadList();
        }
    }
}
