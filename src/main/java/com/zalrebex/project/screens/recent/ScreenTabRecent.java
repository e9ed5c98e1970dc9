package com.zalrebex.project.screens.recent;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.contact.Contact;
import com.zalrebex.zangi.core.model.recent.RecentEntry;
import com.zalrebex.zangi.core.services.impl.ContactSyncManager;
import com.zalrebex.zangi.core.utils.EventBus;
import com.zalrebex.zangi.screens.BaseScreenFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The recents tab: the call log, newest first, with each call's kind and time. */
public class ScreenTabRecent extends BaseScreenFragment {
    private final List<RecentEntry> recents = new ArrayList<>();
    private ArrayAdapter<RecentEntry> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(inflater.getContext());
        adapter = new ArrayAdapter<RecentEntry>(inflater.getContext(), android.R.layout.simple_list_item_2, android.R.id.text1, recents) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                RecentEntry entry = getItem(position);
                // The contact the address book holds for the number names the row, as in the chats list (Conversation.getName).
                Contact contact = ContactSyncManager.INSTANCE.findContactByNumber(entry.getRemoteNumber());
                String name = contact != null ? contact.getName() : entry.getDisplayName() != null && !entry.getDisplayName().isEmpty() ? entry.getDisplayName() : entry.getRemoteNumber();
                ((TextView) row.findViewById(android.R.id.text1)).setText(name);
                ((TextView) row.findViewById(android.R.id.text2)).setText(entry.getStatus() + " "
                        + DateUtils.getRelativeTimeSpanString(entry.getEventTime()));
                return row;
            }
        };
        list.setAdapter(adapter);
        updateItems();
        // A call that ends while the list shows reloads it.
        EventBus.INSTANCE.register(this, EventBus.EventType.UPDATE_RECENT_LIST, data -> updateItems());
        return list;
    }

    @Override
    public void onDestroyView() {
        EventBus.INSTANCE.unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateItems();
    }

    /** Reloads the call log from storage, newest first. */
    public void updateItems() {
        recents.clear();
        recents.addAll(ZangiEngine.getInstance().getMessageStorage().getRecentItems());
        Collections.sort(recents, (a, b) -> Long.compare(b.getEventTime(), a.getEventTime()));
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /** The tab has no search field of its own, so there is nothing to collapse. */
    public boolean isSearchViewExpanded() {
        return false;
    }

    public boolean collapseSearchView() {
        return false;
    }
}
