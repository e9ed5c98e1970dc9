/*
 * Reads, adds and clears rows of the virtual_networks table, fetching the database from
 * DatabaseHelper.getWritable again on every call. Inserts and deletes run inside logErrors with
 * the class name as tag.
 */
package com.zalrebex.zangi.core.dataaccess.dao

import android.content.ContentValues
import android.content.Context
import com.zalrebex.zangi.core.model.http.VirtualNetwork

/** Data access for the virtual_networks table: the networks the user joined. */
class VirtualNetworkDao(private val context: Context) {

    private val tag: String = VirtualNetworkDao::class.java.simpleName

    private fun db() = DatabaseHelper.getWritable(context)

    fun getVirtualNetworks(): List<VirtualNetwork> = db().readList(tag, "virtual_networks", null, null) { VirtualNetwork(it) }

    fun insertVirtualNetwork(network: VirtualNetwork) {
        val cv = ContentValues()
        cv.put("network_id", network.networkId)
        cv.put("network_call_name", network.callName)
        cv.put("network_label", network.label)
        cv.put("network_token", network.token)
        logErrors(tag) { db().insert("virtual_networks", null, cv) }
    }

    /**
     * A null collection inserts nothing. Otherwise each network becomes its own insert, in
     * iteration order.
     */
    fun insertVirtualNetworks(networks: Collection<VirtualNetwork>?) {
        networks?.forEach { insertVirtualNetwork(it) }
    }

    fun deleteAllNetworks() {
        // With a null where clause and no arguments, the delete covers every row of the table.
        logErrors(tag) { db().delete("virtual_networks", null, null) }
    }
}
