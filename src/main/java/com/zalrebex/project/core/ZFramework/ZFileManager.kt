/*
 * Wraps java.io file work behind path-string calls, with URL overloads that pass url.path to the
 * string versions. createFile makes the parent directory before writing, saveDataToFile appends
 * after making sure the file exists, and moveFile reuses copyFile and then deletes the source.
 * Most methods treat a null path or a missing source as a no-op, logging through Log under one
 * tag, while the reads and the save methods throw.
 */
package com.zalrebex.project.core.ZFramework

import com.zalrebex.project.core.utils.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.io.InputStream
import java.net.URL

private const val TAG = "ZFileManager"

object ZFileManager {
    /**
     * Writes only when there is data and no file yet, so an existing file is never overwritten;
     * with null data nothing is written at all.
     */
    private fun createFileIfNeeded(path: String, data: ByteArray?) {
        if (data != null && !fileExists(path)) {
            FileOutputStream(path).use { fos ->
                fos.write(data)
            }
        } else {
            Log.i(TAG, "can't create file in path, file already exist $path")
        }
    }

    fun createFile(path: String, data: ByteArray? = null) {
        Log.i(TAG, "start create file in path $path , content length = ${data?.size ?: 0}")
        // For "a/b/c.txt" the name is "c.txt" and the directory made is "a/b/"; a path ending in
        // "/" gives an empty name, so the whole path is made as a directory.
        val name = path.split("/").lastOrNull() ?: ""
        createDirectory(path.removeSuffix(name))
        createFileIfNeeded(path, data)
        Log.i(TAG, "end create file in path $path")
    }

    /**
     * Synchronized on the object, so the exists check and mkdirs run as one step across threads.
     */
    @Synchronized
    fun createDirectory(path: String?) {
        path?.let {
            val file = File(it)
            if (file.exists() == false) {
                file.mkdirs()
            }
        }
    }

    @Throws(IOException::class)
    fun saveDataToFile(data: ByteArray, path: String) {
        val file = File(path)
        if (file.exists() == false) {
            // createFile with no data only makes the parent directory; the append stream below is
            // what actually creates the file.
            createFile(path)
        }
        // Opened in append mode, so repeated calls add to the end rather than replace the content.
        FileOutputStream(path, true).use { fos ->
            fos.write(data)
        }
    }

    @Throws(Exception::class)
    fun getDataFromFile(path: String): ByteArray {
        val file = File(path)
        // A missing file throws a plain Exception rather than an IOException.
        if (file.exists() == false) {
            throw Exception("file not found")
        }
        // The buffer is sized from the file length at this moment.
        val result = ByteArray(file.length().toInt())
        val stream: InputStream = FileInputStream(file)
        stream.use { inputStream ->
            inputStream.read(result)
        }
        return result
    }

    fun fileExists(path: String?): Boolean {
        return path?.let { File(it).exists() } ?: false
    }

    fun removeFile(path:String?) {
        Log.i(TAG, "start remove file in path $path")
        if (path == null) {
            Log.i(TAG, "can't remove file, path is null")
        } else {
            val file = File(path)
            if (file.exists() == true) {
                file.delete()
            } else {
                Log.i(TAG, "can't remove file in path $path , file not exist")
            }
        }
        Log.i(TAG, "end remove file in path $path")
    }

    fun getFileSize(path: String?): Long? {
        // A null path gives null, unlike a missing file.
        val p = path ?: return null
        val file = File(p)
        val exist = file.exists()
        if (exist == false) {
            Log.e(TAG, "Static getFileSize err: file not exist at path $path")
        }
        // A missing file is only logged; File.length() returns 0 for it.
        return file.length()
    }

    fun moveFile(oldPath: String?, newPath: String?) {
        if (oldPath == null || newPath == null) return
        try {
            copyFile(oldPath, newPath)
            val srcFile = File(oldPath)
            val dstFile = File(newPath)
            // The source is deleted only when the copy exists and matches its length; otherwise
            // both files remain.
            if (!dstFile.exists() || dstFile.length() != srcFile.length()) return
            srcFile.delete()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    fun copyFile(oldPath: String?, toPath: String?) {
        if (oldPath == null || toPath == null) return
        try {
            val oldfile = File(oldPath)
            if (!oldfile.exists()) return
            val newFile = File(toPath)
            val inStream: InputStream = FileInputStream(oldfile)
            inStream.use {
                // FileOutputStream truncates an existing destination before the copy starts.
                val fs: OutputStream = FileOutputStream(newFile)
                fs.use {
                    var byteread: Int
                    val buffer = ByteArray(1024)
                    // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                    while (inStream.read(buffer).also { byteread = it } > 0) {
                        fs.write(buffer, 0, byteread)
                    }
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Create folder at url path
     * @param folderUrl folder path
     */
    fun createDirectory(folderUrl: URL?) {
        if (folderUrl == null) return
        // URL.path is passed on without percent-decoding, and any query part is dropped.
        createDirectory(folderUrl.path)
    }

    /**
     * Create file at url
     * @param fileUrl file path
     */
    fun createFile(fileUrl: URL) {
        createFile(fileUrl.path, null)
    }

    fun fileExists(file: URL?): Boolean {
        if (file == null) return false
        return fileExists(file.path)
    }

    @Throws(Exception::class)
    fun getDataFromFile(fileUrl: URL): ByteArray {
        return getDataFromFile(fileUrl.path)
    }

    @Throws(IOException::class)
    fun saveDataToFile(data: ByteArray, fileUrl: URL) {
        // Unlike the path overload, this one overwrites rather than appends and makes no parent
        // directory.
        val fos = FileOutputStream(fileUrl.path)
        fos.use {
            it.write(data)
        }
    }

    fun removeFile(fileUrl: URL?) {
        if (fileUrl == null) return
        removeFile(fileUrl.path)
    }
}
