/*
 * Shows every ISO country by its display name in the default locale, sorted by that name, and on a
 * tap returns the chosen Country to the opening activity and finishes it.
 */
package com.zalrebex.zangi.screens.utils

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import com.zalrebex.zangi.core.model.country.Country
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.screens.BaseScreenFragment
import java.util.Locale

/**
 * The list of countries, by name; the chosen one goes back to the opener as the
 * "com.upcosystems.upco.active_country_new" extra of an OK result.
 */
class CountryPickerFragment : BaseScreenFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Ids count from 1 in the order of getISOCountries, before sorting, so they follow ISO
        // code order, not row order.
        val countries = Locale.getISOCountries()
                .mapIndexed { i, iso -> Country(i + 1, iso, PhoneUtils.getCountryCodeForRegion(iso), Locale("", iso).displayCountry) }
                .sortedBy { it.title }
        val list = ListView(inflater.context)
        // Rows are in the sorted order, so a row position indexes countries.
        list.adapter = ArrayAdapter(inflater.context, android.R.layout.simple_list_item_1, countries.map { it.title })
        list.setOnItemClickListener { _, _, position, _ ->
            activity?.let {
                it.setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_COUNTRY, countries[position]))
                it.finish()
            }
        }
        return list
    }

    companion object {
        const val EXTRA_COUNTRY = "com.upcosystems.upco.active_country_new"
    }
}
