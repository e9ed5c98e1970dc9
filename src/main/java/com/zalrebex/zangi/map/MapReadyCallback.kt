/*
 * Notified once the underlying map exists and can accept further calls.
 */
package com.zalrebex.zangi.map

interface MapReadyCallback {
    fun onMapReady()
}
