/*
 * Supplies do-nothing defaults for every map operation, and zeros for the position and zoom
 * getters. Subclasses call super first and then act. Their getters fall back to these zeros while
 * no map is available.
 */
package com.zalrebex.zangi.map

import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback

open class MapProviderBase : MapProvider, OnMapReadyCallback {
    private val logTag = "MapBaseIpml"
    override fun setMapType(mapType: Int) {}

    override fun initialize(activity: AppCompatActivity, containerId: Int) {}

    override fun setMyLocationEnabled(enabled: Boolean) {}

    override fun setCancelCallback(target: CancelCallback) {}

    override fun animateCamera(latitude: Double, longitude: Double, zoom: Float) {}

    override fun setMapReadyCallback(delegate: MapReadyCallback) {}

    override fun moveCamera(latitude: Double, longitude: Double, zoom: Float) {}

    override fun setMyLocationButtonEnabled(enabled: Boolean) {}

    override fun addMarker(options: MarkerData) {}

    override fun setLatLngCallback(target: LatLngCallback) {}

    override val latitude: Double
        get() = 0.0

    override val longitude: Double
        get() = 0.0

    override val zoom: Float
        get() = 0.0F

    /**
     * Implementing the SDK's map-ready callback here lets a subclass pass itself to getMapAsync.
     */
    override fun onMapReady(googleMap: GoogleMap) {}
}
