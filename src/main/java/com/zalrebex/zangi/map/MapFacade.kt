/*
 * Gives screens a single map object to work with. Construction picks a service type through
 * MapTypeResolver, builds the provider from MapProviderFactory and initializes it in the given
 * container. Every other method forwards unchanged to that provider, so the provider's call-order
 * rules apply here too. setMapReadyCallback has to come before camera, marker or listener calls
 * take effect.
 */
package com.zalrebex.zangi.map

import androidx.appcompat.app.AppCompatActivity
import com.zalrebex.zangi.MainApplication

class MapFacade (activity: AppCompatActivity, containerId: Int) {
    private var provider: MapProvider? = null
    private var serviceType = MapServiceType.GOOGLE_SERVICES

    /**
     * Falls back to 0.0 when no provider exists, the same value the base provider reports before a
     * map is ready.
     */
    val longitude: Double
        get() {
            return provider?.longitude ?: return 0.0
        }

    val latitude: Double
        get() {
            return provider?.latitude ?: return 0.0
        }

    val zoom: Float
        get() {
            return provider?.zoom ?: return 0.0f
        }

    /**
     * Resolution and provider creation use the application context; the activity is used only to
     * place the map fragment.
     */
    init {
        val type = MapTypeResolver.resolve(MainApplication.getContext())
        serviceType = type
        provider = MapProviderFactory.create(serviceType)
        provider?.initialize(activity, containerId)
    }

    fun setMapType(mapType: Int) {
        provider?.setMapType(mapType)
    }

    fun animateCamera(latitude: Double, longitude: Double, zoom: Float) {
        provider?.animateCamera(latitude, longitude, zoom)
    }

    fun setMapReadyCallback(delegate: MapReadyCallback) {
        provider?.setMapReadyCallback(delegate)
    }

    fun setMyLocationEnabled(enabled: Boolean) {
        provider?.setMyLocationEnabled(enabled)
    }

    fun setCancelCallback(target: CancelCallback) {
        provider?.setCancelCallback(target)
    }

    fun moveCamera(latitude: Double, longitude: Double, zoom: Float) {
        provider?.moveCamera(latitude, longitude, zoom)
    }

    fun setMyLocationButtonEnabled(isShowMyLocation: Boolean) {
        provider?.setMyLocationButtonEnabled(isShowMyLocation)
    }

    fun addMarker(options: MarkerData) {
        provider?.addMarker(options)
    }

    fun setLatLngCallback(target: LatLngCallback) {
        provider?.setLatLngCallback(target)
    }
}
