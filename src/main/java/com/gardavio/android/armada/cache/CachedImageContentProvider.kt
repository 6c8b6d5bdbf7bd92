/*
 * Exposes a single cache table through a content provider whose authority is built from the app's
 * package name. Every insert, query, update and delete runs under a lock on the provider.
 * Database-open failures and SQLite errors become neutral results instead of exceptions: -1 as the
 * row id, a null cursor, or 0 rows. The uri argument is ignored, so every call works on
 * CacheRecordStore.tableName.
 */
package com.gardavio.android.armada.cache

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteCantOpenDatabaseException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDiskIOException
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import android.util.Log

internal class CachedImageContentProvider : ContentProvider() {

    companion object ContentUriBuilder {
        internal val builder: ContentUriBuilder get() = this


        private val AUTHORITY = "com.gardavio.android.armada.cache.image"
        private val PATH = "material_image_cache"

        /**
         * The authority is the package name, a dot, then AUTHORITY; the single path segment is
         * PATH.
         */
        internal fun buildUri(context: Context): Uri {
            return Uri.parse("content://${context.packageName}.$AUTHORITY/$PATH")
        }
    }

    private var dbHelper: CacheDbHelper? = null

    /**
     * Runs during construction, before the provider is attached, so context is usually still null
     * here.
     */
    init {
        Log.i("CachedImageContent", "init: $context")
    }

    override fun onCreate(): Boolean {
        Log.i("CachedImageContent", "onCreate: " + context)
        // Only the helper is built here; the database file is opened lazily on the first
        // getWritableDb or getReadableDb call.
        dbHelper = CacheDbHelper(context!!)
        return true
    }

    /**
     * Returns null instead of throwing when the database can't be opened or disk I/O fails;
     * callers treat null as a failed operation. Other exceptions still propagate.
     */
    private fun getWritableDb(): SQLiteDatabase? {
        try {
            return dbHelper?.writableDatabase
        } catch (e: SQLiteCantOpenDatabaseException) {
            e.printStackTrace()
        } catch (e: SQLiteDiskIOException) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Same fallback as getWritableDb, but for read access.
     */
    private fun getReadableDb(): SQLiteDatabase? {
        try {
            return dbHelper?.readableDatabase
        } catch (e: SQLiteCantOpenDatabaseException) {
            e.printStackTrace()
        } catch (e: SQLiteDiskIOException) {
            e.printStackTrace()
        }
        return null
    }

    override fun insert(uri: Uri, value: ContentValues?): Uri? {
        // Locking on the provider instance serializes all four operations within this process.
        synchronized(this) {
            var rowId: Long = -1
            getWritableDb()?.run {
                rowId = try {
                    insert(CacheRecordStore.tableName, null, value)
                } catch (e: SQLiteException) {
                    -1
                }
            }
            // The returned Uri is relative (PATH, a slash, then the row id), not a content URI. It
            // ends in -1 when the database could not be opened or the insert failed.
            return Uri.parse("$PATH/$rowId")
        }
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                       selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        synchronized(this) {
            var cursor: Cursor? = null
            // A null cursor means either the database could not be opened or the query threw.
            getReadableDb()?.let {
                val qb = SQLiteQueryBuilder()
                qb.tables = CacheRecordStore.tableName
                cursor = try {
                    qb.query(it, projection, selection,
                            selectionArgs, null, null, sortOrder)
                } catch (e: SQLiteException) {
                    null
                }
            }
            return cursor
        }
    }

    override fun update(uri: Uri, value: ContentValues?, selection: String?,
                        selectionArgs: Array<String>?): Int {
        synchronized(this) {
            // Stays 0 on failure as well, so callers can't tell a failure from a selection that
            // matched no rows.
            var updateRecordCount = 0
            getWritableDb()?.let {
                updateRecordCount = try {
                    it.update(CacheRecordStore.tableName, value, selection, selectionArgs)
                } catch (e: SQLiteException) {
                    0
                }
            }
            return updateRecordCount
        }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        synchronized(this) {
            var deleteRecordCount = 0
            getWritableDb()?.let {
                deleteRecordCount = try {
                    it.delete(CacheRecordStore.tableName, selection, selectionArgs)
                } catch (e: SQLiteException) {
                    0
                }
            }
            return deleteRecordCount
        }
    }

    /**
     * No MIME type is reported for any uri.
     */
    override fun getType(uri: Uri): String? {
        return null
    }
}
