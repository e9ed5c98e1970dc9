/*
 * Describes one forwarding number. Two instances are equal when country and number match, whatever
 * their active flag, so sets and maps keep one entry per country and number pair.
 */
package com.zalrebex.zangi.core.model.http;

import java.util.Objects;

/** A call-forwarding ("roaming") number: the country (ISO) it is for, the number, and whether it is active. */
public class ZangiRoamingNumber {
    private String countryName;
    private String roamingNumber;
    private Boolean active;

    public String getCountryName() {
        return countryName;
    }

    public String getRoamingNumber() {
        return roamingNumber;
    }

    /**
     * Returns false rather than null when active was never set.
     */
    public Boolean getActive() {
        return active != null && active;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ZangiRoamingNumber)) {
            return false;
        }
        ZangiRoamingNumber other = (ZangiRoamingNumber) o;
        return Objects.equals(countryName, other.countryName) && Objects.equals(roamingNumber, other.roamingNumber);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal objects hash alike.
        return Objects.hash(countryName, roamingNumber);
    }
}
