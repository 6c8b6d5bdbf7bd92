/*
 * Backs the push SDK's Preferences with one private SharedPreferences file. Writes use apply(), so
 * they are not committed synchronously. Each getter returns the given default when the key is
 * absent.
 */
package com.dorvitec.business.func.opa

import android.content.Context
import android.content.SharedPreferences
import com.cloud.opa.config.Preferences

class OpaPreferences(context: Context) : Preferences {

    companion object{
        private const val PREFS_NAME="wkbase_opa_sp"
    }

    private val prefs: SharedPreferences? = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun setString(key: String, value: String) {
        prefs?.edit()?.putString(key, value)?.apply()
    }

    override fun setInt(key: String, value: Int) {
        prefs?.edit()?.putInt(key, value)?.apply()
    }

    override fun getInt(key: String, defaultVal: Int): Int {
        return prefs?.getInt(key, defaultVal) ?: defaultVal
    }

    /**
     * A stored value wins. defaultVal, which may be null, comes back for a missing key.
     */
    override fun getString(key: String, defaultVal: String?): String? {
        return if (prefs != null) prefs.getString(key, defaultVal) else defaultVal
    }


}
