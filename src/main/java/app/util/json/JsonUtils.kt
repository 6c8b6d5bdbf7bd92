/*
 * Serialises and parses JSON with Gson, logging errors and returning null on any failure. Both
 * shared Gson instances are built with null serialisation on.
 */
package app.util.json

import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder

object JsonUtils {
    private val TAG = JsonUtils::class.java.simpleName
    private val GSON = createGson(true).create()
    /**
     * Configured the same way as GSON, but used by default only for parsing.
     */
    private val FROM_GSON = createGson(true).create()

    init {
        // the built instance is not kept
        createGson(true).setPrettyPrinting().create()
    }

    /**
     * Returns null when gson is null or serialisation throws. Passing an explicit Gson overrides
     * the shared one.
     */
    fun toJson(o: Any?, gson: Gson? = GSON): String? {
        if (gson != null) {
            try {
                return gson.toJson(o)
            } catch (e: Exception) {
                Log.e(TAG, "toJson", e)
            }
        }
        return null
    }

    fun <T> fromJson(json: String, type: Class<T>): T? {
        return fromJson(
            json,
            type,
            FROM_GSON
        )
    }

    /**
     * Malformed JSON or a type mismatch gives null and an error log instead of an exception.
     */
    fun <T> fromJson(json: String, type: Class<T>, gson: Gson): T? {
        return try {
            gson.fromJson(json, type)
        } catch (e: Exception) {
            Log.e(TAG, "fromJson", e)
            null
        }
    }

    /**
     * Returns an unbuilt builder so that callers can add more options before calling create().
     */
    fun createGson(serializeNulls: Boolean): GsonBuilder {
        val gsonBuilder = GsonBuilder()
        if (serializeNulls) {
            gsonBuilder.serializeNulls()
        }
        return gsonBuilder
    }
}
