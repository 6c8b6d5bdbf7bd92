/*
 * Opens no_fill_records.db and creates its one no_fill_records table from ImpressionSchema on
 * first open.
 */
package com.gardavio.android.armada.sdk.impression

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

internal class NoFillDbHelper(context: Context) : SQLiteOpenHelper(
  context, DB_NAME, null, DB_VERSION
) {

  companion object {
    private const val DB_NAME = "no_fill_records.db"
    private const val DB_VERSION = 1
  }

  override fun onCreate(db: SQLiteDatabase) {
    db.execSQL(ImpressionSchema.noFillTableSql())
  }

  override fun onUpgrade(
    db: SQLiteDatabase,
    oldVersion: Int,
    newVersion: Int
  ) {
    // Any upgrade drops all no-fill rows and recreates the table empty.
    db.execSQL("drop table if exists no_fill_records;")
    db.execSQL(ImpressionSchema.noFillTableSql())
  }
}
