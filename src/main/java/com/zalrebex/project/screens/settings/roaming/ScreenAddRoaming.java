/*
 * Builds a two-field form in code, sends the entered country and number to the server on a
 * background executor, and answers on the main thread. The fields are protected so
 * ScreenEditRoaming can fill them right after calling this onCreateView. save reads them only when
 * the button is pressed.
 */
package com.zalrebex.project.screens.settings.roaming;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zalrebex.project.R;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.utils.ScreenUtils;

import java.io.IOException;
import java.util.Locale;

/**
 * Adds a forwarding number for a country (ISO code). ScreenEditRoaming starts from the stored
 * entry. On success the screen closes; the list screen reloads when it shows again.
 */
public class ScreenAddRoaming extends BaseScreenFragment {
    protected EditText countryInput;
    protected EditText numberInput;

    /**
     * A subclass constructor runs after this one and may replace both values.
     */
    public ScreenAddRoaming() {
        setScreenName(ScreenAddRoaming.class.getCanonicalName());
        setCurrentScreen(ScreenType.ADD_ROAMING);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = ScreenUtils.dpToPx(16);
        root.setPadding(pad, pad, pad, pad);
        countryInput = new EditText(getContext());
        countryInput.setHint("ISO");
        root.addView(countryInput);
        numberInput = new EditText(getContext());
        numberInput.setInputType(InputType.TYPE_CLASS_PHONE);
        numberInput.setHint(R.string.enter_contact_number);
        root.addView(numberInput);
        Button save = new Button(getContext());
        save.setText(R.string.ok);
        save.setOnClickListener(v -> save());
        root.addView(save);
        return root;
    }

    private void save() {
        // Trimmed and upper-cased with Locale.ROOT, so "us " becomes "US" whatever the device
        // language.
        final String country = countryInput.getText().toString().trim().toUpperCase(Locale.ROOT);
        final String number = numberInput.getText().toString().trim();
        // An empty field ends the save silently: no request, no message.
        if (country.isEmpty() || number.isEmpty()) {
            return;
        }
        MainApplication.Companion.getMainExecutor().execute(() -> {
            // Stays null if the request throws IOException, so ok is false and the failure toast
            // shows.
            ServiceResult<String> result = null;
            try {
                result = ZangiHTTPServices.getInstance().editRoamingNumberByIso(country, number, false);
            } catch (IOException e) {
                // handled below as a failure
            }
            final boolean ok = result != null && result.isOk();
            // goBack and the toast touch the UI, so they are posted to the main handler rather
            // than run on the executor.
            MainApplication.Companion.getMainHandler().post(() -> {
                if (ok) {
                    goBack();
                } else {
                    showToastRes(R.string.unable_to_make_changes_roaming);
                }
            });
        });
    }
}
