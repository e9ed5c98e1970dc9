/*
 * Reads the emoji list from the provider once, in the constructor, and holds it as given, so later
 * changes to the provider do not show. A cell's position is also its id. Each cell is a TextView
 * built in code and reused when the recycled view is one.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.zangi.items.SmileItem;
import com.zalrebex.zangi.utils.EmojiProvider;

import java.util.List;

/** The smile grid of the quick reply popup: one cell per emoji of the provider. */
public class QuickChatSmileAdapter extends BaseAdapter {

    private final Context context;
    private final List<SmileItem> smiles;

    public QuickChatSmileAdapter(Context context, EmojiProvider provider) {
        this.context = context;
        this.smiles = provider.getSmiles();
    }

    @Override
    public int getCount() {
        return smiles.size();
    }

    @Override
    public SmileItem getItem(int position) {
        return smiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        // Gravity and size are set on every call, not only when a cell is created, so new and
        // reused cells both center the emoji at 24 sp.
        cell.setGravity(Gravity.CENTER);
        cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        cell.setText(smiles.get(position).getText());
        return cell;
    }
}
