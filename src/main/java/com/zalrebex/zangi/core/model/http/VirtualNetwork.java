/*
 * Maps one virtual_networks row to an object. The Cursor constructor reads its four columns by
 * name through DatabaseHelper, and setters let other code fill or change the same fields.
 */
package com.zalrebex.zangi.core.model.http;

import android.database.Cursor;

import com.zalrebex.zangi.core.dataaccess.dao.DatabaseHelper;

/** A virtual network the user joined (virtual_networks table); callName names its calls. */
public class VirtualNetwork {

    /**
     * Holds the network_id column; 0 for an instance built with the empty constructor.
     */
    private long networkId;
    private String callName;
    private String label;
    private String token;

    public VirtualNetwork() {
    }

    /**
     * Reads the cursor's current row, so the cursor must already be positioned on a row that has
     * all four columns.
     */
    public VirtualNetwork(Cursor cursor) {
        networkId = DatabaseHelper.longValue(cursor, "network_id");
        callName = DatabaseHelper.string(cursor, "network_call_name");
        label = DatabaseHelper.string(cursor, "network_label");
        token = DatabaseHelper.string(cursor, "network_token");
    }

    public long getNetworkId() {
        return networkId;
    }

    public void setNetworkId(long networkId) {
        this.networkId = networkId;
    }

    public String getCallName() {
        return callName;
    }

    public void setCallName(String callName) {
        this.callName = callName;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
