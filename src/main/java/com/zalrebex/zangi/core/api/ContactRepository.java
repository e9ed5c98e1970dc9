/*
 * Declares contact lookup over BaseStorage. Every query returns Country objects and can select by
 * group id, numeric type, number or jid, while ContactInfo is saved as an object and read back by
 * a string id.
 */
package com.zalrebex.zangi.core.api;

import com.zalrebex.zangi.core.model.country.Country;
import com.zalrebex.zangi.core.data.contact.ContactInfo;

import java.util.List;

public interface ContactRepository extends BaseStorage {
    List<Country> getAllContacts();
    List<Country> getContactsByGroup(String statusId);
    List<Country> getContactsByType(int type);
    Country getContactByNumber(String num);
    Country getContactByJid(String jid);
    void saveContactInfo(ContactInfo contactInfo);
    ContactInfo getContactInfo(String id);
}
