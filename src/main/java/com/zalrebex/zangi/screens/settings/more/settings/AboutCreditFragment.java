/*
 * Shows the about-credit screen. The view is inflated from its layout, and the three text views
 * all get the same styling call. The callback section and the p_s_text view are hidden whenever
 * AppConstants.autoDownloadEnabled is false. No state is kept beyond the view references in the
 * fields.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.utils.AnimationUtils2;
import com.upcosystems.upco.R;

public class AboutCreditFragment extends BaseScreenFragment {

    TextView creditText;
    TextView zangiOutText;
    TextView callbackText;

    /**
     * Tags the fragment with the ABOUT_CREDIT screen type at construction, before any view exists.
     */
    public AboutCreditFragment() {
        setCurrentScreen(BaseScreenFragment.ScreenType.ABOUT_CREDIT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.about_credit_layout, parent, false);
        creditText = (TextView) view.findViewById(R.id.about_credit_text);
        zangiOutText = (TextView) view.findViewById(R.id.about_zangi_out_text);
        callbackText = (TextView) view.findViewById(R.id.about_callback_text);
        AnimationUtils2.applyStyle(creditText);
        AnimationUtils2.applyStyle(zangiOutText);
        AnimationUtils2.applyStyle(callbackText);
        // The flag is read each time the view is created, so a change only shows on the next
        // inflation.
        if (!AppConstants.autoDownloadEnabled) {
            view.findViewById(R.id.call_back_layout).setVisibility(View.GONE);
            view.findViewById(R.id.p_s_text).setVisibility(View.GONE);
        }
        return view;
    }
}
