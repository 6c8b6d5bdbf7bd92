/*
 * Creates the cache-record SQLite table at version 1, with the URL, file path and last reference
 * time columns named by CacheRecordStore.
 */
package com.gardavio.android.armada.cache

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

internal class CacheDbHelper(context: Context) : SQLiteOpenHelper(context, CacheRecordStore.dbName, null, 1) {

    /**
     * The table has no key or unique constraint; CacheRecordStore.put keeps one row per URL by
     * deleting before it inserts.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("create table " + CacheRecordStore.tableName + "(" +
                CacheRecordStore.urlColumn + " TEXT," +
                CacheRecordStore.pathColumn + " TEXT," +
                CacheRecordStore.timeColumn + " INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

    }
}
