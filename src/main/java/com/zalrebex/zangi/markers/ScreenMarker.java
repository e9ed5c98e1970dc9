package com.zalrebex.zangi.markers;

/** Marks a class as a screen; it declares nothing. */
public interface ScreenMarker {
}
