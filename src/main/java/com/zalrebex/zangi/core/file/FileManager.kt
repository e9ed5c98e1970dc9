/*
 * Wraps java.io operations on string paths for creating, reading, copying, moving, appending to
 * and deleting files. A null path is mostly ignored, or answered with false or null, rather than
 * thrown. IOExceptions from copying and moving are printed, not rethrown. createFile makes the
 * parent directories and then writes only a file that does not exist yet. appendToFile relies on
 * createFile for those directories. moveFile is copyFile followed by deleting the source when the
 * two sizes match.
 */
package com.zalrebex.zangi.core.file

import com.zalrebex.zangi.core.utils.Logger
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object FileManager {

    /**
     * Synchronized on the FileManager object; mkdirs also creates any missing parent directories,
     * and an existing directory is left as it is.
     */
    fun createDirectory(dirName: String?) {
        synchronized(this) {
            if (dirName == null) return
            val dir = File(dirName)
            if (!dir.exists()) {
                dir.mkdirs()
            }
        }
    }

    fun fileExists(path: String?): Boolean {
        if (path == null) {
            return false
        }

        val file = File(path)
        return file.exists()
    }

    /**
     * Reads the whole file into a buffer sized from File.length converted to Int; a missing path
     * throws a plain Exception rather than FileNotFoundException.
     */
    @Throws(Exception::class)
    fun readFileBytes(path: String): ByteArray {
        val file = File(path)
        if (file.exists()) {
            val byteArray = ByteArray(file.length().toInt())
            FileInputStream(file).use {
                it.read(byteArray)
            }
            return byteArray
        } else throw Exception("file not found")
    }

    /**
     * Returns null only for a null path; for a missing file it logs an error and still returns
     * File.length(), which is 0 in that case.
     */
    fun getFileSize(filePath: String?): Long? {
        if (filePath == null) return null
        val file = File(filePath)
        if (!file.exists()) Logger.error(FileLogTag.tag, "Static getFileSize err: file not exist at path $filePath")
        return file.length()
    }

    /**
     * A null path or a missing file is only logged, and the result of File.delete is not checked.
     */
    fun deleteFile(filePath: String?) {
        Logger.debug(FileLogTag.tag, "start remove file in path $filePath")
        if (filePath == null) {
            Logger.debug(FileLogTag.tag, "can't remove file, path is null")
            return
        }
        val file = File(filePath)
        if (file.exists()) {
            file.delete()
        } else {
            Logger.debug(FileLogTag.tag, "can't remove file in path $filePath , file not exist")
        }
        Logger.debug(FileLogTag.tag, "end remove file in path $filePath")
    }

    /**
     * Writes data only into a file that does not exist yet; the else branch and its log line are
     * also taken when data is null, so no file is created then.
     */
    private fun writeNewFile(path: String?, data: ByteArray?) {
        if (data != null && !fileExists(path)) {
            FileOutputStream(path).use { fos ->
                fos.write(data)
            }
        } else {
            Logger.debug(FileLogTag.tag, "can't create file in path, file already exist $path")
        }
    }

    /**
     * The source is deleted only when the destination's length equals it: a 5000-byte source is
     * removed only if the copy is also 5000 bytes, otherwise both files remain.
     */
    fun moveFile(from: String?, to: String?) {
        if (from == null || to == null) return
        try {
            copyFile(from, to)
            val file = File(from)
            if (File(to).length() == file.length()) file.delete()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    fun createFile(path: String, data: ByteArray? = null) {
        Logger.debug(FileLogTag.tag, "start create file in path $path , content length = ${data?.size ?: 0}")
        // For "/data/logs/a.txt" the last component is "a.txt", so the directory passed on is
        // "/data/logs/".
        val lastPathComponent = path.split("/").last()
        // strip only the trailing file name to get the parent directory
        createDirectory(path.removeSuffix(lastPathComponent))
        writeNewFile(path, data)
        Logger.debug(FileLogTag.tag, "end create file in path $path")
    }

    /**
     * Calling createFile with null data only creates the parent directories; the file itself is
     * then created by the append-mode FileOutputStream.
     */
    fun appendToFile(data: ByteArray, path: String) {
        val file = File(path)
        if (!file.exists()) {
            createFile(path, null)
        }

        FileOutputStream(path, true).use { fos ->
            fos.write(data)
        }
    }

    /**
     * A null path or a missing source returns silently; the destination is truncated and
     * overwritten, copied in 1024-byte chunks until read returns -1, and IOExceptions are printed,
     * not thrown.
     */
    fun copyFile(from: String?, to: String?) {
        if (from == null || to == null) return

        try {
            val srcFile = File(from)
            if (!srcFile.exists()) {
                return
            }

            val destFile = File(to)
            val `in`: InputStream = FileInputStream(srcFile)
            `in`.use {
                val out: OutputStream = FileOutputStream(destFile)
                out.use {
                    val buf = ByteArray(1024)
                    var len: Int
                    while ((`in`.read(buf).also { len = it }) > 0) {
                        out.write(buf, 0, len)
                    }
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
