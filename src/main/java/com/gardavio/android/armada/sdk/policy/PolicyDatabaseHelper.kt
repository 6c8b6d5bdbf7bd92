/*
 * Creates policy_records.db at version 1 with one table per PolicyEvent. Each table has the same
 * untyped columns: platform, type, space, placement and timestamp.
 */
package com.gardavio.android.armada.sdk.policy

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class PolicyDatabaseHelper(context: Context?) : SQLiteOpenHelper(context, "policy_records.db", null, 1) {
    /**
     * An upgrade does nothing, so raising the version neither migrates nor adds tables.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

    }

    override fun onCreate(db: SQLiteDatabase?) {
        // Table names come from PolicyEvent, so a new event also needs its table created here.
        // Otherwise, provider calls for it return their failure values.
        db?.execSQL("create table ${PolicyEvent.Request.tableName}(platform, type, space, placement, timestamp)")
        db?.execSQL("create table ${PolicyEvent.Fill.tableName}(platform, type, space, placement, timestamp)")
        db?.execSQL("create table ${PolicyEvent.NoFill.tableName}(platform, type, space, placement, timestamp)")
        db?.execSQL("create table ${PolicyEvent.Impression.tableName}(platform, type, space, placement, timestamp)")
        db?.execSQL("create table ${PolicyEvent.Click.tableName}(platform, type, space, placement, timestamp)")
        db?.execSQL("create table ${PolicyEvent.FastClick.tableName}(platform, type, space, placement, timestamp)")
    }
}
