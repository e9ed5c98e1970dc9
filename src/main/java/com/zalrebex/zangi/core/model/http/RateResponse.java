/*
 * Carries the rates reply field by field. It has only getters, so no shown code changes its values
 * once they are filled.
 */
package com.zalrebex.zangi.core.model.http;

import java.util.List;

/** The server's answer to a rates request. */
public class RateResponse {
    private String currenciesRate;
    /**
     * A single item, unlike topRateList, which holds several of the same type.
     */
    private RatesListItem localRate;
    private List<RatesListItem> topRateList;
    private List<RateCountry> countryList;

    public String getCurrenciesRate() {
        return currenciesRate;
    }

    public RatesListItem getLocalRate() {
        return localRate;
    }

    public List<RatesListItem> getTopRateList() {
        return topRateList;
    }

    public List<RateCountry> getCountryList() {
        return countryList;
    }
}
