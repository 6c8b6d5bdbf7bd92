/*
 * Owns impression_records.db, whose two tables, impression_records and click_records, are both
 * created from ImpressionSchema on first open.
 */
package com.gardavio.android.armada.sdk.impression

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

internal class ImpressionDbHelper(context: Context) : SQLiteOpenHelper(
  context, DB_NAME, null, DB_VERSION
) {

  companion object {
    private const val DB_NAME = "impression_records.db"
    private const val DB_VERSION = 3
  }

  override fun onCreate(db: SQLiteDatabase) {
    db.execSQL(ImpressionSchema.impressionTableSql())
    db.execSQL(ImpressionSchema.clickTableSql())
  }

  override fun onUpgrade(
    db: SQLiteDatabase,
    oldVersion: Int,
    newVersion: Int
  ) {
    // Upgrading from any older version drops both tables, losing every recorded impression and
    // click, and recreates them empty.
    db.execSQL("drop table if exists impression_records;")
    db.execSQL(ImpressionSchema.impressionTableSql())
    db.execSQL("drop table if exists click_records;")
    db.execSQL(ImpressionSchema.clickTableSql())
  }
}
