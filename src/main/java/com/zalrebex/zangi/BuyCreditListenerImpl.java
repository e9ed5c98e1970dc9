/*
 * Sends a purchase request to the activity's in-app billing query when privacy mode is on, else to
 * its Stripe list when tablet layout is on, otherwise nowhere.
 */
package com.zalrebex.zangi;

import com.zalrebex.zangi.core.utils.AppConstants;

class BuyCreditListenerImpl implements BuyCreditActivity.BuyCreditListener {

    final BuyCreditActivity activity;

    BuyCreditListenerImpl(BuyCreditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void startPurchaseFlow() {
        if(AppConstants.privacyModeEnabled) {
            activity.queryIab();
        } else if(AppConstants.tabletLayoutEnabled) {
            activity.showStripePurchaseList();
        }
    }
}
