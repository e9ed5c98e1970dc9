package com.zalrebex.project.screens.contacts;

import com.zalrebex.project.core.utils.contactutils.ContactList;
import com.zalrebex.zangi.core.model.contact.Contact;

import java.util.ArrayList;
import java.util.List;

/** The contacts that are not app users (the ones that can be invited). */
public class NotZangiContactsListFragment extends ContactsListFragment {

    public void loadNotZangiContacts() {
        List<Contact> result = new ArrayList<>();
        for (Contact contact : ContactList.INSTANCE.searchContactsWithNumbers("", 0, false)) {
            if (!contact.isZangi()) {
                result.add(contact);
            }
        }
        updateList(result, "");
    }
}
