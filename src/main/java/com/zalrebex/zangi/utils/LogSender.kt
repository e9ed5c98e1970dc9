/*
 * Lets the user send today's log file either by uploading it or by email, chosen from a dialog.
 * Choosing upload builds a FileTransferModel whose callbacks update a ProgressView and show a
 * toast, and the local log file is deleted once the transfer completes. Choosing email builds an
 * ACTION_SEND intent with the log attached through a file URI, or through a FileProvider URI on
 * newer API levels.
 */
package com.zalrebex.zangi.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.Html
import android.widget.Toast
import androidx.core.content.FileProvider
import com.zalrebex.zangi.core.FileWorker.FileTransferModel
import com.zalrebex.zangi.core.FileWorker.FileTransferModelParametrs
import com.zalrebex.zangi.core.file.FileManager
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.ProgressView
import com.zalrebex.zangi.core.utils.ThreadUtils
import com.zalrebex.zangi.core.utils.UserInfoHelper
import java.io.File

object LogSender {

    private val supportEmails: Array<String> = arrayOf("support@mail.example")

    private fun getTodayLogName(): String {
        return Logger.getTodayLogName()
    }

    private fun getLogFileName(): String {
        return getTodayLogName()
    }

    fun showLogOptions(controller: Context, itemView: ProgressView) {
        val builder = DialogUtils.createBuilder(controller)
        builder.setCancelable(true)
        // The order of these labels must match the indices handled in the click listener below.
        val items = arrayOf("send server log", "send email")
        builder.setItems(items) { _, i ->
            when (i) {
                0 -> uploadLogFile(controller, itemView)
                1 -> sendLogsByEmail(controller)
            }
        }

        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
        DialogUtils.styleDialog(dialog)
    }

    private fun sendLogsByEmail(context: Context) {
        val emailIntent = Intent(android.content.Intent.ACTION_SEND)
        emailIntent.type = "text/html"
        emailIntent.putExtra(Intent.EXTRA_EMAIL, supportEmails)
        // The !! throws if no username is available, before any intent is started.
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Logs from " + UserInfoHelper.getUsername()!!)
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("Get my Logs and fix all the bugs please"))
        emailIntent.putExtra(Intent.EXTRA_STREAM, getLogUri(context))
        context.startActivity(emailIntent)
    }

    private fun uploadLogFile(context: Context, progressView: ProgressView) {
        val ftm = FileTransferModel()
        ftm.fileParametrs = buildTransferParams()
        ftm.bucket = "example-logs"
        // The current time in milliseconds makes each upload's remote path distinct under the
        // user's folder.
        ftm.fileRemotePath = "android/${UserInfoHelper.getUsername()!!}/${System.currentTimeMillis()}Logs"
        ftm.conversationTransfer = false
        ftm.conversationId = UserInfoHelper.getUsername()!!
        ftm.progressCompletition = { current, total ->
            ThreadUtils.runOnUiThread {
                // The percentage uses integer division, so 512 of 2048 shows "25%".
                progressView.progress = "${current * 100 / total}%"
            }
        }
        ftm.completition = { status, _ ->
            ThreadUtils.runOnUiThread {
                progressView.progress = ""
                if(status) {
                    Toast.makeText(context, "File upload success", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(context, "File upload failed", Toast.LENGTH_SHORT).show()
                }

                // The log file is deleted whether or not the upload succeeded.
                FileManager.deleteFile(getLogFileName())
            }

        }
        // Both callbacks are assigned before this call, so progress and completion reports from
        // the start of the transfer reach them.
        ftm.createMessageToDBAndSendFile()
    }

    private fun buildTransferParams(): FileTransferModelParametrs {
        val parametrs = FileTransferModelParametrs()
        parametrs.fileUrl = getLogFileName()
        parametrs.fileName = "logs"
        parametrs.fileType = ".log"
        return parametrs
    }

    private fun getLogUri(context: Context): Uri {
        // API 23 and below get a raw file URI; later versions go through FileProvider, whose
        // authority string must match the provider declared in the manifest.
        return if (Build.VERSION.SDK_INT <= 23) {
            Uri.parse("file://" + getTodayLogName())
        } else {
            FileProvider.getUriForFile(
                    context,
                    "com.upcosystems.upco.provider",
                    File(getTodayLogName()))
        }
    }
}
