package com.zalrebex.project.screens.contacts;

import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;

import com.zalrebex.zangi.core.model.contact.Contact;

import java.util.ArrayList;
import java.util.List;

/** A list of contacts by name; the owner sets the contacts and handles taps on the list view. */
public class ContactsListFragment extends ListFragment {
    public ArrayAdapter<Contact> mAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new ArrayAdapter<Contact>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<>()) {
            @NonNull
            @Override
            public android.view.View getView(int position, @Nullable android.view.View convertView, @NonNull android.view.ViewGroup parent) {
                android.widget.TextView view = (android.widget.TextView) super.getView(position, convertView, parent);
                view.setText(getItem(position).getName());
                return view;
            }
        };
        setListAdapter(mAdapter);
    }

    /** Shows these contacts (the result of searching for key). */
    public void updateList(List<Contact> contacts, String key) {
        if (mAdapter == null) {
            return;
        }
        mAdapter.clear();
        mAdapter.addAll(contacts);
    }
}
