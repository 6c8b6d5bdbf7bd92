/*
 * Typed key-value storage for the app, backed by a single MMKV instance opened in multi-process
 * mode so that every process reads and writes the same data. Each accessor forwards to MmkvStore
 * together with the caller's default.
 */
package com.daltedex.library.utils

import com.daltedex.library.utils.storage.MmkvStore
import com.tencent.mmkv.MMKV

object PreferenceStore {
    /** Callers written against a singleton accessor reach the object through this. */
    val instance: PreferenceStore
        /**
         * Renamed on the JVM because this property's default getter name would clash with the
         * getInstance function below.
         */
        @JvmName("instanceValue") get() = this

    private val store: MmkvStore = MmkvStore(MMKV.mmkvWithID("agreement_mmkv", MMKV.MULTI_PROCESS_MODE))

    fun putBoolean(key: String, `val`: Boolean) {
        store.putBoolean(key, `val`)
    }

    @JvmOverloads
    fun getBoolean(key: String, def: Boolean = false): Boolean {
        return store.getBoolean(key, def)
    }

    fun putInt(key: String, `val`: Int) {
        store.putInt(key, `val`)
    }

    @JvmOverloads
    fun getInt(key: String, def: Int = 0): Int {
        return store.getInt(key, def)
    }

    fun putLong(key: String, `val`: Long) {
        store.putLong(key, `val`)
    }

    fun getLong(key: String, def: Long): Long {
        return store.getLong(key, def)
    }

    fun putString(key: String, `val`: String) {
        store.putString(key, `val`)
    }

    @JvmOverloads
    fun getString(key: String, def: String = ""): String {
        // A null from the store falls back to def, so callers always get a non-null string.
        return store.getString(key, def) ?: def
    }

    /** Java-style accessor for the object. */
    @JvmStatic
    fun getInstance(): PreferenceStore = this
}
