/*
 * Keeps app settings in the private SharedPreferences file "settings", with one in-memory map per
 * value type that answers reads after the first disk lookup. The set methods update the map at
 * once and queue the disk write to a handler on its own HandlerThread, so writes land later but in
 * the order sent. saveInt and saveString instead commit synchronously and then reopen the
 * preferences. SettingId lookups use the id's baseKey and, for keys not stored, fall back to an
 * app resource of the same name. One instance is shared through a double-checked singleton.
 */
package com.dorvitec.business.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import com.dorvitec.business.wwkk
import com.dorvitec.business.config.DefaultSettings
import com.dorvitec.business.config.SettingId

class SettingsStore private constructor(context: Context) {

    companion object {
        /**
         * Volatile so that a thread skipping the lock still sees a fully built store.
         */
        @Volatile
        private var instance: SettingsStore? = null

        fun getInstance(): SettingsStore =
            getInstance(wwkk.instance.app())

        /**
         * The second check under the lock keeps two racing callers from building two stores. Only
         * the first caller's context is used, and later contexts are ignored.
         */
        fun getInstance(context: Context): SettingsStore {
            var result = instance
            if (result == null) {
                synchronized(this) {
                    result = instance
                    if (result == null) {
                        result = SettingsStore(context)
                        instance = result
                        markReady(true)
                    }
                }
            }
            return result!!
        }

        /**
         * The store with its preferences read again from disk, for values another process (the
         * dpro processes activate too) may have written.
         */
        fun reloadPrefs(context: Context): SettingsStore {
            // This creates the store if needed, so it also works as the first access.
            val store = getInstance(context)
            store.reloadPrefs(context)
            return store
        }

        private fun markReady(ready: Boolean) {

        }
    }

    /**
     * Once a key is present in one of these maps, reads of it are answered from memory without
     * touching prefs.
     */
    private val longCache = HashMap<String, Long>()
    private val intCache = HashMap<String?, Int>()
    private val stringCache = HashMap<String?, String?>()
    private val boolCache = HashMap<String, Boolean>()
    /**
     * A var because reloadPrefs swaps in a freshly opened instance.
     */
    private var prefs: SharedPreferences =
        context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * The thread is started at construction and runs every queued write in order. The handler
     * holds its own prefs reference, which reloadPrefs updates through setPrefs.
     */
    private val handler: PrefWriteHandler = PrefWriteHandler(
        HandlerThread("WKBaseSettings").apply { start() }.looper,
        prefs
    )

    @SuppressLint("CommitPrefEdits")
    private fun saveInt(key: String?, value: Int) {
        intCache[key] = value
        val editor = prefs.edit()
        editor.putInt(key, value)
        commitEditor(editor)
    }

    /**
     * Returns this so calls chain. getInt sees the new value at once, even before the handler
     * thread has written it.
     */
    fun setInt(key: String, value: Int): SettingsStore = apply {
        intCache[key] = value
        handler.sendInt(key, value)
    }

    fun getInt(key: String, default: Int): Int {
        return if (intCache.containsKey(key)) {
            intCache[key] ?: default
        } else {
            // Whatever prefs returns is cached, including the default for a missing key. So
            // getInt(k, 5) on a missing k caches 5, and a later getInt(k, 7) returns 5.
            val value = prefs.getInt(key, default)
            intCache[key] = value
            value
        }
    }

    fun setLong(key: String, value: Long): SettingsStore = apply {
        longCache[key] = value
        handler.sendLong(key, value)
    }

    fun getLong(key: String, default: Long): Long {
        return if (longCache.containsKey(key)) {
            longCache[key] ?: default
        } else {
            val value = prefs.getLong(key, default)
            longCache[key] = value
            value
        }
    }

    @SuppressLint("CommitPrefEdits")
    fun saveString(key: String?, value: String?) {
        stringCache[key] = value
        val editor = prefs.edit()
        editor.putString(key, value)
        commitEditor(editor)
    }

    fun setString(key: String, value: String?): SettingsStore = apply {
        stringCache[key] = value
        handler.sendString(key, value)
    }

    fun getString(key: String, default: String?): String? {
        // stringCache can hold null, from setString(key, null) or from a missing key read with a
        // null default. In that case the default is returned without rereading disk.
        return if (stringCache.containsKey(key)) {
            stringCache[key] ?: default
        } else {
            val value = prefs.getString(key, default)
            stringCache[key] = value
            value
        }
    }

    fun setBoolean(key: String, value: Boolean): SettingsStore = apply {
        boolCache[key] = value
        handler.sendBoolean(key, value)
    }

    fun getBoolean(key: String, default: Boolean): Boolean {
        return if (boolCache.containsKey(key)) {
            boolCache[key] ?: default
        } else {
            val value = prefs.getBoolean(key, default)
            boolCache[key] = value
            value
        }
    }

    fun setCategoryBoolean(category: String, categoryValue: String, value: Boolean) {
        // The key is built as category_value, so "theme" and "dark" give "theme_dark".
        setBoolean("${category}_${categoryValue}", value)
    }

    fun getCategoryBoolean(category: String, categoryValue: String, default: Boolean): Boolean =
        getBoolean("${category}_${categoryValue}", default)

    private fun keyOf(id: SettingId?): String? {
        return id?.baseKey
    }

    /**
     * The maps are checked in a fixed order before disk. A key whose cached value is null counts
     * as absent, and prefs are asked only about keys that are in no map.
     */
    fun contains(key: String): Boolean =
        when {
            longCache.containsKey(key) -> longCache[key] != null
            intCache.containsKey(key) -> intCache[key] != null
            stringCache.containsKey(key) -> stringCache[key] != null
            boolCache.containsKey(key) -> boolCache[key] != null
            else -> prefs.contains(key)
        }

    /**
     * The fallback is whatever DefaultSettings.instance.getDefault() returns. It applies when
     * neither a stored value nor a same-named resource exists.
     */
    fun getString(id: SettingId): String? =
        resolveString(
            keyOf(id),
            DefaultSettings.instance.getDefault()
        )

    fun setString(id: SettingId, value: String?) {
        saveString(keyOf(id), value)
    }

    fun getInt(id: SettingId): Int =
        resolveInt(keyOf(id), 0)

    fun setInt(id: SettingId, value: Int) {
        saveInt(keyOf(id), value)
    }

    // Falls back to an app resource named after the key when nothing is stored.
    private fun resolveInt(key: String?, default: Int): Int {
        // A null key yields 0 whatever default is passed.
        if (key == null) return 0
        return if (contains(key)) {
            getInt(key, default)
        } else {
            // A key with nothing stored is looked up as an integer, string or bool resource. The
            // result found is cast to Int.
            val resValue = lookupResource(wwkk.instance.app(), key)
            if (resValue != null) {
                resValue as Int
            } else default
        }
    }

    fun resolveString(key: String?, default: String?): String? {
        // A null key yields null rather than the default.
        if (key == null) return null
        if (contains(key)) {
            return getString(key, default)
        } else {
            val resValue = lookupResource(wwkk.instance.app(), key)
            if (resValue != null) {
                return resValue as String
            }
        }
        return default
    }

    private fun reloadPrefs(context: Context) {
        // Reopens the file through the app context and hands the new object to the write handler.
        // The handler switches to it only after the messages already queued ahead of the switch.
        prefs = wwkk.instance.app()
            .getSharedPreferences("settings", Context.MODE_PRIVATE)

        handler.setPrefs(prefs)
    }

    private fun commitEditor(editor: SharedPreferences.Editor) {
        // commit blocks until the file is written, so the reload that follows sees this change.
        editor.commit()
        reloadPrefs(wwkk.instance.app())
    }

    private fun lookupResource(context: Context, key: String): Any? {
        // The package:key form lets getIdentifier resolve without a separate package argument.
        // Package com.x and key timeout give com.x:timeout.
        val fullKey = "${wwkk.instance.app().packageName}:$key"
        val resources = context.resources
        return try {
            // Types are tried in the order integer, string, bool, and the first match wins.
            // getIdentifier returns 0 when there is no such resource.
            var resId = resources.getIdentifier(fullKey, "integer", null)
            if (resId > 0) {
                return resources.getInteger(resId)
            }
            resId = resources.getIdentifier(fullKey, "string", null)
            if (resId > 0) {
                return context.getString(resId)
            }
            resId = resources.getIdentifier(fullKey, "bool", null)
            if (resId > 0) {
                return resources.getBoolean(resId)
            }
            null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private class PrefWriteHandler(looper: Looper, private var prefs: SharedPreferences?) :
        Handler(looper) {
        /**
         * Set on the caller's thread, then applied on the handler thread by the reload message.
         * This puts the swap after every earlier queued write.
         */
        private var pendingPrefs: SharedPreferences? = null
        fun setPrefs(prefs: SharedPreferences) {
            pendingPrefs = prefs
            // 1 is MSG_RELOAD_PREFS.
            sendEmptyMessage(1)
        }

        private object HandlerCompanion {
            const val MSG_RELOAD_PREFS = 1
            const val MSG_REMOVE = 2
            const val MSG_PUT_LONG = 3
            const val MSG_PUT_INT = 4
            const val MSG_PUT_STRING = 5
            const val MSG_PUT_BOOL = 6

            const val EXTRA_KEY = "EXTRA_KEY"
            const val EXTRA_VALUE = "EXTRA_VALUE"
        }

        @SuppressLint("ApplySharedPref")
        override fun handleMessage(msg: Message) {
            // Checked first because the reload message carries no bundle or key.
            if (msg.what == HandlerCompanion.MSG_RELOAD_PREFS) {
                prefs = pendingPrefs
                return
            }
            // Messages are dropped silently when there are no prefs or no bundle, or when the key
            // is null or empty.
            if (prefs == null) return
            val data = msg.data ?: return
            val key = data.getString(HandlerCompanion.EXTRA_KEY)
            if (TextUtils.isEmpty(key)) {
                return
            }
            when (msg.what) {
                HandlerCompanion.MSG_PUT_LONG -> {
                    try {
                        val value = data.getLong(HandlerCompanion.EXTRA_VALUE)
                        // Each write commits on the handler thread, blocking only that thread. An
                        // exception is printed and that write is lost.
                        prefs!!.edit().putLong(key, value).commit()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                HandlerCompanion.MSG_PUT_INT -> {
                    try {
                        val value = data.getInt(HandlerCompanion.EXTRA_VALUE)
                        prefs!!.edit().putInt(key, value).commit()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                HandlerCompanion.MSG_PUT_STRING -> {
                    try {
                        val value = data.getString(HandlerCompanion.EXTRA_VALUE)
                        prefs!!.edit().putString(key, value).commit()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                HandlerCompanion.MSG_PUT_BOOL -> {
                    try {
                        val value = data.getBoolean(HandlerCompanion.EXTRA_VALUE)
                        prefs!!.edit().putBoolean(key, value).commit()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                HandlerCompanion.MSG_REMOVE -> {
                    try {
                        // Removes the key from the file only. The in-memory maps are left as they
                        // are.
                        prefs!!.edit().remove(key).commit()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        fun sendLong(key: String, value: Long) {
            // The key and value ride in a Bundle under EXTRA_KEY and EXTRA_VALUE, which
            // handleMessage reads back by the same names.
            val msg = Message()
            msg.what = HandlerCompanion.MSG_PUT_LONG
            val bundle = Bundle()
            bundle.putString(HandlerCompanion.EXTRA_KEY, key)
            bundle.putLong(HandlerCompanion.EXTRA_VALUE, value)
            msg.data = bundle
            sendMessage(msg)
        }

        fun sendInt(key: String, value: Int) {
            val msg = Message()
            msg.what = HandlerCompanion.MSG_PUT_INT
            val bundle = Bundle()
            bundle.putString(HandlerCompanion.EXTRA_KEY, key)
            bundle.putInt(HandlerCompanion.EXTRA_VALUE, value)
            msg.data = bundle
            sendMessage(msg)
        }

        fun sendString(key: String, value: String?) {
            val msg = Message()
            msg.what = HandlerCompanion.MSG_PUT_STRING
            val bundle = Bundle()
            bundle.putString(HandlerCompanion.EXTRA_KEY, key)
            // A null value reaches handleMessage as a null string, and putString with null removes
            // the key from the file.
            bundle.putString(HandlerCompanion.EXTRA_VALUE, value)
            msg.data = bundle
            sendMessage(msg)
        }

        fun sendBoolean(key: String, value: Boolean) {
            val msg = Message()
            msg.what = HandlerCompanion.MSG_PUT_BOOL
            val bundle = Bundle()
            bundle.putString(HandlerCompanion.EXTRA_KEY, key)
            bundle.putBoolean(HandlerCompanion.EXTRA_VALUE, value)
            msg.data = bundle
            sendMessage(msg)
        }
    }
}
