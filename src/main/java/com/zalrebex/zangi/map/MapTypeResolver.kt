/*
 * Decides which map service to use; it returns GOOGLE_SERVICES for any context.
 */
package com.zalrebex.zangi.map

import android.content.Context

class MapTypeResolver {
    companion object {
        fun resolve(context:Context): MapServiceType {
            return MapServiceType.GOOGLE_SERVICES
        }
    }
}
