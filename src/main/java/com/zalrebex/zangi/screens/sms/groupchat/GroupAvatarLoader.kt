/*
 * Background task that decodes a group's image.png from its folder under the app base path, at the
 * view's avatar size, into avatarRef. It then posts AvatarLoadedRunnable to the main handler,
 * which applies the bitmap.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.graphics.Bitmap
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.services.impl.FilePaths
import com.zalrebex.zangi.core.utils.BitmapUtils
import com.zalrebex.zangi.core.utils.Logger
import java.io.File
import java.io.IOException
import kotlin.jvm.internal.Ref

internal class GroupAvatarLoader(
    val view: GroupInfoFragmentView,
    private val folder: String,
    val avatarRef: Ref.ObjectRef<Bitmap?>
) : Runnable {

    override fun run() {
        val sb = StringBuilder()
        sb.append(FilePaths.instance.basePath).append(folder).append("/image.png")
        val path = sb.toString()
        // The main-thread post happens even when the file is missing or decoding fails, leaving
        // avatarRef as it was.
        if (File(path).exists()) {
            try {
                avatarRef.element = BitmapUtils.decodeFile(path, GroupInfoFragmentView.getAvatarSize(view))
            } catch (e: IOException) {
                Logger.e(
                    GroupInfoFragmentView.getLogTag(view),
                    "setGroupAvatar e = " + e.toString()
                )
            }

        }
        MainApplication.mainHandler.post(AvatarLoadedRunnable(this))
    }
}
