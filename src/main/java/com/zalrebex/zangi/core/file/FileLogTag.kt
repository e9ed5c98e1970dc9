/*
 * Supplies the single log tag string that FileManager passes to Logger.
 */
package com.zalrebex.zangi.core.file

object FileLogTag {
    private const val TAG = "ZFileManager"

    val tag: String
        get() = TAG
}
