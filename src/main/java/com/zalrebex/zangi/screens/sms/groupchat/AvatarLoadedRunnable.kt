/*
 * Posted to the main thread to apply the bitmap GroupAvatarLoader decoded, doing nothing when
 * decoding left none.
 */
package com.zalrebex.zangi.screens.sms.groupchat

internal class AvatarLoadedRunnable(private val loader: GroupAvatarLoader) : Runnable {

    override fun run() {
        val bitmap = loader.avatarRef.element
        if (bitmap != null) {
            GroupInfoFragmentView.applyGroupAvatar(loader.view, true, bitmap)
        }
    }
}
