/*
 * Backs a filterable list of rate countries, each drawn as a padded TextView. The full list is
 * held in all, while shown is the list that getCount, getItem and getView index. The filter builds
 * a new list from all off the main thread and swaps it into shown when it publishes, so positions
 * always refer to the last filter result.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.zalrebex.zangi.core.model.http.RateCountry;
import com.zalrebex.zangi.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The countries of the rates list, "name (+code)" per row. The filter keeps the countries whose
 * name starts with the text, or whose dialling code starts with it when the text is digits.
 */
public class RateCountryAdapter extends BaseAdapter implements Filterable {
    private final List<RateCountry> all;
    private List<RateCountry> shown;
    private final Context context;

    public RateCountryAdapter(List<RateCountry> countries, Context context) {
        // A null list becomes an empty one, so getCount returns 0 instead of throwing.
        this.all = countries != null ? countries : new ArrayList<>();
        // Until the first filter runs, shown is the same list object as all.
        this.shown = this.all;
        this.context = context;
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public RateCountry getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused only when it is a TextView; any other view gets a new TextView.
        TextView text = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        int pad = ScreenUtils.dpToPx(12);
        text.setPadding(pad, pad, pad, pad);
        RateCountry country = getItem(position);
        text.setText(country.getCountryName() + " (+" + country.getPhoneCode() + ")");
        return text;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A null constraint becomes empty and matches every country, so clearing the text
                // brings back the full list.
                String key = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.ROOT);
                List<RateCountry> result = new ArrayList<>();
                for (RateCountry c : all) {
                    String name = c.getCountryName() == null ? "" : c.getCountryName().toLowerCase(Locale.ROOT);
                    String code = c.getPhoneCode() == null ? "" : c.getPhoneCode();
                    // Names are lower-cased to match the lower-cased key, and codes are compared
                    // as they are. For example, "un" matches "United Kingdom" but not "Reunion",
                    // and "44" matches code "44" and "440".
                    if (key.isEmpty() || name.startsWith(key) || code.startsWith(key)) {
                        result.add(c);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = result;
                results.count = result.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Each run yields a fresh list, so all itself is never changed.
                shown = (List<RateCountry>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
