/*
 * Callback an adapter uses to report a tapped gallery item.
 */
package com.zalrebex.zangi.screens.sms.galleryadapter

import com.zalrebex.zangi.core.utils.GalleryObject

interface GalleryItemListener<T : GalleryObject> {
    fun onItemClick(item: T)
}
