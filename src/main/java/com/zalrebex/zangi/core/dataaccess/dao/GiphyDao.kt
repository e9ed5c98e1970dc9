/*
 * Stores GIF records (id, file path, thumbnail path, time, width, height) in gif_Table and turns
 * rows back into Giphy objects with the Giphy(Cursor) constructor. saveOrUpdateGiphy checks for an
 * existing row by id before it inserts or updates. The update and delete methods change rows by
 * gif_id. Reading allGiphys lists entries newest first and deletes any row whose file is missing
 * on disk. Write errors are logged, not thrown.
 */
package com.zalrebex.zangi.core.dataaccess.dao

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.zalrebex.zangi.core.model.sms.Giphy
import com.zalrebex.zangi.core.utils.Logger

import java.io.File
import java.util.ArrayList

class GiphyDao(private var context: Context?) : BaseDao<Giphy>() {
    private val tag : String = GiphyDao::class.java.canonicalName

    /**
     * Projection used by getGiphyById. allGiphys uses SELECT * instead.
     */
    fun getColumns(): Array<String> {
        return arrayOf("gif_id", "gif_path", "gif_thumb_path", "gif_time", "gif_height", "gif_width")
    }

    fun cursorToProduct(cursor: Cursor): Giphy {
        return Giphy(cursor)
    }

    /**
     * Skips a null giphy or one whose id is empty.
     */
    override fun deleteGiphy(giphy: Giphy?) {
        if (giphy != null && giphy.id != "") {
            try {
                val db = DatabaseHelper.writableDatabase(context)
                db?.delete("gif_Table", "gif_id = ?", arrayOf("" + giphy.id))
            } catch (e: Exception) {
                Logger.error(tag, e.message)
            }
        }
    }

    override fun saveOrUpdateGiphy(giphy: Giphy?) {
        var cursor: Cursor? = null
        val readableDatabase = DatabaseHelper.readableDatabase(context)
        if (readableDatabase != null) {
            // The id is bound as a string through "" + id.
            cursor = readableDatabase.rawQuery("Select * from gif_Table WHERE gif_id=?;", arrayOf("" + giphy?.id))
            if (cursor != null) {
                try {
                    val writableDatabase = DatabaseHelper.writableDatabase(context)
                    val cv = ContentValues()
                    cv.put("gif_id", giphy?.id)
                    cv.put("gif_path", giphy?.path)
                    cv.put("gif_thumb_path", giphy?.thumbPath)
                    cv.put("gif_time", giphy?.time)
                    cv.put("gif_width", giphy?.width)
                    cv.put("gif_height", giphy?.height)
                    val count = cursor.count
                    // No matching row leads to an insert. Otherwise every row with that id is
                    // overwritten with the same values.
                    if (count == 0) {
                        writableDatabase.insert("gif_Table", null, cv)
                    } else {
                        writableDatabase.update("gif_Table", cv, "gif_id= ?", arrayOf("" + giphy?.id))
                    }
                } catch (e: Exception) {
                    Logger.error(tag, "!!!!!Can't from DB Gifs")
                    Logger.error(tag, e.message)
                } finally {
                    cursor.close()
                }
            }
        }
    }

    /**
     * Changes only an existing row and never inserts. The id itself is not rewritten.
     */
    override fun updateGiphy(giphy: Giphy?, isDelete: Boolean) {
        if (giphy == null) {
            return
        }

        try {
            val writableDatabase = DatabaseHelper.writableDatabase(context)
            val values = ContentValues()
            values.put("gif_time", giphy.time)
            values.put("gif_width", giphy.width)
            values.put("gif_height", giphy.height)
            values.put("gif_path", giphy.path)
            values.put("gif_thumb_path", giphy.thumbPath)
            writableDatabase.update("gif_Table", values, "gif_id=?", arrayOf("" + giphy.id))
        } catch (e: Exception) {
            Logger.error(tag, e.message)
        }
    }

    /**
     * Deletes by the raw id string and skips null or empty ids.
     */
    fun deleteGiphyById(gif: String?) {
        if (gif != null && gif != "") {
            try {
                val db = DatabaseHelper.writableDatabase(context)
                db?.delete("gif_Table", "gif_id = ?", arrayOf(gif))
            } catch (e: Exception) {
                Logger.error(tag, e.message)
            }
        }
    }

    /**
     * Returns null for a null id, an unavailable database or no match.
     */
    fun getGiphyById(gifId: String?): Giphy? {
        var cursor: Cursor? = null
        var readableDatabase: SQLiteDatabase? = null
        if (gifId == null) {
            return null
        }
        var gif: Giphy? = null
        readableDatabase = DatabaseHelper.readableDatabase(context)
        if (readableDatabase != null) {
            val whereClause = "gif_id=?"
            cursor = readableDatabase.query("gif_Table", getColumns(), whereClause, arrayOf(gifId), null, null, null)
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // If several rows share the id, the last one read is returned.
                    gif = cursorToProduct(cursor)
                } while (cursor.moveToNext())
            }
        } else {
            gif = null
        }
        cursor?.close()
        return gif
    }

    val allGiphys: ArrayList<Giphy>
        get() {
            val giphyList = ArrayList<Giphy>()
            val db = DatabaseHelper.readableDatabase(context)
            if (db != null) {
                // Rows are ordered by gif_time from newest to oldest. A null cursor gives an empty
                // list.
                val cursor: Cursor = db.rawQuery("Select * from gif_Table ORDER BY gif_time DESC", null) ?: return giphyList
                if (cursor.moveToFirst()) {
                    do {
                        val giphy = cursorToProduct(cursor)
                        val file = File(giphy.path)
                        // A row whose file no longer exists is deleted from the table during the
                        // scan and left out of the result.
                        if (file.exists()) {
                            giphyList.add(Giphy(cursor))
                        } else {
                            deleteGiphy(giphy)
                        }

                    } while (cursor.moveToNext())
                }
                // The cursor is closed only after the loop completes.
                cursor.close()
            }
            return giphyList
        }
}
