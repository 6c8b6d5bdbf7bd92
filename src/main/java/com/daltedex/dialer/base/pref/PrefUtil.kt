/*
 * Keeps typed settings in an MMKV store with the id "pref_util", opened on first use in
 * multi-process mode so the app's processes share the values; setters encode by type, getters
 * decode with a caller default, and keys can be tested and removed.
 */
package com.daltedex.dialer.base.pref

import com.tencent.mmkv.MMKV

/** The app's general key/value settings, kept in one multi-process MMKV store. */
object PrefUtil {
    private val store: MMKV by lazy { MMKV.mmkvWithID("pref_util", MMKV.MULTI_PROCESS_MODE) }

    /**
     * Null is encoded as the empty string rather than left out.
     */
    @JvmStatic fun setKey(key: String, value: String?) { store.encode(key, value ?: "") }
    @JvmStatic fun setKey(key: String, value: Boolean) { store.encode(key, value) }
    @JvmStatic fun setKey(key: String, value: Int) { store.encode(key, value) }
    @JvmStatic fun setKey(key: String, value: Long) { store.encode(key, value) }
    @JvmStatic fun setKey(key: String, value: Float) { store.encode(key, value) }

    /**
     * decodeString may still return null, so the default is applied again to keep the result
     * non-null.
     */
    @JvmStatic @JvmOverloads fun getKeyString(key: String, def: String = ""): String = store.decodeString(key, def) ?: def
    @JvmStatic @JvmOverloads fun getKeyBoolean(key: String, def: Boolean = false): Boolean = store.decodeBool(key, def)
    @JvmStatic @JvmOverloads fun getKeyInt(key: String, def: Int = 0): Int = store.decodeInt(key, def)
    @JvmStatic @JvmOverloads fun getKeyLong(key: String, def: Long = 0L): Long = store.decodeLong(key, def)

    @JvmStatic fun containsKey(key: String): Boolean = store.containsKey(key)
    @JvmStatic fun deleteKey(key: String) { store.removeValueForKey(key) }
}
