/*
 * Defines the operations a map backend offers: placing itself in a container, reporting camera
 * position and zoom, moving or animating the camera, adding markers, toggling location features,
 * and registering ready, click and cancel callbacks.
 */
package com.zalrebex.zangi.map

import androidx.appcompat.app.AppCompatActivity

interface MapProvider {

    val zoom: Float

    val longitude: Double

    val latitude: Double

    fun setMapType(mapType: Int)

    fun initialize(activity: AppCompatActivity, containerId: Int)

    fun setMyLocationEnabled(enabled: Boolean)

    fun setCancelCallback(target: CancelCallback)

    fun animateCamera(latitude: Double, longitude: Double, zoom: Float)

    fun setMapReadyCallback(delegate: MapReadyCallback)

    fun moveCamera(latitude: Double, longitude: Double, zoom: Float)

    fun setMyLocationButtonEnabled(enabled: Boolean)

    fun addMarker(options: MarkerData)

    fun setLatLngCallback(target: LatLngCallback)
}
