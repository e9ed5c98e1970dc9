package com.zalrebex.project.interfaces

/** The chat's photo and video panel, told to reload its albums when the chat's media changed. */
interface ChatGalleryFragmentListener {
    fun updateGalleryAlbom()
}
