/*
 * Runs on the main handler after ContactsPairLoader fills its list. It builds the contacts filter
 * adapter, sets the view as its delegate and attaches it to the filter list view.
 */
package com.zalrebex.project.screens.sms

import com.zalrebex.project.adapter.FilterableContactsAdapter

internal class FilterableAdapterRunnable(private val loader: ContactsPairLoader) : Runnable {
    override fun run() {
        // With no context nothing is built, and any earlier adapter stays in place.
        if (loader.view.context != null) {
            loader.view.filterableContactsAdapter = FilterableContactsAdapter(loader.view.context, loader.contactsPairList, loader.view.conversationScreen?.getContactFilterListView())
            loader.view.filterableContactsAdapter!!.setDelegate(loader.view)
            loader.view.conversationScreen?.getContactFilterListView()?.adapter = loader.view.filterableContactsAdapter
        }
    }
}
