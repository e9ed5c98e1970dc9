package com.zalrebex.zangi.screens;

/** Told once the battery-optimisation whitelist request is settled. */
public interface WhiteListCallback {
    void onWhiteListChecked();
}
