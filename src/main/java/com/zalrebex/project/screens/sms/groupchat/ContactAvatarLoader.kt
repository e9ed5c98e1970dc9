/*
 * Runnable that fetches a contact's image through the fragment and posts the outcome to the main
 * handler, where the fragment refreshes the avatar.
 */
package com.zalrebex.project.screens.sms.groupchat

import android.graphics.Bitmap
import android.util.Pair
import com.zalrebex.zangi.MainApplication
import com.zalrebex.project.core.utils.Log

internal class ContactAvatarLoader(
    private val fragment: GroupInfoFragmentView,
    private val uid: String
) : Runnable {
    override fun run() {
        val result: Pair<Boolean, Bitmap>? = fragment.getImage(uid)
        if (result != null) {
            val error: Boolean = result.first
            val bitmap: Bitmap? = result.second
            // When the image result's flag is false, a second lookup via getAvatar supplies what
            // is shown; a true flag posts the image result unchanged.
            if (!error) {
                val resultAvatar: Pair<Boolean, Bitmap?>? = fragment.getAvatar(uid)
                if (resultAvatar != null) {
                    val error1: Boolean = resultAvatar.first
                    val bitmap1: Bitmap? = resultAvatar.second
                    MainApplication.mainHandler.post { fragment.refreshContactAvatar(error1, bitmap1) }
                }
            } else {
                MainApplication.mainHandler.post { fragment.refreshContactAvatar(error, bitmap) }
            }
        } else {
            Log.d(fragment.TAG, "onResume, avatar is null")
        }
    }
}
