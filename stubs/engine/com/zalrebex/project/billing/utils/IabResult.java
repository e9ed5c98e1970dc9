/*
 * Stand-in for the in-app billing helper's result (outside billing library code): a response
 * code and message. The stand-in billing answers unpaid, so its results are failures.
 */
package com.zalrebex.project.billing.utils;

public class IabResult {
    /** Billing is not available on this device. */
    public static final int BILLING_UNAVAILABLE = 3;

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
