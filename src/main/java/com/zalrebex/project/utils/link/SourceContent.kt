package com.zalrebex.project.utils.link

/** What a web page says about itself: title, description, canonical address and images. */
class SourceContent {
    /** The address asked for. */
    var url: String = ""
    /** The address after redirects. */
    var finalUrl: String? = null
    var cannonicalUrl: String? = null
    /** scheme://host/ of the final address, to resolve relative image paths. */
    var baseUrl: String = ""
    var title: String? = null
    var description: String? = null
    val images: MutableList<String?> = ArrayList()
}
