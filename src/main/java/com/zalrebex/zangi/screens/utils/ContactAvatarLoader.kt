package com.zalrebex.zangi.screens.utils

import android.content.Context
import android.graphics.BitmapFactory
import android.widget.ImageView
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.zangi.core.model.contact.Contact
import com.zalrebex.zangi.utils.ScreenUtils
import java.io.File

/**
 * Shows a contact's avatar in an ImageView: the saved profile avatar of the number when the file
 * exists, otherwise the default drawable.
 */
class ContactAvatarLoader(private val context: Context?, private val defaultRes: Int) {

    /** key is a Contact (its first number is used) or a number. */
    fun loadAvatar(key: Any?, view: ImageView?, defaultImage: Int) {
        if (view == null) return
        val number = when (key) {
            is Contact -> key.contactNumbers.firstOrNull()?.number
            is String -> ScreenUtils.jidToNumber(key)
            else -> null
        }
        val res = if (defaultImage != 0) defaultImage else defaultRes
        if (number.isNullOrEmpty()) {
            view.setImageResource(res)
            return
        }
        val path = ZangiProfileServiceImpl.getInstance().getProfileAvatarDir(number)
        val bitmap = if (File(path).exists()) BitmapFactory.decodeFile(path) else null
        if (bitmap != null) view.setImageBitmap(ScreenUtils.roundBitmap(bitmap)) else view.setImageResource(res)
    }
}
