/*
 * Wraps the platform SharedPreferences file of the given name, opened in MODE_PRIVATE, and
 * forwards every read and listener call to it unchanged.
 */
package com.elrerel.components.prefs

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils

/**
 * The init block runs before the preferences property is initialised, so an empty name is rejected
 * before any file is opened.
 */
class LocalSharedPreferences(context: Context, name: String) : SharedPreferences {
    init {
        if (TextUtils.isEmpty(name)) {
            throw IllegalArgumentException("name can not be empty")
        }
    }

    private val preferences: SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)
    private var editor: SharedPreferences.Editor? = null

    override fun contains(key: String) = preferences.contains(key)

    /**
     * One platform editor is cached for the life of this object, so changes staged by different
     * callers share it until one of them applies or commits.
     */
    override fun edit(): SharedPreferences.Editor = editor ?: synchronized(this) {
        //避免重复创建
        editor ?: preferences.edit().also { editor = it }
    }

    override fun getAll(): Map<String, *> = preferences.all

    override fun getBoolean(key: String, defValue: Boolean) = preferences.getBoolean(key, defValue)

    override fun getFloat(key: String, defValue: Float) = preferences.getFloat(key, defValue)

    override fun getInt(key: String, defValue: Int) = preferences.getInt(key, defValue)

    override fun getLong(key: String, defValue: Long) = preferences.getLong(key, defValue)

    override fun getString(key: String, defValue: String?) = preferences.getString(key, defValue)

    override fun getStringSet(key: String, defValues: MutableSet<String?>?) = preferences.getStringSet(key, defValues)

    /**
     * Listeners attach to the underlying file, so they are notified of changes made through any
     * editor of that file in this process.
     */
    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        preferences.registerOnSharedPreferenceChangeListener(listener)
    }

    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        preferences.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
