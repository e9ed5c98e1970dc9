package com.zalrebex.project.utils

import android.graphics.Bitmap
import android.text.style.URLSpan
import java.util.concurrent.atomic.AtomicBoolean

/** A link found in a text and its preview (title, description, image) once fetched. */
class UrlDetectItem {
    var isLink = false
    val isInProgress = AtomicBoolean(false)
    var url: String? = null
    var key: String? = null
    var spans: Array<URLSpan>? = null
    var title: String? = null
    var desctiprion: String? = null
    var cannonicalUrl: String? = null
    var isVideoUrl = false
    var image: Bitmap? = null
    var error: String? = null
    var completition: ((UrlDetectItem) -> Unit)? = null
}
