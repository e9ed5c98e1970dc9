/*
 * Backs the map interface with the Google Maps SDK. initialize adds a SupportMapFragment to the
 * given container, and setMapReadyCallback then asks that fragment for its map asynchronously.
 * Until onMapReady stores the GoogleMap, every camera, marker, listener and setting call reaches
 * only the no-op base and is dropped. Until then the position getters also fall back to the base
 * zeros. So calls must go in this order: initialize, then setMapReadyCallback, then the other
 * calls once the delegate hears onMapReady.
 */
package com.zalrebex.zangi.map

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import java.lang.ref.WeakReference

class GoogleMapProvider(private val context: Context) : MapProviderBase() {
    private var googleMap: GoogleMap? = null
    private var mapFragment: SupportMapFragment? = null
    /**
     * Held weakly, so a delegate that nothing else references can be collected and then misses the
     * ready notification.
     */
    private var delegateRef: WeakReference<MapReadyCallback>? = null

    /**
     * Reads the camera target, and with no map yet returns the base value 0.0 instead; the
     * latitude and zoom getters use the same fallback.
     */
    override val longitude: Double
        get() {
            return googleMap?.cameraPosition?.target?.longitude ?: return super.longitude
        }

    override val latitude: Double
        get() {
            return googleMap?.cameraPosition?.target?.latitude ?: return super.latitude
        }

    override val zoom: Float
        get() {
            return googleMap?.cameraPosition?.zoom ?: return super.zoom
        }

    /**
     * Must run before setMapReadyCallback, which needs mapFragment; commit only schedules the
     * transaction, so the fragment attaches later.
     */
    override fun initialize(activity: AppCompatActivity, containerId: Int) {
        super.initialize(activity, containerId)
        mapFragment = SupportMapFragment()

        val ft = activity.supportFragmentManager.beginTransaction()
        ft.add(containerId, mapFragment!!)
        ft.commit()
    }

    @android.annotation.SuppressLint("MissingPermission")
    override fun setMyLocationEnabled(enabled: Boolean) {
        super.setMyLocationEnabled(enabled)
        // The setting is applied only when fine or coarse location permission is granted; with
        // neither, the call returns and the map keeps its current state.
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        googleMap?.isMyLocationEnabled = enabled
    }

    override fun setCancelCallback(target: CancelCallback) {
        super.setCancelCallback(target)
        googleMap?.setOnCameraMoveCanceledListener(CancelCallbackAdapter(target))
    }

    override fun setMapReadyCallback(delegate: MapReadyCallback) {
        super.setMapReadyCallback(delegate)
        this.delegateRef = WeakReference(delegate)
        // If initialize has not run, mapFragment is null and no map is ever requested.
        mapFragment?.getMapAsync(this)
    }

    /**
     * Invoked by the SDK once the fragment's map exists; the map is stored before the delegate is
     * told, so the delegate can call other methods from its own onMapReady.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        super.onMapReady(googleMap)
        this.googleMap = googleMap
        delegateRef?.get()?.onMapReady()
    }

    override fun moveCamera(latitude: Double, longitude: Double, zoom: Float) {
        super.moveCamera(latitude, longitude, zoom)
        googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), zoom))
    }

    override fun setMyLocationButtonEnabled(enabled: Boolean) {
        super.setMyLocationButtonEnabled(enabled)
        googleMap?.uiSettings?.isMyLocationButtonEnabled = enabled
    }

    override fun addMarker(options: MarkerData) {
        super.addMarker(options)
        // A color of -1 selects the plain default marker; any other value is used as a hue in
        // degrees, so 120 gives a green pin.
        if (options.color != -1) {
            googleMap?.addMarker(MarkerOptions()
                .position(LatLng(options.latitude, options.longitude))
                .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.defaultMarker(options.color.toFloat())))
            return
        }
        googleMap?.addMarker(MarkerOptions()
            .position(LatLng(options.latitude, options.longitude)))
    }

    override fun setLatLngCallback(target: LatLngCallback) {
        super.setLatLngCallback(target)
        // Each tap on the map reports its latitude and longitude to the target through the
        // adapter.
        googleMap?.setOnMapClickListener(LatLngCallbackAdapter(target))
    }

    override fun setMapType(mapType: Int) {
        super.setMapType(mapType)
        googleMap?.mapType = mapType
    }

    override fun animateCamera(latitude: Double, longitude: Double, zoom: Float) {
        super.animateCamera(latitude, longitude, zoom)
        googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), zoom))
    }

    /**
     * Translates the SDK listener interfaces into this package's callbacks, so callers work only
     * with plain coordinates and callbacks.
     */
    private class CancelCallbackAdapter(val target: CancelCallback) : GoogleMap.OnCameraMoveCanceledListener {
        override fun onCameraMoveCanceled() {
            target.onCancel()
        }
    }

    private class LatLngCallbackAdapter(val target: LatLngCallback) : GoogleMap.OnMapClickListener {
        override fun onMapClick(latLng: LatLng) {
            target.onLatLng(latLng.latitude, latLng.longitude)
        }
    }
}
