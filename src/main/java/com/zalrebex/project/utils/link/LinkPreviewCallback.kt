package com.zalrebex.project.utils.link

/** Told when a link preview fetch starts and when it ends (result null when the page failed). */
interface LinkPreviewCallback {
    fun onPre()
    fun onPos(result: SourceContent?, isNull: Boolean)
}
