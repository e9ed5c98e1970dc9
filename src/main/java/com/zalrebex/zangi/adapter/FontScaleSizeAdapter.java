/*
 * Relies on the platform's single-choice row being a CheckedTextView. The check mark follows each
 * item's own selected flag rather than the list's choice state, so the caller moves it by changing
 * the flags.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.zalrebex.zangi.items.FontScaleItem;

import java.util.List;

/** The font sizes of a dialog list, each shown at its own size; the current one is checked. */
public class FontScaleSizeAdapter extends ArrayAdapter<FontScaleItem> {

    public FontScaleSizeAdapter(List<FontScaleItem> items, Context context) {
        super(context, android.R.layout.simple_list_item_single_choice, items);
    }

    @Override
    public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
        CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);
        FontScaleItem item = getItem(position);
        view.setText(String.valueOf(item.getScale()));
        // 16 sp times the scale, so a scale of 1.5 draws its row at 24 sp and each choice previews
        // its own size.
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16 * item.getScale());
        view.setChecked(item.isSelected());
        return view;
    }
}
