/*
 * Shows a list of (name, number) pairs as text rows and narrows it with a filter that matches the
 * query against the name or the number. The full list is copied once at construction and not
 * changed after that. The filter reads that copy, and publishResults swaps in the shown list that
 * getCount, getItem and getView read. A click on the given ListView reports the picked pair and
 * its number to the delegate; until setDelegate has been called, clicks are ignored.
 */
package com.zalrebex.project.adapter;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The members of a group chat, as (name, "+number") pairs, for searching the chat by member: the
 * filter keeps the pairs whose name or number contains the query, and a tap tells the delegate
 * which member was picked.
 */
public class FilterableContactsAdapter extends BaseAdapter implements Filterable {

    /** Told which member the user picked. */
    public interface FilterableContactsAdapterDelegate {
        void onSetSearchedContact(Object contact);

        void onSearchContactClick(String jid);
    }

    private final Context context;
    private final List<Pair<String, String>> allItems;
    private List<Pair<String, String>> items;
    private FilterableContactsAdapterDelegate delegate;

    public FilterableContactsAdapter(Context context, ArrayList<Pair<String, String>> items, ListView listView) {
        this.context = context;
        // Both lists are copies, so later changes to the passed list do not reach the adapter.
        this.allItems = new ArrayList<>(items);
        this.items = new ArrayList<>(items);
        if (listView != null) {
            // The pair's second value is what is passed as the jid.
            listView.setOnItemClickListener((parent, view, position, id) -> {
                Pair<String, String> picked = getItem(position);
                if (delegate != null && picked != null) {
                    delegate.onSetSearchedContact(picked);
                    delegate.onSearchContactClick(picked.second);
                }
            });
        }
    }

    public void setDelegate(FilterableContactsAdapterDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Pair<String, String> getItem(int position) {
        // An out-of-range position gives null, which both the click listener and getView handle.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        int pad = Math.round(12 * context.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad / 2, pad, pad / 2);
        Pair<String, String> item = getItem(position);
        // A null or empty name shows only the number. Otherwise the name and number are joined by
        // two spaces, as in "Ann  +100".
        view.setText(item == null ? "" : (item.first == null || item.first.isEmpty() ? item.second : item.first + "  " + item.second));
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Only the name and the key are lowercased; the number is matched as it is. An
                // empty query keeps every pair.
                String key = constraint == null ? "" : constraint.toString().toLowerCase(Locale.getDefault());
                List<Pair<String, String>> found = new ArrayList<>();
                for (Pair<String, String> item : allItems) {
                    String name = item.first == null ? "" : item.first.toLowerCase(Locale.getDefault());
                    String number = item.second == null ? "" : item.second;
                    if (key.isEmpty() || name.contains(key) || number.contains(key)) {
                        found.add(item);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The shown list is replaced by the filtered one, while allItems stays whole for
                // the next query.
                items = (List<Pair<String, String>>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
