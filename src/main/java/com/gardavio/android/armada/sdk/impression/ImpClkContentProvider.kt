/*
 * Serves four tables through a content provider, chosen by URI path: impression and click records
 * share one database, while no-fill and fill records each have their own. query, insert, update
 * and delete all pick the table and database from the path. On an unknown path, an unopenable
 * database or an SQL error, they give a neutral result instead: a null cursor, row ID -1, or a
 * count of 0. Database handles come from paired read and write accessors, one pair per helper.
 */
package com.gardavio.android.armada.sdk.impression

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteCantOpenDatabaseException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDiskIOException
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri

internal class ImpClkContentProvider : ContentProvider() {

  companion object

  /**
   * Created in onCreate; the accessors use ?. so a missing helper yields a null database, not a
   * crash.
   */
  private var impressionDb: ImpressionDbHelper? = null
  private var noFillDb: NoFillDbHelper? = null
  private var fillDb: FillRecordsDbHelper? = null

  /**
   * context!! throws if no context is attached. Constructing the helpers does not open files; that
   * waits for the first readableDatabase or writableDatabase call.
   */
  override fun onCreate(): Boolean {
    impressionDb = ImpressionDbHelper(context!!)
    noFillDb = NoFillDbHelper(context!!)
    fillDb = FillRecordsDbHelper(context!!)
    return true
  }

  override fun query(
    uri: Uri,
    projection: Array<String>?,
    selection: String?,
    selectionArgs: Array<String>?,
    sortOrder: String?
  ): Cursor? {
    val path = uri.path
    val tableName: String
    val db: SQLiteDatabase?
    val builder = SQLiteQueryBuilder()

    // Unknown paths return null before any database is touched; e.g. /mediation_click_control
    // reads click_records from the impression database.
    when (path) {
      "/mediation_impression_control" -> {
        tableName = "impression_records"
        db = readableImpressionDatabase()
      }
      "/mediation_click_control" -> {
        tableName = "click_records"
        db = readableImpressionDatabase()
      }
      "/mediation_no_fill_control" -> {
        tableName = "no_fill_records"
        db = readableNoFillDatabase()
      }
      "/mediation_fill_control" -> {
        tableName = "fill_records"
        db = readableFillDatabase()
      }
      else -> return null
    }

    // Null here means the accessor could not open the file.
    if (db == null) {
      return null
    }
    builder.tables = tableName
    // An SQLiteException from the query yields null; selection and sortOrder pass through
    // unchanged, with no grouping or having.
    return try {
      builder.query(db, projection, selection, selectionArgs, null, null, sortOrder)
    } catch (e: SQLiteException) {
      null
    }
  }

  override fun getType(uri: Uri): String? {
    return null
  }

  override fun insert(uri: Uri, values: ContentValues?): Uri? {
    // Stays -1 for an unknown path or an unopened database; SQLiteDatabase.insert also returns -1
    // when the insert fails.
    var rowId = -1L
    val path = uri.path
    try {
      when (path) {
        "/mediation_impression_control" -> {
          val db = writableImpressionDatabase()
          if (db != null) {
            // Impressions and clicks go to different tables of the same database file.
            rowId = db.insert("impression_records", null, values)
          }
        }
        "/mediation_click_control" -> {
          val db = writableImpressionDatabase()
          if (db != null) {
            rowId = db.insert("click_records", null, values)
          }
        }
        "/mediation_no_fill_control" -> {
          val db = writableNoFillDatabase()
          if (db != null) {
            rowId = db.insert("no_fill_records", null, values)
          }
        }
        "/mediation_fill_control" -> {
          val db = writableFillDatabase()
          if (db != null) {
            rowId = db.insert("fill_records", null, values)
          }
        }
      }
    } catch (e: SQLException) {
      e.printStackTrace()
    }
    // Built from the path alone, with no scheme or authority: a click insert that got row 7
    // returns /mediation_click_control/7, and a failure ends in /-1.
    return Uri.parse("$path/$rowId")
  }

  override fun update(
    uri: Uri,
    values: ContentValues?,
    selection: String?,
    selectionArgs: Array<String>?
  ): Int {
    val path = uri.path
    // Stays 0 for an unknown path, an unopened database or an SQLException, which is caught
    // without logging.
    var updatedCount = 0
    try {
      when (path) {
        "/mediation_impression_control" -> {
          val db = writableImpressionDatabase()
          if (db != null) {
            updatedCount = db.update("impression_records", values, selection, selectionArgs)
          }
        }
        "/mediation_click_control" -> {
          val db = writableImpressionDatabase()
          if (db != null) {
            updatedCount = db.update("click_records", values, selection, selectionArgs)
          }
        }
        "/mediation_no_fill_control" -> {
          val db = writableNoFillDatabase()
          if (db != null) {
            updatedCount = db.update("no_fill_records", values, selection, selectionArgs)
          }
        }
        "/mediation_fill_control" -> {
          val db = writableFillDatabase()
          if (db != null) {
            updatedCount = db.update("fill_records", values, selection, selectionArgs)
          }
        }
      }
    } catch (e: SQLException) {
    }
    return updatedCount
  }

  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
    val path = uri.path
    // Same fallbacks as update; a null selection deletes every row of the chosen table.
    var deletedCount = 0
    try {
      when (path) {
        "/mediation_impression_control" -> {
          val db = writableImpressionDatabase()
          if (db != null) {
            deletedCount = db.delete("impression_records", selection, selectionArgs)
          }
        }
        "/mediation_click_control" -> {
          val db = writableImpressionDatabase()
          if (db != null) {
            deletedCount = db.delete("click_records", selection, selectionArgs)
          }
        }
        "/mediation_no_fill_control" -> {
          val db = writableNoFillDatabase()
          if (db != null) {
            deletedCount = db.delete("no_fill_records", selection, selectionArgs)
          }
        }
        "/mediation_fill_control" -> {
          val db = writableFillDatabase()
          if (db != null) {
            deletedCount = db.delete("fill_records", selection, selectionArgs)
          }
        }
      }
    } catch (e: SQLException) {
    }
    return deletedCount
  }

  /**
   * Each accessor catches only failures to open the file and disk I/O errors, returning null; any
   * other exception reaches the caller, which in query is outside its try block.
   */
  private fun readableImpressionDatabase(): SQLiteDatabase? {
    try {
      return impressionDb?.readableDatabase
    } catch (e: SQLiteCantOpenDatabaseException) {
      e.printStackTrace()
    } catch (e: SQLiteDiskIOException) {
      e.printStackTrace()
    }
    return null
  }

  /**
   * Getting a writable handle can create or upgrade the file, running the helper's onCreate or
   * onUpgrade first.
   */
  private fun writableImpressionDatabase(): SQLiteDatabase? {
    try {
      return impressionDb?.writableDatabase
    } catch (e: SQLiteCantOpenDatabaseException) {
      e.printStackTrace()
    } catch (e: SQLiteDiskIOException) {
      e.printStackTrace()
    }
    return null
  }

  private fun readableNoFillDatabase(): SQLiteDatabase? {
    try {
      return noFillDb?.readableDatabase
    } catch (e: SQLiteCantOpenDatabaseException) {
      e.printStackTrace()
    } catch (e: SQLiteDiskIOException) {
      e.printStackTrace()
    }
    return null
  }

  private fun writableNoFillDatabase(): SQLiteDatabase? {
    try {
      return noFillDb?.writableDatabase
    } catch (e: SQLiteCantOpenDatabaseException) {
      e.printStackTrace()
    } catch (e: SQLiteDiskIOException) {
      e.printStackTrace()
    }
    return null
  }

  private fun readableFillDatabase(): SQLiteDatabase? {
    try {
      return fillDb?.readableDatabase
    } catch (e: SQLiteCantOpenDatabaseException) {
      e.printStackTrace()
    } catch (e: SQLiteDiskIOException) {
      e.printStackTrace()
    }
    return null
  }

  private fun writableFillDatabase(): SQLiteDatabase? {
    try {
      return fillDb?.writableDatabase
    } catch (e: SQLiteCantOpenDatabaseException) {
      e.printStackTrace()
    } catch (e: SQLiteDiskIOException) {
      e.printStackTrace()
    }
    return null
  }
}
