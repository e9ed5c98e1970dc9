/*
 * Reuses the add form and, once it is built, fills it from the two stored configuration values,
 * locking the country so only the number can change.
 */
package com.zalrebex.project.screens.settings.roaming;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** Edits the forwarding number that ScreenMyRoamings stored under putCountry/putNumber. */
public class ScreenEditRoaming extends ScreenAddRoaming {

    public ScreenEditRoaming() {
        // Run after the add screen's constructor, so these values replace its own.
        setScreenName(ScreenEditRoaming.class.getCanonicalName());
        setCurrentScreen(ScreenType.EDITROAMING);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // A missing key leaves the field empty.
        countryInput.setText(getConfigurationService().getString("putCountry", ""));
        countryInput.setEnabled(false);
        numberInput.setText(getConfigurationService().getString("putNumber", ""));
        return view;
    }
}
