/*
 * Wraps one MMKV instance in typed put/get pairs, where each get returns the caller's default when
 * the key is absent, and moves an old SharedPreferences file into it. Each method is one call on
 * the wrapped instance, and no state is kept here.
 */
package com.daltedex.library.utils.storage

import android.content.SharedPreferences
import com.tencent.mmkv.MMKV

/** A typed key-value store over one MMKV instance. */
class MmkvStore(private val kv: MMKV) {

    fun putBoolean(key: String, value: Boolean) { kv.encode(key, value) }
    fun getBoolean(key: String, def: Boolean): Boolean = kv.decodeBool(key, def)

    fun putInt(key: String, value: Int) { kv.encode(key, value) }
    fun getInt(key: String, def: Int): Int = kv.decodeInt(key, def)

    fun putLong(key: String, value: Long) { kv.encode(key, value) }
    fun getLong(key: String, def: Long): Long = kv.decodeLong(key, def)

    fun putFloat(key: String, value: Float) { kv.encode(key, value) }
    fun getFloat(key: String, def: Float): Float = kv.decodeFloat(key, def)

    fun putString(key: String, value: String?) { kv.encode(key, value) }
    fun getString(key: String, def: String?): String? = kv.decodeString(key, def)

    fun remove(key: String) { kv.removeValueForKey(key) }

    fun contains(key: String): Boolean = kv.containsKey(key)

    /** Copies every entry of the old preferences file into this store, then empties the file. */
    fun migrateFrom(old: SharedPreferences) {
        kv.importFromSharedPreferences(old)
        // Clearing runs only after the import has returned, so the entries are already in MMKV
        // before the old file loses them. apply() writes the emptied file asynchronously.
        old.edit().clear().apply()
    }
}
