/*
 * Each row is the platform's single-choice CheckedTextView showing the item's title instead of its
 * toString. The check follows each item's selected flag, not the list's choice state, so the
 * caller updates the flags to move it.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.zalrebex.zangi.items.MuteItem;

import java.util.List;

/** The mute lengths of a dialog list; the current one is checked. */
public class MuteListAdapter extends ArrayAdapter<MuteItem> {

    public MuteListAdapter(List<MuteItem> items, Context context) {
        super(context, android.R.layout.simple_list_item_single_choice, items);
    }

    @Override
    public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
        CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);
        MuteItem item = getItem(position);
        view.setText(item.getTitle());
        view.setChecked(item.isSelected());
        return view;
    }
}
