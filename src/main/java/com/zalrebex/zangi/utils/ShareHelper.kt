/*
 * Builds share intents for a chat message and launches the system chooser. Contact messages become
 * a vCard file exposed through the app's FileProvider. Text and location messages go out as plain
 * text. Every other type is shared as a file stream whose MIME type follows the message type, and
 * nothing is shared when no file can be found.
 */
package com.zalrebex.zangi.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import com.zalrebex.zangi.core.managers.VCardManager
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.info.ZangiFileInfo
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.FilePaths
import com.google.gson.Gson
import com.upcosystems.upco.R
import java.io.File

object ShareHelper {
    /**
     * Overwritten on each contact share. If makeVCardFromMessage returns null, the elvis return
     * runs before the assignment, so the previous value stays.
     */
    private var cachedVCardFile: File? = null

    fun shareMessage(message: ZangiMessage?, context: Context) {
        if (message == null) return
        if (message.messageType == MessageType.contact) {
            cachedVCardFile = VCardManager.makeVCardFromMessage(message) ?: return
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/x-vcard"
            // The authority has to match a provider declared for the app, or getUriForFile throws.
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.upcosystems.upco.provider", cachedVCardFile!!))
            if (shareIntent.action != null) {
                context.startActivity(Intent.createChooser(shareIntent, context.resources.getString(R.string.share_media)))
            }
        } else if (message.messageType == MessageType.text || message.messageType == MessageType.location) {
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.type = "text/plain"

            if (message.messageType == MessageType.location) {
                val mapsUrl = buildMapsUrl(message)
                // The location text is the message body, a space, then the maps URL built from
                // msgInfo.
                sendIntent.putExtra(Intent.EXTRA_TEXT, message.msg + " " + mapsUrl)
            } else {
                sendIntent.putExtra(Intent.EXTRA_TEXT, message.msg)
            }

            if (sendIntent.action != null) {
                sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(Intent.createChooser(sendIntent, context.resources.getString(R.string.share_media)))
            }
        } else {
            // The stored path is tried first. If that file is gone and msgInfo is not empty, the
            // path is rebuilt from the file info JSON under FilePaths.getReceivedFolder().
            var file = File(message.filePath ?: "")
            // Stays false when neither the stored path nor the rebuilt one exists; in that case
            // nothing is shared.
            var canShareAudio = false
            if (file.exists()) {
                canShareAudio = true
            } else {
                // An empty msgInfo skips the rebuild, so the message stays unshared.
                if (message.msgInfo!!.isNotEmpty()) {
                    try {
                        val zangiFileInfo = Gson().fromJson(message.msgInfo, ZangiFileInfo::class.java)
                        // Received files lie in the received folder under their file name.
                        val filePath = FilePaths.getReceivedFolder() + zangiFileInfo?.fileName
                        file = File(filePath)
                        canShareAudio = file.exists()

                    } catch (e: Exception) {
                        // JSON that fails to parse ends the share silently.
                        return
                    }

                }
            }

            if (canShareAudio) {
                val sendIntent = Intent(Intent.ACTION_SEND)
                if (message.messageType == MessageType.image) {
                    if (message.isGif) {
                        sendIntent.type = "image/gif"
                        sendIntent.putExtra("id", message.extra)
                    } else {
                        sendIntent.type = "image/*"
                    }
                } else if (message.messageType == MessageType.video) {
                    sendIntent.type = "video/*"
                } else if (message.messageType == MessageType.voice) {
                    sendIntent.type = "audio/*"
                } else {
                    sendIntent.type = "*/*"
                }

                // From API 24 a FileProvider content URI with a read grant is used. If the
                // provider cannot map the file, a plain file URI is used instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    try {
                        sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.upcosystems.upco.provider", file))
                        // Assigning flags replaces any set earlier; the read grant lets the
                        // receiving app open the content URI.
                        sendIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    } catch (e: Exception) {
                        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
                    }

                } else {
                    sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
                }

                if (sendIntent.action != null) {
                    context.startActivity(Intent.createChooser(sendIntent, context.resources.getString(R.string.share_media)))
                }
            }
        }
    }

    /**
     * Expects msgInfo as latitude and longitude joined by "*". For example, "12.5*40.1" gives
     * latitude "12.5" and longitude "40.1" in the query. A null message gives an empty string.
     */
    fun buildMapsUrl(message: ZangiMessage?): String {
        if (message == null) return ""
        val info = message.msgInfo
        val index = info!!.indexOf("*")
        val latitude = info!!.substring(0, index)
        val longitude = info!!.substring(info!!.indexOf("*") + 1)
        return "http://maps.apple.com/maps?q="+latitude+","+longitude
    }
}
