/*
 * Declares storage operations for the country catalogue, the currently active country and per-user
 * registration info. getCountriesByCode returns a list, so callers must expect several countries
 * to share one numeric code, while the id, ISO and title lookups each return a single country.
 */
package com.zalrebex.project.core.services;

import com.zalrebex.zangi.core.model.country.Country;
import com.zalrebex.zangi.core.model.registr.RegistrationInfo;
import com.zalrebex.zangi.core.api.BaseStorage;

import java.util.List;

public interface ZangiCommonStorageService extends BaseStorage {
    public List<Country> getCountryList();

    List<Country> getFilteredCountryList(String filteredBy);

    Country getCountryById(int _id);

    Country getCountryByISO(String iso);

    List<Country> getCountriesByCode(int _code);

    Country getCountryByTitle(String title);

    public Country getActiveCountry();

    public void setActiveCountry(Country country);

    public void setRegistrationInfo(RegistrationInfo registrationInfo);

    public RegistrationInfo getRegistrationInfoByUserId(String userId);
}
