/*
 * Gives int access to one named private SharedPreferences file through the SDK context, opening
 * the file only when it is first used. Every failure, whether a missing context or an exception,
 * falls back to the default value on reads and to no change on writes.
 */
package app.prefs

import android.content.Context
import android.content.SharedPreferences
import com.android.fluyt.sdk.SdkState

class SharedPrefs(private val name: String) {
    private var prefs: SharedPreferences? = null

    private val preferences: SharedPreferences?
        get() {
            if (prefs == null) {
                try {
                    // If the context is null, prefs stays null and the lookup is tried again on
                    // the next access.
                    prefs = SdkState.instance.context?.getSharedPreferences(name, Context.MODE_PRIVATE)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return prefs
        }

    fun getInt(key: String, defValue: Int = 0): Int {
        return try {
            preferences?.getInt(key, defValue) ?: defValue
        } catch (e: Exception) {
            defValue
        }
    }

    fun putInt(key: String, value: Int) {
        try {
            // apply() writes to disk in the background, and any exception is swallowed.
            preferences?.edit()?.putInt(key, value)?.apply()
        } catch (e: Exception) {
        }
    }

    /**
     * A missing key counts as 0. With 5 stored and delta 3 the value becomes 8, and with no key it
     * becomes 3.
     */
    fun addInt(key: String, delta: Int) {
        val value = getInt(key)
        putInt(key, value + delta)
    }
}
