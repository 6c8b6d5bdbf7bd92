/*
 * Sends usage events to Firebase Analytics through one shared instance that is created lazily. A
 * caller passes a path and a map of values. record turns each entry with a non-empty key and a
 * non-null value into a string in a Bundle. It then derives the event name from the path with
 * toCacheKey and logs the event. When wwkk.isDebug() is true, it also writes the raw path and
 * values to the log.
 */
package com.dorvitec.business.analytics

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics
import com.dorvitec.business.wwkk

class FbUsageCollector private constructor(context: Context) {
    private val analytics: FirebaseAnalytics

    init {
        analytics = FirebaseAnalytics.getInstance(context)
    }

    /** Same as [record]. */
    fun logEvent(path: String, values: Map<String, Any?>) = record(path, values)

    /**
     * Every kept value is converted with toString. For example, {"count": 3, "": "x", "note":
     * null} produces a bundle holding only count = "3".
     */
    fun record(path: String, values: Map<String, Any?>) {
        val bundle = Bundle()
        for ((key, value) in values) {
            if (!TextUtils.isEmpty(key) && value != null) {
                bundle.putString(key, value.toString())
            }
        }
        // A null or empty path gives "" as the event name.
        analytics.logEvent(toCacheKey(path), bundle)
        if (wwkk.isDebug()) {
            Log.i("FBUsageCollector", "record: $path $values")
        }
    }

    // Strips a leading slash, limits the name to 40 characters and replaces slashes with underscores
    private fun toCacheKey(key: String?): String {
        if (TextUtils.isEmpty(key)) {
            return ""
        }
        var result = key
        if (result!!.startsWith("/")) {
            result = result.substring(1)
        }
        // The 40-character cut is applied after the leading slash is removed. Replacing slashes
        // does not change the length. For example, "/screen/home" becomes "screen/home" and then
        // "screen_home".
        if (result.length > 40) {
            result = result.substring(0, 40)
        }
        return result.replace("/", "_")
    }

    companion object {
        /**
         * The field is volatile so that other threads see the instance once it has been assigned.
         */
        @Volatile
        private var instance: FbUsageCollector? = null
        /**
         * Only the first call uses its context to build the instance. Every later call returns
         * that same instance and ignores the context it passes.
         */
        fun getInstance(context: Context): FbUsageCollector {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = FbUsageCollector(context)
                    }
                }
            }
            return instance!!
        }
    }
}
