/*
 * Serves the policy tables as a ContentProvider. Each call maps the uri path to a PolicyEvent
 * table, opens the database through PolicyDatabaseHelper and runs the matching SQLite operation.
 * An unknown path, a database that cannot be opened or a caught SQL error ends in a neutral result
 * of 0, null or -1 instead of an exception. Caught failures are tracked on
 * ArmadaManager.eventListener with the exception class and message.
 */
package com.gardavio.android.armada.sdk.policy

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteCantOpenDatabaseException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDiskIOException
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri

import com.gardavio.android.armada.sdk.ArmadaManager

class PolicyProvider : ContentProvider() {
    /**
     * This is null until onCreate runs. Until then, the open helpers return null and each
     * operation falls back to its neutral result.
     */
    private var dbHelper: PolicyDatabaseHelper? = null

    /** Maps a uri path to the table of the matching PolicyEvent, or null if none matches. */
    private fun tableForPath(path: String?): String? = PolicyEvent.values().find { it.policyPath == path }?.tableName

    private fun openReadDatabase(): SQLiteDatabase? {
        return try {
            // The first open creates the file and runs PolicyDatabaseHelper.onCreate. Only
            // can't-open and disk I/O errors are caught here, and they are reported as
            // POLICY_READ_EXCEPTION.
            dbHelper?.readableDatabase
        } catch (e: SQLiteCantOpenDatabaseException) {
            e.printStackTrace()
            mutableMapOf<String, String>().apply {
                put("class", e.javaClass.simpleName)
                put("message", e.message ?: "")
            }.let {
                ArmadaManager.eventListener?.trackEvent("POLICY_READ_EXCEPTION", it)
            }
            null
        } catch (e: SQLiteDiskIOException) {
            e.printStackTrace()
            mutableMapOf<String, String>().apply {
                put("class", e.javaClass.simpleName)
                put("message", e.message ?: "")
            }.let {
                ArmadaManager.eventListener?.trackEvent("POLICY_READ_EXCEPTION", it)
            }
            null
        }
    }

    private fun openWriteDatabase(): SQLiteDatabase? {
        return try {
            // Works like openReadDatabase but reports POLICY_WRITE_EXCEPTION.
            dbHelper?.writableDatabase
        } catch (e: SQLiteCantOpenDatabaseException) {
            e.printStackTrace()
            mutableMapOf<String, String>().apply {
                put("class", e.javaClass.simpleName)
                put("message", e.message ?: "")
            }.let {
                ArmadaManager.eventListener?.trackEvent("POLICY_WRITE_EXCEPTION", it)
            }
            null
        } catch (e: SQLiteDiskIOException) {
            e.printStackTrace()
            mutableMapOf<String, String>().apply {
                put("class", e.javaClass.simpleName)
                put("message", e.message ?: "")
            }.let {
                ArmadaManager.eventListener?.trackEvent("POLICY_WRITE_EXCEPTION", it)
            }
            null
        }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val path = uri.path
        // The database is opened before the path is checked, so an unknown path can still trigger
        // an open and its failure report before 0 is returned.
        val database = openWriteDatabase()
        val tableName = tableForPath(path)
        return if (tableName == null || database == null) 0 else
            try {
                // Returns the number of rows changed. The selection and its arguments are passed
                // on as the caller gave them.
                database.update(tableName, values, selection, selectionArgs)
            } catch (e: SQLException) {
                e.printStackTrace()
                mutableMapOf<String, String>().apply {
                    put("class", e.javaClass.simpleName)
                    put("message", e.message ?:"")
                }.let {
                    ArmadaManager.eventListener?.trackEvent("POLICY_UPDATE_EXCEPTION", it)
                }
                0
            }
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val path = uri.path
        val database = openReadDatabase()
        val queryBuilder = SQLiteQueryBuilder()
        val tableName = tableForPath(path)
        return if (tableName == null || database == null) null else
            try {
                queryBuilder.setTables(tableName)
                // There is no groupBy or having. The caller owns the returned cursor and closes
                // it, as EventMapInitializer does with use.
                queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder)
            } catch (e: SQLiteException) {
                mutableMapOf<String, String>().apply {
                    put("class", e.javaClass.simpleName)
                    put("message", e.message ?: "")
                }.let {
                    ArmadaManager.eventListener?.trackEvent("POLICY_QUERY_EXCEPTION", it)
                }
                // Unlike the other operations, a query error is tracked but not printed.
                null
            }
    }

    override fun getType(uri: Uri): String? {
        // No MIME type is reported for any uri.
        return null
    }

    override fun onCreate(): Boolean {
        // This only builds the helper. The database file appears on the first read or write open.
        dbHelper = PolicyDatabaseHelper(context)
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val path = uri.path
        val database = openWriteDatabase()
        val tableName = tableForPath(path)
        val result =
            if (tableName == null || database == null) -1L else
                try {
                    // Returns the new row id, or -1 when the insert fails.
                    database.insert(tableName, null, values)
                } catch (e: SQLException) {
                    e.printStackTrace()
                    mutableMapOf<String, String>().apply {
                        put("class", e.javaClass.simpleName)
                        put("message", e.message ?:"")
                    }.let {
                        ArmadaManager.eventListener?.trackEvent("POLICY_INSERT_EXCEPTION", it)
                    }
                    -1L
                }
        // The result is built from the path alone, with no scheme or authority. For example, row
        // 42 gives /policy_click/42, and a failed or unknown insert gives /policy_click/-1.
        return Uri.parse("${path}/$result")
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val path = uri.path
        val database = openWriteDatabase()
        val tableName = tableForPath(path)
        return if (tableName == null || database == null) 0 else
            try {
                // A null selection deletes every row of the table, and in that case SQLiteDatabase
                // returns 0 instead of the count.
                database.delete(tableName, selection, selectionArgs)
            } catch (e: SQLException) {
                e.printStackTrace()
                mutableMapOf<String, String>().apply {
                    put("class", e.javaClass.simpleName)
                    put("message", e.message ?:"")
                }.let {
                    ArmadaManager.eventListener?.trackEvent("POLICY_DELETE_EXCEPTION", it)
                }
                0
            }
    }
}
