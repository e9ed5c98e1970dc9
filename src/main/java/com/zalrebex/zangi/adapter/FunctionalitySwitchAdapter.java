/*
 * Keeps its own copy of the list, but the items in it are the caller's objects, so flipping a
 * switch changes them directly. Each row is a Switch built in code and reused when the recycled
 * view is one.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import com.zalrebex.zangi.items.FeatureSwitchItem;

import java.util.ArrayList;
import java.util.List;

/** The feature switches of the functionality switcher; flipping one changes its item. */
public class FunctionalitySwitchAdapter extends BaseAdapter {
    private final Context context;
    private final List<FeatureSwitchItem> items = new ArrayList<>();

    public FunctionalitySwitchAdapter(Fragment owner, Context context) {
        this.context = context;
    }

    public void setItems(List<FeatureSwitchItem> list) {
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public FeatureSwitchItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Switch row = convertView instanceof Switch ? (Switch) convertView : new Switch(context);
        final FeatureSwitchItem item = getItem(position);
        // Cleared first so that setting the checked state of a reused row does not fire the
        // previous item's listener and write this row's state into that item.
        row.setOnCheckedChangeListener(null);
        row.setText(item.getName());
        row.setChecked(item.isEnabled());
        row.setOnCheckedChangeListener((button, checked) -> item.setEnabled(checked));
        return row;
    }
}
