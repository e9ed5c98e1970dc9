package com.zalrebex.project.utils

import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import java.io.File

/** Shares a chat message with other apps: its file when it has one on disk, its text otherwise. */
object ShareManger {

    @JvmStatic
    fun share(message: ZangiMessage, context: Context) {
        val intent = Intent(Intent.ACTION_SEND)
        val path = message.filePath
        val file = if (path.isNullOrEmpty()) null else File(path)
        if (file != null && file.exists()) {
            val uri = FileProvider.getUriForFile(context, context.packageName + ".provider", file)
            intent.type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "*/*"
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, message.msg ?: "")
        }
        val chooser = Intent.createChooser(intent, null)
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }
}
