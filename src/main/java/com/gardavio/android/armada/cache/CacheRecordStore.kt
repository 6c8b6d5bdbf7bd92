/*
 * Keeps URL-to-file-path records for the disk image cache through CachedImageContentProvider,
 * ordered by last reference time. put trims the oldest entries once the newest ones reach 50 files
 * or 5 MiB, deleting both the records and their files, and then inserts the new record. get
 * returns a path and refreshes its time, so recently used images survive trimming.
 */
package com.gardavio.android.armada.cache

import android.content.ContentValues
import android.content.Context
import android.text.TextUtils
import com.gardavio.android.armada.utility.TimeUtils
import java.io.File

internal open class CacheRecordStore(private val context: Context) : KeyValueCache {

    @Synchronized
    override fun put(url: String, path: String) {
        // find out thoes exceeded entry
        val cursor = try {
            // The sort order is last_refer_time ascending, so walking backwards from the last row
            // visits the newest entries first.
            context.contentResolver.query(CachedImageContentProvider.builder.buildUri(context),
                    null, null, null, TIME_COLUMN)
        } catch (t: Exception) {
            t.printStackTrace()
            null
        }
        val removedKeys = ArrayList<String>()
        val removedFiles = ArrayList<String>()
        var count = 0
        var totalSize: Long = 0
        if (cursor != null) {
            if (cursor.moveToLast()) {
                // Counts entries newest first and stops on the row where either limit is reached,
                // and that row is kept. With 200 KiB files, 25 rows total 5,120,000 bytes and the
                // 26th reaches 5,324,800, so the newest 26 stay. Rows with empty paths are passed
                // over without being counted.
                do {
                    val fileIndex = cursor.getColumnIndex(PATH_COLUMN)
                    if (fileIndex >= 0) {
                        val `val` = cursor.getString(fileIndex)
                        if (!TextUtils.isEmpty(`val`)) {
                            val file = File(`val`)
                            ++count
                            totalSize += file.length()
                        }
                    }
                } while (count < MAX_COUNT && totalSize < MAX_SIZE && cursor.moveToPrevious())


                // Every row older than the stopping row is removed. If the first loop ran past the
                // oldest row, the cursor sits before the first row and nothing is removed.
                while (cursor.moveToPrevious()) {
                    val keyIndex = cursor.getColumnIndex(URL_COLUMN)
                    val fileIndex = cursor.getColumnIndex(PATH_COLUMN)
                    if (fileIndex >= 0 && keyIndex >= 0) {
                        removedKeys.add(cursor.getString(keyIndex))
                        removedFiles.add(cursor.getString(fileIndex))
                    }
                }

                // remove from db
                for (key in removedKeys) {
                    if (!TextUtils.isEmpty(key)) {
                        remove(key)
                    }
                }

                // remove from disk
                for (fileName in removedFiles) {
                    if (!TextUtils.isEmpty(fileName)) {
                        File(fileName).delete()
                    }
                }
            }
            cursor.close()
        }

        // remove the same image url record
        remove(url)

        val values = ContentValues().apply {
            put(URL_COLUMN, url)
            put(PATH_COLUMN, path)
            put(TIME_COLUMN, TimeUtils.getTimeMillis())
        }
        try {
            context.contentResolver.insert(CachedImageContentProvider.builder.buildUri(context), values)
        } catch (t: Exception) {
            t.printStackTrace()
        }
    }

    /**
     * Find the file path by url, if no value, return null
     *
     * @param   url  url
     * @return file path
     */
    @Synchronized
    override operator fun get(url: String): String? {
        val cursor = try {
            context.contentResolver.query(
                    CachedImageContentProvider.builder.buildUri(context), null, "$URL_COLUMN=?",
                    arrayOf(url), null)
        } catch (t: Exception) {
            t.printStackTrace()
            null
        }

        // Only the first matching row is used.
        var path: String? = null
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                val index = cursor.getColumnIndex(PATH_COLUMN)
                if (index >= 0) {
                    path = cursor.getString(index)
                }
            }
            cursor.close()
        }

        // update reference time
        if (path != null) {
            // Refreshing last_refer_time moves this entry to the newest end of put's trimming
            // order.
            val values = ContentValues().apply { put(TIME_COLUMN, TimeUtils.getTimeMillis()) }
            try {
                context.contentResolver.update(CachedImageContentProvider.builder.buildUri(context), values,
                        "$URL_COLUMN=?", arrayOf(url))
            } catch (t: Exception) {
                t.printStackTrace()
            }
        }

        return path
    }

    /**
     * Deletes every row for the URL but not the file. Only IllegalArgumentException is caught;
     * other exceptions reach the caller.
     */
    override fun remove(url: String) {
        try {
            context.contentResolver.delete(CachedImageContentProvider.builder.buildUri(context), "$URL_COLUMN=?",
                    arrayOf(url))
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    companion object {
        private const val DB_NAME = "ad_image_cache.db"
        private const val TABLE_NAME = "ad_image_cache_record"
        private const val URL_COLUMN = "image_url"
        private const val PATH_COLUMN = "file_path"
        private const val TIME_COLUMN = "last_refer_time"

        private const val MAX_COUNT = 50
        /**
         * 5 * 1024 * 1024 = 5,242,880 bytes.
         */
        private const val MAX_SIZE = 5 * 1024 * 1024.toLong()

        /**
         * Exposed so CacheDbHelper can build the table with the same names.
         */
        val dbName: String
            get() = DB_NAME

        val pathColumn: String
            get() = PATH_COLUMN

        val urlColumn: String
            get() = URL_COLUMN

        val timeColumn: String
            get() = TIME_COLUMN

        val tableName: String
            get() = TABLE_NAME
    }
}
