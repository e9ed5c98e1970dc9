/*
 * Receives the latitude and longitude of a point, such as a map tap.
 */
package com.zalrebex.zangi.map

interface LatLngCallback {
    fun onLatLng(latitude: Double, longitude: Double)
}
