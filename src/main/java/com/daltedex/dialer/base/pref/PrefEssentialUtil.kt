/*
 * Stores and reads typed settings by key through PreferenceStore: one setter overload per type,
 * and one getter per type whose default value Java callers may leave out.
 */
package com.daltedex.dialer.base.pref

import com.daltedex.library.utils.PreferenceStore

/** The essential (account, startup) settings, kept in the library's preference store. */
object PrefEssentialUtil {
    /**
     * A null value is passed on as the empty string, so PreferenceStore never receives null.
     */
    @JvmStatic fun setKey(key: String, value: String?) = PreferenceStore.putString(key, value ?: "")
    @JvmStatic fun setKey(key: String, value: Boolean) = PreferenceStore.putBoolean(key, value)
    @JvmStatic fun setKey(key: String, value: Long) = PreferenceStore.putLong(key, value)
    @JvmStatic fun setKey(key: String, value: Int) = PreferenceStore.putInt(key, value)

    @JvmStatic @JvmOverloads fun getKeyString(key: String, def: String = ""): String = PreferenceStore.getString(key, def)
    @JvmStatic @JvmOverloads fun getKeyBoolean(key: String, def: Boolean = false): Boolean = PreferenceStore.getBoolean(key, def)
    @JvmStatic @JvmOverloads fun getKeyLong(key: String, def: Long = 0L): Long = PreferenceStore.getLong(key, def)
    @JvmStatic @JvmOverloads fun getKeyInt(key: String, def: Int = 0): Int = PreferenceStore.getInt(key, def)
}
