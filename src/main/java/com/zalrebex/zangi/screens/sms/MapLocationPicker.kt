/*
 * Lets the user pick a place on a map and hands its coordinates back to the calling chat as an
 * activity result. MapFacade draws the map into a container made here and calls onMapReady once
 * the map can be used. From then on each tap comes to onLatLng, which stores the place and adds a
 * marker. The send bar reads that stored place, or the facade's own coordinates if there is none.
 * While open, the activity is known to ChatScreenManager through a weak reference.
 */
package com.zalrebex.zangi.screens.sms

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.LocationManager
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.upcosystems.upco.R
import com.zalrebex.zangi.map.LatLngCallback
import com.zalrebex.zangi.map.MapFacade
import com.zalrebex.zangi.map.MapReadyCallback
import com.zalrebex.zangi.map.MarkerData
import com.zalrebex.zangi.screens.ChatScreenManager
import java.lang.ref.WeakReference

/**
 * Picks the place to share in a chat: a map centred on the device's last known position; a tap
 * puts the pin elsewhere, and the send button returns the pinned (or centred) latitude and
 * longitude to the chat.
 */
class MapLocationPicker : AppModeNotifierActivity(), MapReadyCallback, LatLngCallback {

    companion object {
        /**
         * Result extras holding the chosen latitude and longitude as doubles.
         */
        const val EXTRA_LATITUDE = "com.upcosystems.upco.map.LATITUDE"
        const val EXTRA_LONGITUDE = "com.upcosystems.upco.map.LONGITUDE"
        private const val DEFAULT_ZOOM = 15f
    }

    private var mapFacade: MapFacade? = null
    /**
     * Null until a tap, or a last known position at start, sets a pin.
     */
    private var picked: Pair<Double, Double>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The weak reference lets ChatScreenManager reach this picker without keeping it alive
        // after it is destroyed.
        ChatScreenManager.mapLocationPickerRef = WeakReference(this)
        val root = FrameLayout(this)
        val mapContainer = FrameLayout(this)
        mapContainer.id = View.generateViewId()
        root.addView(mapContainer, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        val send = TextView(this)
        send.setText(R.string.send_location_message)
        send.gravity = Gravity.CENTER
        send.setTextColor(Color.WHITE)
        send.setBackgroundColor(ContextCompat.getColor(this, R.color.app_main_color))
        send.setOnClickListener { sendLocation() }
        // 56 dp in pixels: at a density of 3 the send bar is 168 px high.
        val height = (56 * resources.displayMetrics.density).toInt()
        root.addView(send, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM))
        setContentView(root)
        // Nothing else is set on the map here; the map settings and the first pin wait for
        // onMapReady.
        mapFacade = MapFacade(this, mapContainer.id).also { it.setMapReadyCallback(this) }
    }

    override fun onMapReady() {
        val facade = mapFacade ?: return
        facade.setMyLocationEnabled(true)
        facade.setMyLocationButtonEnabled(true)
        facade.setLatLngCallback(this)
        // With a known fix the camera moves there and the fix is pinned through onLatLng, so Send
        // works without a tap; with none the map stays where it starts.
        lastKnownPosition()?.let {
            facade.moveCamera(it.first, it.second, DEFAULT_ZOOM)
            onLatLng(it.first, it.second)
        }
    }

    override fun onLatLng(latitude: Double, longitude: Double) {
        picked = Pair(latitude, longitude)
        mapFacade?.addMarker(MarkerData(latitude, longitude))
    }

    /** Returns the pinned place, or the map's centre when nothing was pinned. */
    private fun sendLocation() {
        // With no pin and no facade there is nothing to return, and the picker stays open.
        val place = picked ?: mapFacade?.let { Pair(it.latitude, it.longitude) } ?: return
        val data = Intent()
        data.putExtra(EXTRA_LATITUDE, place.first)
        data.putExtra(EXTRA_LONGITUDE, place.second)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    @SuppressLint("MissingPermission")
    private fun lastKnownPosition(): Pair<Double, Double>? {
        // Either fine or coarse permission is enough; with neither there is no start position, and
        // the check here is why the lint warning is suppressed.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null
        }
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return null
        // Only enabled providers are asked, in the order the system gives them, and the first with
        // a stored fix wins.
        for (provider in manager.getProviders(true)) {
            val location = manager.getLastKnownLocation(provider) ?: continue
            return Pair(location.latitude, location.longitude)
        }
        return null
    }

    override fun onDestroy() {
        // Cleared only if the reference still points at this picker, so a newer picker opened
        // meanwhile keeps its own.
        if (ChatScreenManager.mapLocationPickerRef?.get() === this) {
            ChatScreenManager.mapLocationPickerRef = null
        }
        super.onDestroy()
    }
}
