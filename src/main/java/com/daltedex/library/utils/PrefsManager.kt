/*
 * Wraps an MMKV store opened in multi-process mode behind a process-wide singleton with typed
 * getters and chainable setters. init must run before getInstance or any other member, since both
 * the instance and its store are lateinit and throw until set. On init, the old SharedPreferences
 * file of the same name is migrated once, guarded by a flag kept in the new store.
 */
package com.daltedex.library.utils

import android.content.Context
import com.daltedex.library.utils.storage.MmkvStore
import com.tencent.mmkv.MMKV

class PrefsManager private constructor() {
    companion object {
        private lateinit var inst : PrefsManager

        @JvmStatic
        fun getInstance(): PrefsManager = synchronized(this) { inst }

        /** Remembers that the discount-reactivate dialog was shown. */
        @JvmStatic
        fun setDiscountReactivateShown(shown: Boolean) {
            // Goes through getInstance, so it also needs init to have run first.
            getInstance().putBoolean("key_discount_reactivate_shown", shown)
        }

        fun init(context: Context, prefsName: String, mode: Int) {
            // A second init replaces the instance, and references taken earlier keep the old
            // store.
            inst = PrefsManager()
            val kv = MMKV.mmkvWithID(prefsName, MMKV.MULTI_PROCESS_MODE)
            getInstance().sProxy = MmkvStore(kv)
            migrateSharedPreferences(context, prefsName)
        }

        private fun migrateSharedPreferences(context: Context, name: String) {
            // For prefsName "user" the flag key is has_migrate_user_data. The flag is written only
            // after migrateFrom returns, so a migration that throws is tried again on the next
            // init.
            if (!getInstance().sProxy.getBoolean("has_migrate_"+name+"_data", false)) {
                val oldPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)
                getInstance().sProxy.migrateFrom(oldPreferences)
                getInstance().sProxy.putBoolean("has_migrate_"+name+"_data", true)
            }
        }
    }

    private lateinit var sProxy : MmkvStore

    /**
     * Each put returns this so calls can be chained, as in putInt(k, 1).putBoolean(f, true).
     */
    fun putString(key : String, value : String) : PrefsManager {
        sProxy.putString(key, value)
        return this
    }

    fun putInt(key: String, value: Int) : PrefsManager {
        sProxy.putInt(key, value)
        return this
    }

    fun putFloat(key: String, value: Float) : PrefsManager {
        sProxy.putFloat(key, value)
        return this
    }

    fun putLong(key: String, value: Long) : PrefsManager {
        sProxy.putLong(key, value)
        return this
    }

    fun putBoolean(key: String, value: Boolean) : PrefsManager {
        sProxy.putBoolean(key, value)
        return this
    }

    fun getString(key: String, defaultVal: String) : String {
        // A null from the store falls back to the given default, so the result is never null.
        return sProxy.getString(key, defaultVal) ?: defaultVal
    }

    fun getInt(key: String, defaultVal: Int) : Int {
        return sProxy.getInt(key, defaultVal)
    }

    fun getFloat(key: String, defaultVal: Float) : Float {
        return sProxy.getFloat(key, defaultVal)
    }

    fun getLong(key: String, defaultVal: Long) : Long {
        return sProxy.getLong(key, defaultVal)
    }

    fun getBoolean(key: String, defaultVal: Boolean) : Boolean {
        return sProxy.getBoolean(key, defaultVal)
    }

    fun getString(key : String) : String {
        return sProxy.getString(key, "") ?: ""
    }
}
