/*
 * Host contract for the rates screens: switch between the list and country info, read or set
 * whether back returns to the list, and reach the country list view.
 */
package com.zalrebex.project.screens;

import android.widget.ListView;

import com.zalrebex.zangi.core.model.http.RatesListItem;

public interface RatesManager {
	public boolean canGoBack();
	public void setCanGoBack(boolean value);
	public void show(RatesFragmentActivity.StackEnum screen, RatesListItem top, double currenciesRate);
	public ListView getCountryListView();
}
