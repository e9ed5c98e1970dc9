/*
 * Builds one country's rate card in code from values the host hands over through the setters. The
 * setters must all run before the view is created, because onCreateView reads them once. The
 * finished layout is kept so the host can hide or reveal the whole card later.
 */
package com.zalrebex.project.screens.settings.more.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.project.R;
import com.zalrebex.project.screens.RatesManager;
import com.zalrebex.zangi.core.model.http.RatesListItem;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.utils.ScreenUtils;

import java.util.Locale;

/**
 * One country's rates: its name and dialling code, and the landline and mobile price per minute
 * (the server's prices times the currency rate). Back returns to the list.
 */
public class RatesCountryInfoFragment extends BaseScreenFragment {
    private RatesListItem topCountry;
    /**
     * Stays 0 until setCurrenciesRate is called, which turns every price into 0.0000.
     */
    private double currenciesRate;
    private RatesManager screenManager;
    private View mainLayout;

    public void setTopCountry(RatesListItem topCountry) {
        this.topCountry = topCountry;
    }

    public void setCurrenciesRate(double currenciesRate) {
        this.currenciesRate = currenciesRate;
    }

    public void setScreenManager(RatesManager screenManager) {
        this.screenManager = screenManager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a manager set, the back setting is left as it was.
        if (screenManager != null) {
            screenManager.setCanGoBack(true);
        }
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = ScreenUtils.dpToPx(16);
        root.setPadding(pad, pad, pad, pad);
        if (topCountry != null) {
            TextView name = new TextView(getContext());
            name.setText(topCountry.getDescription() + " (+" + topCountry.getPhoneCode() + ")");
            root.addView(name);
            // The landline price arrives as text and is parsed, the mobile one as a number; a
            // missing price shows as 0. For example a landline of "0.015" at rate 2.0 gives 0.03,
            // printed as 0.0300 followed by the per-minute text.
            double landline = topCountry.getLandline() != null ? Double.parseDouble(topCountry.getLandline()) * currenciesRate : 0;
            double mobile = topCountry.getMobile() != null ? topCountry.getMobile() * currenciesRate : 0;
            TextView landlineView = new TextView(getContext());
            // The default locale picks the decimal sign, so some devices show 0,0300.
            landlineView.setText(String.format(Locale.getDefault(), "%.4f", landline) + getString(R.string.value_minute));
            root.addView(landlineView);
            TextView mobileView = new TextView(getContext());
            mobileView.setText(String.format(Locale.getDefault(), "%.4f", mobile) + getString(R.string.value_minute));
            root.addView(mobileView);
        }
        mainLayout = root;
        return root;
    }

    /**
     * Before onCreateView, and so before mainLayout exists, this and layoutMainVisible do nothing.
     */
    public void layoutMainGone() {
        if (mainLayout != null) {
            mainLayout.setVisibility(View.GONE);
        }
    }

    public void layoutMainVisible() {
        if (mainLayout != null) {
            mainLayout.setVisibility(View.VISIBLE);
        }
    }
}
