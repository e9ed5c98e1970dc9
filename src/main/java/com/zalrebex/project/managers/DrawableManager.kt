/*
 * Loads each shared row drawable from the application context on first request, then hands out
 * that same Drawable instance, keyed by resource id.
 */
package com.zalrebex.project.managers

import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.zangi.MainApplication

/** Drawables that list rows share, made once. */
object DrawableManager {
    private val cache = HashMap<Int, Drawable?>()

    /**
     * The lock lets callers on any thread share the map: the first call for an id loads it, and
     * later calls reuse it.
     */
    private fun get(id: Int): Drawable? = synchronized(cache) {
        cache.getOrPut(id) { ContextCompat.getDrawable(MainApplication.getMainContext(), id) }
    }

    fun getDefaultAvatarDrawable(): Drawable? = get(R.drawable.ic_default_contact_avatar)

    fun getInviteFriendDrawable(): Drawable? = get(R.drawable.ic_invite_frand_heart_cont_tab)

    fun getFavoriteDrawable(): Drawable? = get(R.drawable.ic_favorite_user_cont_tab)
}
