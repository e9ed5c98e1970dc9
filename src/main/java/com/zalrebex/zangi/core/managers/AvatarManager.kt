package com.zalrebex.zangi.core.managers

import com.zalrebex.zangi.core.utils.BitmapCache

/** Avatars in memory, cached in BitmapCache under the number or the contact identifier. */
object AvatarManager {

    /** Side of an avatar of that size in pixels. */
    fun getAvatarSize(type: com.zalrebex.project.core.managers.AvatarSizeType): Int =
        com.zalrebex.zangi.MainApplication.getContext().resources.getDimensionPixelSize(
            if (type == com.zalrebex.project.core.managers.AvatarSizeType.BIG) com.zalrebex.project.R.dimen.contact_info_avatar_size
            else com.zalrebex.project.R.dimen.contact_tile_avatar_size)

    /** Drops a number's profile image, so it is read again. */
    fun removeProfileImageCache(fullNumber: String?) {
        BitmapCache.remove(fullNumber)
    }

    /** Drops a contact's avatar, so it is drawn again. */
    fun removeContactAvatarForRecalculate(identifier: String?) {
        BitmapCache.remove(identifier)
    }
}
