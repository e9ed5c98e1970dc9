/*
 * Runnable that loads a group's image.png from its folder under GROUP_CHAT_DIR, scaled to
 * CONTACT_IMAGE_HEIGHT, into a shared reference, then posts an avatar refresh to the main handler.
 */
package com.zalrebex.project.screens.sms.groupchat

import android.graphics.Bitmap
import com.zalrebex.zangi.MainApplication
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiFileUtils
import java.io.File
import java.io.IOException
import kotlin.jvm.internal.Ref

internal class GroupAvatarLoader(
    private val fragment: GroupInfoFragmentView,
    private val data: String,
    private val profileBitmap: Ref.ObjectRef<Bitmap?>
) : Runnable {
    override fun run() {
        val path: String = PathManager.GROUP_CHAT_DIR + data + "/image.png"
        val file = File(path)
        if (file.exists()) {
            try {
                profileBitmap.element = ZangiFileUtils.scaleImage(path, fragment.CONTACT_IMAGE_HEIGHT)
            } catch (e: IOException) {
                Log.e(fragment.TAG, "setGroupAvatar e = " + e.toString())
            }
        }
        MainApplication.mainHandler.post {
            val bitmap = profileBitmap.element
            if (bitmap != null) {
                fragment.refreshContactAvatar(true, bitmap)
            }
        }
    }
}
