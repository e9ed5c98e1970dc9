package com.zalrebex.zangi.map

/** A pin to put on the map; color is a marker hue in degrees, or -1 for the default pin. */
class MarkerData(val latitude: Double, val longitude: Double, val color: Int = -1)
