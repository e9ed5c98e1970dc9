package com.zalrebex.zangi.core.managers

import com.zalrebex.zangi.core.utils.BitmapCache

/** Avatars in memory, cached in BitmapCache under the number or the contact identifier. */
object AvatarManager {

    /** Drops a number's profile image, so it is read again. */
    fun removeProfileImageCache(fullNumber: String?) {
        BitmapCache.remove(fullNumber)
    }

    /** Drops a contact's avatar, so it is drawn again. */
    fun removeContactAvatarForRecalculate(identifier: String?) {
        BitmapCache.remove(identifier)
    }
}
