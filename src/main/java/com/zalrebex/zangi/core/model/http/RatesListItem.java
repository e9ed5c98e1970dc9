/*
 * Holds one country's rates, readable and settable field by field. The prices field nests more
 * items of this same type, so one entry can carry a list of sub-rates.
 */
package com.zalrebex.zangi.core.model.http;

import java.io.Serializable;
import java.util.List;

/** One country's call rates as the server lists them: landline as text, mobile as a number. */
public class RatesListItem implements Serializable {
    private String code;
    private String description;
    private String phoneCode;
    /**
     * Kept as text while mobile is a Double, so comparing the two prices first needs this one
     * parsed.
     */
    private String landline;
    /**
     * A boxed Double that stays null when no mobile price is set, so unboxing it unchecked throws.
     */
    private Double mobile;
    /**
     * Items of this same type; null unless setPrices was called.
     */
    private List<RatesListItem> prices;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    public void setPhoneCode(String phoneCode) {
        this.phoneCode = phoneCode;
    }

    public String getLandline() {
        return landline;
    }

    public void setLandline(String landline) {
        this.landline = landline;
    }

    public Double getMobile() {
        return mobile;
    }

    public void setMobile(Double mobile) {
        this.mobile = mobile;
    }

    public List<RatesListItem> getPrices() {
        return prices;
    }

    public void setPrices(List<RatesListItem> prices) {
        this.prices = prices;
    }
}
