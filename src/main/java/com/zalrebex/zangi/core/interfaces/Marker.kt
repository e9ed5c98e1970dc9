package com.zalrebex.zangi.core.interfaces

/**
 * Marker interface without any members.
 */
interface Marker
