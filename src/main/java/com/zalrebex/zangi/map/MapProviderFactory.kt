/*
 * Builds a GoogleMapProvider on the application context, whatever service type is passed.
 */
package com.zalrebex.zangi.map

import com.zalrebex.zangi.MainApplication

object MapProviderFactory {
    fun create(typePush: MapServiceType): MapProvider {
        return GoogleMapProvider(MainApplication.getContext())
    }
}
