/*
 * update rebuilds the rows from a collection, keeping only the contacts that match the current
 * search key, then refreshes the list; the two-argument update sets the key first. Rows are the
 * platform's two-line item, reused through convertView, and a row's position is also its id.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.contact.ContactNumber;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * The rows of a contact list: each shows the contact's name and first number. With a search key
 * set, only the contacts whose name contains it are shown.
 */
public class ContactsAdapter extends BaseAdapter {

    private final Context context;
    private final List<Contact> contacts = new ArrayList<>();
    private String searchKey = "";

    public ContactsAdapter(Fragment fragment, Context context) {
        // A null context falls back to the fragment's, which is null while the fragment is not
        // attached.
        this.context = context != null ? context : fragment.getContext();
    }

    public void setSearchKey(String key) {
        // Lowercased once here with the default locale so that the match in update ignores case:
        // the key "an" matches "Anna". A null key clears the filter.
        searchKey = key == null ? "" : key.toLowerCase(Locale.getDefault());
    }

    /**
     * The filter runs only here, so changing the key with setSearchKey alone leaves the shown rows
     * as they are until the next update.
     */
    public void update(Collection<Contact> list) {
        contacts.clear();
        if (list != null) {
            for (Contact contact : list) {
                String name = contact.getName();
                // With a key set, a contact whose name is null is never shown.
                if (searchKey.isEmpty() || (name != null && name.toLowerCase(Locale.getDefault()).contains(searchKey))) {
                    contacts.add(contact);
                }
            }
        }
        notifyDataSetChanged();
    }

    public void update(Collection<Contact> list, String query) {
        setSearchKey(query);
        update(list);
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Contact getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        Contact contact = contacts.get(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(contact.getName());
        // A null or empty number list leaves the second line empty; otherwise only the first
        // number's full form is shown.
        List<ContactNumber> numbers = contact.getContactNumbers();
        ((TextView) view.findViewById(android.R.id.text2)).setText(
                numbers == null || numbers.isEmpty() ? "" : numbers.get(0).getFullNumber());
        return view;
    }
}
