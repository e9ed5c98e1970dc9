package com.zalrebex.zangi.core.utils.helpers;

import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.storage.ContactCache;

import java.util.List;

/** Contact operations that span the cache. */
public final class ContactHelper {

    private ContactHelper() {
    }

    /** Removes the contacts from the cache and unlinks them from their numbers. */
    public static void removeContacts(List<Contact> contacts) {
        for (Contact contact : contacts) {
            ContactCache.INSTANCE.removeContact(contact);
        }
    }
}
