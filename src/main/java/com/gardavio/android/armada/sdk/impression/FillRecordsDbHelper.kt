/*
 * Opens fill_records.db and creates its single fill_records table from ImpressionSchema on first
 * open.
 */
package com.gardavio.android.armada.sdk.impression

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

internal class FillRecordsDbHelper(context: Context) : SQLiteOpenHelper(
  context, DB_NAME, null, DB_VERSION
) {

  companion object {
    private const val DB_NAME = "fill_records.db"
    private const val DB_VERSION = 1
  }

  override fun onCreate(db: SQLiteDatabase) {
    db.execSQL(ImpressionSchema.fillTableSql())
  }

  override fun onUpgrade(
    db: SQLiteDatabase,
    oldVersion: Int,
    newVersion: Int
  ) {
    // Any upgrade drops the table with all its rows and recreates it empty.
    db.execSQL("drop table if exists fill_records;")
    db.execSQL(ImpressionSchema.fillTableSql())
  }
}
