package com.zalrebex.zangi.interfaces;

/** Told which row of a bottom sheet list was chosen. */
public interface BottomSheetItemListener {
    void onItemSelected(int position);
}
