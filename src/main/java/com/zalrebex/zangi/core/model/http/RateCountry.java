package com.zalrebex.zangi.core.model.http;

import java.io.Serializable;

/** A country of the rates list: its ISO code, name, dialling code and prices. */
public class RateCountry implements Serializable {
    private String countryCode;
    private String countryName;
    private String phoneCode;
    private String landline;
    private Double mobile;

    public String getCountryCode() {
        return countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    public String getLandline() {
        return landline;
    }

    public Double getMobile() {
        return mobile;
    }
}
