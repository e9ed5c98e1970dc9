package com.zalrebex.zangi.screens.utils;

import com.zalrebex.zangi.core.model.contact.Contact;

/** One row of a contact list: a contact, or (without one) a row showing only its title. */
public class ContactListItem {
    private final Contact contact;
    private final String title;

    public ContactListItem(Contact contact, String title) {
        this.contact = contact;
        this.title = title;
    }

    public Contact getContact() {
        return contact;
    }

    public String getTitle() {
        return title;
    }
}
