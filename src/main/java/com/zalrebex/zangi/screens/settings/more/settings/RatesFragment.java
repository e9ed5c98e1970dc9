/*
 * Shows call rates. The code stored under AppConstants.currencyCodeValueKey drives a background
 * request through ContactService.getRates. The reply fills in the local country's landline and
 * mobile prices, adds one row per top destination, and supplies a country list whose adapter is
 * placed on the host's list view. Every price is the server value times the reply's currency rate,
 * formatted to four decimals. The RatesManager host must be set before the reply arrives; it also
 * opens the country-info screen for a tapped row. A missing reply or body finishes the activity
 * and shows a connection error toast.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.adapter.RateCountryAdapter;
import com.zalrebex.zangi.core.model.http.RateCountry;
import com.zalrebex.zangi.core.model.http.RateResponse;
import com.zalrebex.zangi.core.model.http.RatesListItem;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.impl.ContactService;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.markers.ScreenMarker;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.project.screens.RatesFragmentActivity;
import com.zalrebex.project.screens.RatesManager;
import com.zalrebex.zangi.utils.ScreenUtils;
import com.upcosystems.upco.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RatesFragment extends BaseScreenFragment {

    private static final String tag = RatesFragment.class.getCanonicalName();

    private View currentCountryView;
    private View topDestinationView;

    private TextView countryNameView;
    private TextView landlinePriceView;
    private TextView mobilePriceView;

    private ImageView flagImageView;

    private LinearLayout topDestinationLayout;
    private RateCountryAdapter countryAdapter;
    private RelativeLayout ratesListLayout;

    protected FrameLayout progressBarLayout;
    private View horizontalLine;
    private View locationLabel;

    public String countryIso;
    private LinearLayout searchLayout;
    private RatesManager screenHost;
    /**
     * Multiplier parsed from the reply's currency rate. It stays 0 when the reply carries none,
     * which makes every computed price 0.0000.
     */
    double currencyRate;
    private boolean isLoading;
    /**
     * Replaced by the reply's local rate; the current-country click acts only when this item has a
     * non-null description.
     */
    private RatesListItem currentRate = new RatesListItem();

    public RatesFragment() {
        // anonymous marker instance, created and not kept
        new ScreenMarker() {
        };
        setScreenName(tag);
        setCurrentScreen(BaseScreenFragment.ScreenType.RATES_FRAGMENT);
    }

    /**
     * Runs before onCreateView. If a host was already set, back navigation on it is turned off;
     * otherwise an activity that implements RatesManager becomes the host. loadRates later calls
     * the host without a null check, so one of these paths has to supply it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getScreenHost() != null) {
            getScreenHost().setCanGoBack(false);
        } else if (getActivity() instanceof RatesManager) {
            setScreenHost((RatesManager) getActivity());
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.rates_fragment, parent, false);
        searchLayout = (LinearLayout) view.findViewById(R.id.search_layout);
        ratesListLayout = (RelativeLayout) view.findViewById(R.id.rates_list_fragment);
        progressBarLayout = (FrameLayout) view.findViewById(R.id.progress_bar_layout);
        topDestinationLayout = (LinearLayout) view.findViewById(R.id.top_destination_layout);
        countryNameView = (TextView) view.findViewById(R.id.country_name);
        landlinePriceView = (TextView) view.findViewById(R.id.landline_price);
        mobilePriceView = (TextView) view.findViewById(R.id.mobile_price);
        flagImageView = (ImageView) view.findViewById(R.id.flag_image_view);
        currentCountryView = view.findViewById(R.id.curent_country);
        topDestinationView = view.findViewById(R.id.top_destination);
        horizontalLine = view.findViewById(R.id.horizontal_line);
        locationLabel = view.findViewById(R.id.rates_your_loaction);
        // The stored value is used both as the request argument and as the unit text after each
        // price. With the empty default, no request is made and the content stays hidden.
        countryIso = getConversationService().getStringSetting(AppConstants.currencyCodeValueKey, "");
        if (countryIso.length() > 0) {
            loadRates(countryIso);
        }
        LinearLayout ratesLayout = (LinearLayout) view.findViewById(R.id.rates_Layout);
        ratesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on the outer layout close the soft keyboard.
                hideSoftInput(ratesListLayout);
            }
        });
        currentCountryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing opens if the row is tapped before a local rate has loaded.
                if (currentRate != null && currentRate.getDescription() != null) {
                    showCountryInfo(currentRate,countryIso);
                }
            }
        });
        // This does not undo loaded results: onPostExecute is posted to the main thread and cannot
        // run before this method returns, so showContent always follows this call.
        hideContent();
        return view;
    }

    /**
     * Hands the item and the current currencyRate to the host, which shows the country-info screen
     * for it.
     */
    private void showCountryInfo(RatesListItem rateItem, String countryIso) {
        getScreenHost().show(RatesFragmentActivity.StackEnum.COUNTRY_INFO, rateItem, currencyRate);
    }

    private void showTopDestination() {
        topDestinationView.setVisibility(View.VISIBLE);
    }

    private void loadRates(final String countryIso) {
        new AsyncTask<Void, Void, ServiceResult<RateResponse>>() {
            @Override
            protected ServiceResult<RateResponse> doInBackground(Void... params) {
                // Reads the value stored under this configuration key, empty if absent, and sends
                // it along with the requested code.
                String myCountryIso = ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_COUNTRY_ISO.com.beint.zangi.core.c.b", "");
                ServiceResult<RateResponse> contactResult = null;
                // An IOException is logged and leaves the result null, which onPostExecute treats
                // as a failed load.
                try {
                    contactResult = ContactService.getInstance().getRates(countryIso, myCountryIso, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return contactResult;
            }

            @Override
            protected void onPostExecute(ServiceResult<RateResponse> result) {
                super.onPostExecute(result);
                // The fragment may have been removed while the request ran; returning here skips
                // every view and resource access.
                if (!RatesFragment.this.isAdded()) {
                    return;
                }
                showContent();
                List<RateCountry> countryList = new ArrayList<>();
                List<RatesListItem> topRateList = new ArrayList<>();
                showTopDestination();
                if (result != null) {
                    RateResponse rateResponse = result.getBody();
                    if (rateResponse != null) {
                        if (rateResponse.getCurrenciesRate() != null) {
                            // The rate arrives as a string. For example, "1.5" turns a landline
                            // price of "0.02" into 0.03, shown as 0.0300. A value that is not a
                            // number throws NumberFormatException.
                            currencyRate = Double.parseDouble(rateResponse.getCurrenciesRate());
                        }
                        RatesListItem localRate = rateResponse.getLocalRate();
                        countryList = rateResponse.getCountryList();
                        topRateList = rateResponse.getTopRateList();
                        // The adapter is created on the application context and set on the host's
                        // list view, so the host decides where the country list appears.
                        countryAdapter = new RateCountryAdapter(countryList, MainApplication.Companion.getMainContext());
                        getScreenHost().getCountryListView().setAdapter(countryAdapter);
                        if (localRate != null) {
                            currentRate = localRate;
                            Bitmap bitmap = ScreenUtils.getFlagBitmap(localRate.getCode());
                            String landlinePriceText = "-";
                            String mobilePriceText = "-";
                            if (localRate.getLandline() != null) {
                                double landline = Double.parseDouble(localRate.getLandline()) * currencyRate;
                                // Formatting uses the default locale's decimal separator, so 0.03
                                // shows as 0,0300 in locales that use a comma.
                                landlinePriceText = String.format(Locale.getDefault(), "%.4f", landline);
                            }
                            if (localRate.getMobile() != null) {
                                // The mobile price is a number rather than a string, so after the
                                // null check it is unboxed and multiplied directly.
                                double mobile = localRate.getMobile() * currencyRate;
                                mobilePriceText = String.format(Locale.getDefault(), "%.4f", mobile);
                            }
                            // Each price line is the formatted amount, a space, the stored code
                            // and the per-minute suffix string; a missing price shows as a dash.
                            landlinePriceView.setText(landlinePriceText + " " + countryIso + getResources().getString(R.string.value_minute));
                            mobilePriceView.setText(mobilePriceText + " " + countryIso + getResources().getString(R.string.value_minute));
                            countryNameView.setText(localRate.getDescription());
                            flagImageView.setImageBitmap(bitmap);
                        }
                        // One row is appended to topDestinationLayout per top-rate item. A row is
                        // skipped while the fragment has no activity, because
                        // createTopDestinationView inflates through it. A missing mobile price
                        // becomes 0.
                        for (RatesListItem item : topRateList) {
                            String code = item.getCode();
                            if (getActivity() != null) {
                                View topCountryView = createTopDestinationView(code, item.getDescription(), item.getLandline(), item.getMobile() != null ? item.getMobile() : 0d, countryIso, item);
                                topDestinationLayout.addView(topCountryView);
                            }
                        }
                    } else {
                        // A reply without a body is handled like a failed request: the hosting
                        // activity is closed and the error toast is shown.
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                        showToastRes(R.string.not_connected_server_error);
                    }
                } else {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                    showToastRes(R.string.not_connected_server_error);
                }
                // Reset on every path that reaches here, success or failure.
                isLoading = false;
            }
        }.executeOnExecutor(MainApplication.Companion.getExecutor());
    }

    /**
     * Builds one top-destination row from its own layout, using the same price formula as the
     * local rate. Unlike the local rate, a null landline shows as 0.0000 rather than a dash.
     * Tapping the row opens country info for that item.
     */
    private View createTopDestinationView(String code, String countryDescription, String landlineVal, double mobileVal, final String countryIso, final RatesListItem item) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent; the caller adds the row to topDestinationLayout.
        View view = inflater.inflate(R.layout.top_destination_view, null);
        TextView countryName = (TextView) view.findViewById(R.id.country_name);
        TextView landlinePrice = (TextView) view.findViewById(R.id.landline_price);
        TextView mobilePrice = (TextView) view.findViewById(R.id.mobile_price);
        ImageView flagView = (ImageView) view.findViewById(R.id.flag_image_view);
        Bitmap bitmap = ScreenUtils.getFlagBitmap(code);
        countryName.setText(countryDescription);
        double landline = 0;
        String landString ;
        if (landlineVal != null) {
            landline = Double.parseDouble(landlineVal) * currencyRate;
            landString  = String.format(Locale.getDefault(), "%.4f", landline);
        }else {
            landString  = String.format(Locale.getDefault(), "%.4f", landline);
        }
        double mobile = mobileVal * currencyRate;
        String mobString = String.format(Locale.getDefault(), "%.4f", mobile);
        landlinePrice.setText(landString + " " + countryIso + getResources().getString(R.string.value_minute));
        mobilePrice.setText(mobString + " " + countryIso + getResources().getString(R.string.value_minute));
        flagView.setImageBitmap(bitmap);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountryInfo(item,countryIso);
            }
        });
        return view;
    }

    /**
     * Called from onCreateView so nothing shows until a reply arrives; the progress bar keeps
     * whatever visibility the layout gives it.
     */
    public void hideContent() {
        topDestinationLayout.setVisibility(View.GONE);
        countryNameView.setVisibility(View.GONE);
        landlinePriceView.setVisibility(View.GONE);
        mobilePriceView.setVisibility(View.GONE);
        flagImageView.setVisibility(View.GONE);
        currentCountryView.setVisibility(View.GONE);
        topDestinationView.setVisibility(View.GONE);
        horizontalLine.setVisibility(View.GONE);
        locationLabel.setVisibility(View.GONE);
    }

    public void hideSearch() {
        searchLayout.setVisibility(View.GONE);
    }

    public void showSearch() {
        searchLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The only place the progress bar is hidden; it is reached only when the fragment is still
     * added as the reply comes in.
     */
    public void showContent() {
        topDestinationLayout.setVisibility(View.VISIBLE);
        countryNameView.setVisibility(View.VISIBLE);
        landlinePriceView.setVisibility(View.VISIBLE);
        mobilePriceView.setVisibility(View.VISIBLE);
        flagImageView.setVisibility(View.VISIBLE);
        currentCountryView.setVisibility(View.VISIBLE);
        topDestinationView.setVisibility(View.VISIBLE);
        horizontalLine.setVisibility(View.VISIBLE);
        locationLabel.setVisibility(View.VISIBLE);
        progressBarLayout.setVisibility(View.GONE);
    }

    /**
     * Returns the currency rate last parsed from a reply, or 0 before any.
     */
    public double openCameraForPhoto() {
        return currencyRate;
    }

    /**
     * Returns the country adapter, which is null until a reply with a body has arrived.
     */
    public RateCountryAdapter openCameraForVideo() {
        return countryAdapter;
    }

    public RatesManager getScreenHost() {
        return screenHost;
    }

    public void setScreenHost(RatesManager host) {
        this.screenHost = host;
    }
}
