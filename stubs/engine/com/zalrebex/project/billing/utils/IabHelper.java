/*
 * Stand-in for the in-app billing helper (outside billing library code talking to the store).
 * Billing answers unpaid: setup reports billing unavailable, queries and consumes fail, and no
 * purchase is ever made, so no credit or premium is ever granted through it.
 */
package com.zalrebex.project.billing.utils;

import android.content.Context;

import java.util.List;

public class IabHelper {

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private static final String UNPAID = "Billing unavailable: nothing can be bought";

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        if (listener != null) {
            listener.onIabSetupFinished(new IabResult(IabResult.BILLING_UNAVAILABLE, UNPAID));
        }
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        if (listener != null) {
            listener.onQueryInventoryFinished(new IabResult(IabResult.BILLING_UNAVAILABLE, UNPAID), new Inventory());
        }
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        if (listener != null) {
            listener.onConsumeFinished(purchase, new IabResult(IabResult.BILLING_UNAVAILABLE, UNPAID));
        }
    }

    public void dispose() throws IabAsyncInProgressException {
    }
}
