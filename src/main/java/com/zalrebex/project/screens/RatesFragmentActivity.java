/*
 * Shows rates by country in one fragment container, swapping between a country list fragment and a
 * country info fragment through show(). A toolbar search field filters the list through the
 * adapter that the list fragment returns from openCameraForVideo. Tapping a result builds a
 * RatesListItem and opens the info screen with the rate from openCameraForPhoto. Fragments report
 * through setCanGoBack whether back and up should return to the list; otherwise these actions
 * finish the activity. backInSearchMode and stringLenght carry search state between query changes
 * and key presses.
 */
package com.zalrebex.project.screens;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import androidx.core.view.MenuItemCompat;

import com.zalrebex.project.R;
import com.zalrebex.zangi.adapter.RateCountryAdapter;
import com.zalrebex.zangi.core.model.http.RateCountry;
import com.zalrebex.zangi.core.model.http.RatesListItem;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.interfaces.OnBackPress;
import com.zalrebex.project.screens.settings.more.settings.RatesCountryInfoFragment;
import com.zalrebex.zangi.screens.settings.more.settings.RatesFragment;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;

public class RatesFragmentActivity extends AppModeNotifierActivity implements RatesManager {
    private String TAG = RatesFragmentActivity.class.getCanonicalName();

    /**
     * Result list for searches. searchFunctional shows it for a non-empty query and hides it for
     * an empty one.
     */
    public ListView countryListView;
    private RatesFragment ratesCountryListFragment;

    /**
     * Set by the fragments. It decides whether up and back show the list again or finish the
     * activity.
     */
    private boolean canGoBack;
    Activity mActivity;
    private RateCountryAdapter rateCountryAdapter;
    /**
     * Set by every query change. The next back press only hides the keyboard and clears it.
     */
    private boolean backInSearchMode;
    /**
     * Length of the previous query, so searchFunctional can tell added characters from deleted
     * ones.
     */
    private int stringLenght;
    private MenuItem searchItem;
    private RatesCountryInfoFragment ratesCountryInfoFragment;
    private SearchView searchView;
    private String currencyCode;
    private RatesListItem selectedItem;
    OnBackPress onBackPress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        setContentView(R.layout.rates_activity);
        // On Lollipop and later, the toolbar shadow view is hidden if the layout has one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View view = findViewById(com.upcosystems.upco.R.id.toolbar_shadow);

            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
        Toolbar toolbar = (Toolbar) findViewById(com.upcosystems.upco.R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowCustomEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.rates_title);
        countryListView = (ListView) findViewById(R.id.country_list_view);
        countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The adapter may not exist yet if no query has run, so it is fetched here.
                if (rateCountryAdapter == null) {
                    rateCountryAdapter = ratesCountryListFragment.openCameraForVideo();
                }
                if (rateCountryAdapter != null) {
                    RateCountry rateCountry = rateCountryAdapter.getItem(position);
                    RatesListItem rateItem = new RatesListItem();
                    rateItem.setLandline(rateCountry.getLandline());
                    rateItem.setMobile(rateCountry.getMobile());
                    rateItem.setDescription(rateCountry.getCountryName());
                    rateItem.setPrices(null);
                    rateItem.setPhoneCode(rateCountry.getPhoneCode());
                    rateItem.setCode(rateCountry.getCountryCode());
                    // The rate stays 0 when no list fragment exists.
                    double rate = 0;
                    if (ratesCountryListFragment != null) {
                        rate = ratesCountryListFragment.openCameraForPhoto();
                    }
                    show(StackEnum.COUNTRY_INFO, rateItem, rate);
                }
                // Selecting a result also closes the search field.
                if (isSearchViewExpanded()) {
                    collapseSearchView();
                }
            }
        });
        show(StackEnum.COUNTRY_LIST, null, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.multyselect_list_menu, menu);
        SearchManager searchManager = (SearchManager) mActivity.getSystemService(Context.SEARCH_SERVICE);
        searchItem = menu.findItem(R.id.search);
        searchView = (SearchView) searchItem.getActionView();
        // Lifts the width limit on the search field so it can span the toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        SearchView.SearchAutoComplete searchTextView = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        LinearLayout ll_search_edit_frame = (LinearLayout) searchView.findViewById(R.id.search_edit_frame);
        // The edit frame may be missing. When it is present, its horizontal margins are zeroed and
        // its layout params are given to the text field, whose horizontal padding is also cleared.
        if (ll_search_edit_frame != null) {
            LinearLayout.LayoutParams ll_search_edit_frame_layoutParams = (LinearLayout.LayoutParams) ll_search_edit_frame.getLayoutParams();
            ll_search_edit_frame_layoutParams.setMargins(0, ll_search_edit_frame_layoutParams.topMargin, 0, ll_search_edit_frame_layoutParams.bottomMargin);
            searchTextView.setLayoutParams(ll_search_edit_frame_layoutParams);
        }
        searchTextView.setPadding(0, searchTextView.getPaddingTop(), 0, searchTextView.getPaddingBottom());
        searchTextView.setTextColor(getResources().getColor(R.color.color_white));
        searchTextView.setHintTextColor(getResources().getColor(R.color.color_white_trans_9));
        searchTextView.setHint(R.string.search);
        SearchView.OnQueryTextListener listener = new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to SearchView. Filtering already happens
                // on each change in onQueryTextChange.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String string) {
                searchFunctional(string);
                return false;
            }
        };
        searchView.setOnQueryTextListener(listener);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(mActivity.getComponentName()));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // Up returns to the list when allowed, hiding the keyboard first, and otherwise finishes.
        // super is called in both cases.
        if (i == android.R.id.home) {
            if (canGoBack()) {
                InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (getCountryListView() != null) {
                    imm.hideSoftInputFromWindow(getCountryListView().getWindowToken(), 0);
                }
                show(StackEnum.COUNTRY_LIST, null, 0);
            } else {
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows or hides the result list and the search views depending on whether the query is empty,
     * then filters. When the query grew, filtering runs only if the adapter still holds more than
     * one entry. When the query shrank or kept its length, filtering always runs, so deleted
     * characters widen the results again.
     */
    private void searchFunctional(String filterKeyWord) {
        backInSearchMode = true;
        rateCountryAdapter = ratesCountryListFragment.openCameraForVideo();
        if (filterKeyWord.length() > 0) {
            countryListView.setVisibility(View.VISIBLE);
            ratesCountryListFragment.showSearch();
            if (ratesCountryInfoFragment != null) {
                ratesCountryInfoFragment.layoutMainGone();
            }
        } else {
            countryListView.setVisibility(View.GONE);
            ratesCountryListFragment.hideSearch();
            if (ratesCountryInfoFragment != null) {
                ratesCountryInfoFragment.layoutMainVisible();
            }
        }
        if (stringLenght < filterKeyWord.length()) {
            stringLenght = filterKeyWord.length();
            if (rateCountryAdapter != null && rateCountryAdapter.getCount() > 1) {
                // "+" is removed, and a leading 0 is replaced by getZipCode("0") plus the rest. So
                // "+44" becomes "44", and "0123" becomes getZipCode("0") followed by "123".
                filterKeyWord = filterKeyWord.replace("+", "");
                if (filterKeyWord.startsWith("0")) {
                    filterKeyWord = ZangiEngineUtils.getZipCode("0") + filterKeyWord.substring(1);
                }
                rateCountryAdapter.getFilter().filter(filterKeyWord);
            }
        } else {
            stringLenght = filterKeyWord.length();
            filterKeyWord = filterKeyWord.replace("+", "");
            if (filterKeyWord.startsWith("0")) {
                filterKeyWord = ZangiEngineUtils.getZipCode("0") + filterKeyWord.substring(1);
            }

            if (rateCountryAdapter != null && filterKeyWord != null) {
                rateCountryAdapter.getFilter().filter(filterKeyWord);
            }
        }
    }

    @Override
    public ListView getCountryListView() {
        return countryListView;
    }

    @Override
    public boolean canGoBack() {
        return canGoBack;
    }

    @Override
    public void setCanGoBack(boolean canGoBack) {
        this.canGoBack = canGoBack;
    }

    /**
     * Each call builds a new fragment and replaces the container under the same tag. commit is
     * asynchronous, so the new fragment is not attached yet when this returns. Only the field for
     * the shown screen is reassigned.
     */
    @Override
    public void show(StackEnum screen, RatesListItem selectedItem, double currenciesRate) {
        switch (screen) {
            case COUNTRY_LIST:
                ratesCountryListFragment = new RatesFragment();
                ratesCountryListFragment.setScreenHost(this);
                getSupportFragmentManager().beginTransaction().replace(R.id.rates_fragment_contanier, ratesCountryListFragment, TAG).commit();
                break;
            case COUNTRY_INFO:
                ratesCountryInfoFragment = new RatesCountryInfoFragment();
                ratesCountryInfoFragment.setTopCountry(selectedItem);
                ratesCountryInfoFragment.setCurrenciesRate(currenciesRate);
                ratesCountryInfoFragment.setScreenManager(this);
                getSupportFragmentManager().beginTransaction().replace(R.id.rates_fragment_contanier, ratesCountryInfoFragment, TAG).commit();
        }
    }

    public enum StackEnum {
        COUNTRY_LIST,
        COUNTRY_INFO
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed. It first leaves search mode, then returns to the list
        // if allowed, and only then finishes. Other keys return false without reaching super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (backInSearchMode) {
                InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (getCountryListView() != null) {
                    imm.hideSoftInputFromWindow(getCountryListView().getWindowToken(), 0);
                }
                backInSearchMode = false;
            } else {
                if (canGoBack) {
                    show(StackEnum.COUNTRY_LIST, null, 0);
                } else {
                    finish();
                }
            }
            return true;
        }
        return keyCode == KeyEvent.KEYCODE_BACK;
    }

    /**
     * searchItem is null until the options menu is created, so both helpers return false before
     * then.
     */
    public boolean isSearchViewExpanded() {
        return searchItem != null && MenuItemCompat.isActionViewExpanded(searchItem);
    }

    public boolean collapseSearchView() {
        return searchItem != null && MenuItemCompat.collapseActionView(searchItem);
    }

}
