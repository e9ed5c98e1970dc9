package com.zalrebex.project.core.services.impl

import com.zalrebex.zangi.MainApplication
import java.io.File

/** Folders of the app's own files; each path ends with a separator. */
object PathManager {

    /** Profile images: <number>/avatar.png and <number>/image.png, and the temp folder of the own ones. */
    val PROFILE_IMAGE_DIR: String
        get() = folder("profile")

    /** Group avatars and images: <group file id>/avatar.png and <group file id>/image.png. */
    val GROUP_CHAT_DIR: String
        get() = folder("group")

    /** Preview images of links, named by message key. */
    val LINK_IMAGE_DIR: String
        get() = folder("links")

    private fun folder(name: String): String =
        File(MainApplication.getMainContext().filesDir, name).absolutePath + File.separator
}
