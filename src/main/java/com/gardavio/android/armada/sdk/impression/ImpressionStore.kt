/*
 * Persists VImpression records in the valid_impression table of a SQLite database, doing each
 * write off the calling thread. save and delete each start an AsyncTask on the executor from
 * DeviceUtils.getSingleThreadExecutor. The insert task writes the new row id back into the
 * impression, which is how later saves become updates and how delete finds its row. Both tasks do
 * nothing while database is null, and SQLite errors are printed and swallowed.
 */
package com.gardavio.android.armada.sdk.impression

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.os.AsyncTask
import com.gardavio.android.armada.utility.DeviceUtils

/**
 * A small store to save [VImpression] info.
 */
open class ImpressionStore {
    private var database: SQLiteDatabase? = null

    /**
     * Maps each stored field to its column; view goes to the column named vview, and null strings
     * are stored as SQL NULL. Each getDuration call also advances that timer's running total.
     */
    private fun toContentValues(vImpression: VImpression): ContentValues {
        val values = ContentValues()
        values.put("network", vImpression.network)
        values.put("screen", vImpression.screen)
        values.put("vview", vImpression.view)
        values.put("validImpression", vImpression.validImpression)
        values.put("isClose", vImpression.close)
        values.put("isHome", vImpression.home)
        values.put("isClick", vImpression.click)
        values.put("clickTimestamp", vImpression.clickTimestamp)
        values.put("startTimestamp", vImpression.startTimestamp)
        values.put("impressionTimestamp", vImpression.impressionTimestamp)
        values.put("materialType", vImpression.materialType)
        values.put("searchId", vImpression.searchId)
        values.put("sourceId", vImpression.sourceId)
        values.put("sspId", vImpression.sspId)
        values.put("placementId", vImpression.placementId)
        // focus related
        values.put("activityFocusTime", vImpression.activityFocus.getDuration())
        values.put("activityFocusChange", vImpression.activityFocus.toggleCount)
        values.put("screenOnTime", vImpression.screenFocus.getDuration())
        values.put("screenChange", vImpression.screenFocus.toggleCount)
        values.put("lockOffTime", vImpression.lockFocus.getDuration())
        values.put("lockChange", vImpression.lockFocus.toggleCount)
        values.put("networkOnTime", vImpression.networkFocus.getDuration())
        values.put("networkChange", vImpression.networkFocus.toggleCount)
        // session related
        values.put("startSessionActivity", vImpression.sessionActivity)
        values.put("sessionJumpCount", vImpression.sessionJumpCount)
        values.put("sessionStartTime", vImpression.sessionStartTime)
        return values
    }

    /**
     * Returns at once; the write happens later on the executor, so for a new impression rowId is
     * not yet set when this returns.
     */
    fun save(vImpression: VImpression) {
        InsertTask().executeOnExecutor(
            DeviceUtils.getSingleThreadExecutor(),
            vImpression
        )
    }

    fun delete(vImpression: VImpression) {
        DeleteTask().executeOnExecutor(
            DeviceUtils.getSingleThreadExecutor(),
            vImpression
        )
    }

    inner class InsertTask : AsyncTask<VImpression, Any, Any>() {

        override fun doInBackground(vararg params: VImpression): Any? {
            val vImpression = params[0]
            if (database == null) {
                return null
            }
            // -1 is VImpression's initial rowId, meaning the record has not been stored yet.
            if (vImpression.rowId == -1) {
                // Stays -1 if insert throws, and SQLiteDatabase.insert also returns -1 on failure,
                // so either way the next save tries an insert again.
                var rowId: Long = -1
                try {
                    database?.let {
                        rowId = it.insert(
                            "valid_impression",
                            null,
                            toContentValues(vImpression)
                        )
                    }
                } catch (e: SQLiteException) {
                    e.printStackTrace()
                }

                // The Long row id from SQLite is narrowed to Int here and written from the
                // background thread.
                vImpression.rowId = rowId.toInt()
            } else {
                try {
                    database?.let {
                        // Rewrites every column of the row whose _id matches; if no row has that
                        // id, nothing changes and no error is raised.
                        it.update(
                            "valid_impression",
                            toContentValues(vImpression),
                            "_id = ?",
                            arrayOf(vImpression.rowId.toString())
                        )
                    }
                } catch (e: SQLiteException) {
                    e.printStackTrace()
                }

            }
            return null
        }
    }

    inner class DeleteTask : AsyncTask<VImpression, Any, Any>() {

        override fun doInBackground(vararg params: VImpression): Any? {
            val vImpression = params[0]
            if (database == null) {
                return null
            }
            try {
                database?.let {
                    // Removes the row with _id equal to rowId; the impression's rowId itself is
                    // left unchanged.
                    it.delete(
                        "valid_impression",
                        "_id = ?",
                        arrayOf(vImpression.rowId.toString())
                    )
                }
            } catch (e: SQLiteException) {
                e.printStackTrace()
            }

            return null
        }
    }


    companion object {
        /**
         * Lazy holder created under a lock on first access to instance, so one store is shared by
         * all callers.
         */
        @JvmStatic
        private val holder = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { ImpressionStore() }

        @JvmStatic
        val instance by holder
    }

}
