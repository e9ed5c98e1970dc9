/*
 * Shows server hosts as padded single-line TextViews, one per row. Its rows come from its own
 * list, which update refills.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.zangi.items.ServerItem;
import com.zalrebex.zangi.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

/** The server hosts of the debug server list, one per row. */
public class ServersListAdapter extends BaseAdapter {
    private final Context context;
    private final List<ServerItem> items = new ArrayList<>();

    public ServersListAdapter(Context context) {
        this.context = context;
    }

    public void update(List<ServerItem> servers) {
        // The entries are copied into the adapter's own list, so later changes to the caller's
        // list do not reach it. A null servers list throws at addAll.
        items.clear();
        items.addAll(servers);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ServerItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView text = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        int pad = ScreenUtils.dpToPx(12);
        text.setPadding(pad, pad, pad, pad);
        text.setText(getItem(position).getHost());
        return text;
    }
}
