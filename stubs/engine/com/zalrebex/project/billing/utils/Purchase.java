/*
 * Stand-in for the in-app billing helper's purchase record (outside billing library code). The
 * stand-in billing never makes one: nothing is ever paid.
 */
package com.zalrebex.project.billing.utils;

public class Purchase {
    private final String sku;
    private final String token;

    public Purchase(String sku, String token) {
        this.sku = sku;
        this.token = token;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }
}
