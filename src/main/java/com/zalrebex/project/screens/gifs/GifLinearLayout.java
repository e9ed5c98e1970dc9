package com.zalrebex.project.screens.gifs;

import android.content.Context;
import android.widget.LinearLayout;

/** The panel above the input bar that holds the gif results while the gif tab is open. */
public class GifLinearLayout extends LinearLayout {
    public GifLinearLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    private String searchedText = "";

    /** The GIF query typed in the chat input. */
    public void setSearchedText(String text) {
        searchedText = text == null ? "" : text.trim();
    }

    /** Shows the GIFs kept on the device whose id holds the query (all of them for no query). */
    public void update() {
        removeAllViews();
        java.util.List<com.zalrebex.zangi.core.model.sms.Giphy> gifs = com.zalrebex.zangi.ZangiEngine.getInstance().getMessageStorage().getGiphys();
        if (gifs == null) {
            return;
        }
        android.widget.LinearLayout row = new android.widget.LinearLayout(getContext());
        int size = (int) (96 * getResources().getDisplayMetrics().density);
        for (com.zalrebex.zangi.core.model.sms.Giphy gif : gifs) {
            String id = gif.getId() == null ? "" : gif.getId();
            if (!searchedText.isEmpty() && !id.toLowerCase(java.util.Locale.ROOT).contains(searchedText.toLowerCase(java.util.Locale.ROOT))) {
                continue;
            }
            android.widget.ImageView cell = new android.widget.ImageView(getContext());
            cell.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
            String thumb = gif.getThumbPath() != null ? gif.getThumbPath() : gif.getPath();
            if (thumb != null) {
                cell.setImageBitmap(android.graphics.BitmapFactory.decodeFile(thumb));
            }
            row.addView(cell, new LayoutParams(size, size));
        }
        android.widget.HorizontalScrollView scroll = new android.widget.HorizontalScrollView(getContext());
        scroll.addView(row);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, size));
    }
}
