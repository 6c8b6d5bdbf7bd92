/*
 * Stores typed key-value settings in one private SharedPreferences file and serves them through
 * ContentProvider insert and query. insert puts each ContentValues entry into valueCache at once
 * and posts a message to SettingsHandler. Its HandlerThread commits the changes in order, away
 * from the caller's thread. query takes the key and the type from the uri path, answers from the
 * cache when it can, and otherwise reads the preference by type and caches it. delete and update
 * change nothing and return 0.
 */
package com.gardavio.android.armada.utility

import android.annotation.SuppressLint
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import java.util.Collections

class SettingsContentProvider : ContentProvider() {

    companion object {
        private val authority = "com.gardavio.android.armada.settings"
        private val settingsFileName = "E1057376CF1523C1AF89B8606F7A52A3"

        /**
         * Shared by every provider instance in the process. It is synchronized because provider
         * calls can arrive on several binder threads. It holds the latest value written or read
         * for each key, with booleans stored as 1 or 0.
         */
        private val valueCache: MutableMap<String, Any> = Collections.synchronizedMap(HashMap<String, Any>())
    }

    /**
     * Assigned in onCreate, which the framework runs before insert or query.
     */
    private lateinit var settingsHandler: SettingsHandler

    override fun getType(uri: Uri): String? {
        // Every uri gets the same single-item MIME type.
        return "vnd.android.cursor.item/vnd.${SettingsContentProvider.authority}.item"
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        if (null == values) return null
        // Each entry is handled on its own. A null value removes the key, and String, Boolean,
        // Long, Int and Float values are queued for storage on the handler thread.
        values.valueSet().forEach {
            val key = it.key
            val value = it.value
            if (null == value) {
                settingsHandler.remove(key)
            } else {
                when (value) {
                    is String -> {
                        settingsHandler.putString(key, value)
                    }
                    is Boolean -> {
                        settingsHandler.putBoolean(key, value)
                    }
                    is Long -> {
                        settingsHandler.putLong(key, value)
                    }
                    is Int -> {
                        settingsHandler.putInt(key, value)
                    }
                    is Float -> {
                        settingsHandler.putFloat(key, value)
                    }
                }
            }
            // The cache is updated at once, before the queued commit runs, so a query right after
            // insert sees the new value. Booleans become 1 or 0 to match what query reads back
            // from prefs.
            if (null == value) {
                valueCache.remove(key)
            } else {
                valueCache[key] = if (value is Boolean) (if (value) 1 else 0) else value
            }
        }
        return null
    }

    override fun onCreate(): Boolean {

        val dispatcherThread = HandlerThread("SettingsContentProvider")
        dispatcherThread.start()

        // context can be null here; SettingsHandler then ignores every message it gets.
        val prefs: SharedPreferences? = context?.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE)
        settingsHandler = SettingsHandler(dispatcherThread.looper, prefs)
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val context = context ?: return null
        // Path segments 1 and 2 hold the key and the value type
        val key = uri.pathSegments.get(1)
        val type = uri.pathSegments.get(2)

        // The single column is named after the key. The cursor has one row when a value is found
        // and no rows otherwise.
        val cursor = MatrixCursor(arrayOf(key))
        var value: Any? = null
        // A cached value is returned whatever type was asked for, so a key written as a Long and
        // queried as integer still yields the Long.
        if (valueCache.contains(key)) {
            value = valueCache[key]
            if (null != value) {
                cursor.newRow().add(value)
                return cursor
            }
        }

        val prefs = context.getSharedPreferences(settingsFileName, Context.MODE_PRIVATE)
        // A missing key gives an empty cursor, not a default value.
        if (!prefs.contains(key)) {
            return cursor
        }

        // An unknown type name leaves value null, so the cursor stays empty and nothing is cached.
        if (type == SettingType.stringType) {
            value = prefs.getString(key, null)
        } else if (type == SettingType.booleanType) {
            value = if (prefs.getBoolean(key, false)) 1 else 0
        } else if (type == SettingType.longType) {
            value = prefs.getLong(key, 0)
        } else if (type == SettingType.integerType) {
            value = prefs.getInt(key, 0)
        } else if (type == SettingType.floatType) {
            value = prefs.getFloat(key, 0f)
        }
        if (null != value) {
            valueCache[key!!] = value
            cursor.newRow().add(value)
        }
        return cursor
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    /**
     * Runs all writes on the dispatcher thread in the order insert sent them. Each message carries
     * the key and the value in a Bundle, and its what field selects the editor call.
     */
    private class SettingsHandler(looper: Looper,
                                  private val prefs: SharedPreferences?)
        : Handler(looper) {

        companion object {
            private const val MSG_REMOVE = 1
            private const val MSG_PUT_LONG = 2
            private const val MSG_PUT_INT = 3
            private const val MSG_PUT_STRING = 4
            private const val MSG_PUT_BOOLEAN = 5
            private const val MSG_PUT_FLOAT = 6
            private const val KEY_EXTRA = "EXTRA_KEY"
            private const val VALUE_EXTRA = "EXTRA_VALUE"
        }

        fun putLong(key: String, value: Long) {
            val msg = Message()
            msg.what = MSG_PUT_LONG
            val b = Bundle()
            b.putString(KEY_EXTRA, key)
            b.putLong(VALUE_EXTRA, value)
            msg.data = b
            sendMessage(msg)
        }

        @SuppressLint("ApplySharedPref")
        override fun handleMessage(msg: Message) {
            // Messages are dropped without any storage when prefs is null or the key is empty.
            if(null == prefs) return
            var b: Bundle
            if(null == msg.data) return
            b = msg.data
            val key = b.getString(KEY_EXTRA)
            if (TextUtils.isEmpty(key)) {
                return
            }

            val command = msg.what
            // Errors are printed and swallowed, so one failed write does not escape the looper and
            // stop the thread.
            try {
                if (command == MSG_REMOVE) {
                    // commit writes synchronously on this background thread, which is why the
                    // ApplySharedPref lint warning is suppressed.
                    prefs.edit().remove(key).commit()
                } else if (command == MSG_PUT_LONG) {
                    val value = b.getLong(VALUE_EXTRA)
                    prefs.edit().putLong(key, value).commit()
                } else if (command == MSG_PUT_INT) {
                    val value = b.getInt(VALUE_EXTRA)
                    prefs.edit().putInt(key, value).commit()
                } else if (command == MSG_PUT_STRING) {
                    val value = b.getString(VALUE_EXTRA)
                    prefs.edit().putString(key, value).commit()
                } else if (command == MSG_PUT_BOOLEAN) {
                    val value = b.getBoolean(VALUE_EXTRA)
                    prefs.edit().putBoolean(key, value).commit()
                } else if (command == MSG_PUT_FLOAT) {
                    val value = b.getFloat(VALUE_EXTRA)
                    prefs.edit().putFloat(key, value).commit()
                }
            }catch (e: Exception){
                e.printStackTrace()
            }
        }

        fun putInt(key: String, value: Int) {
            val msg = Message()
            msg.what = MSG_PUT_INT
            val b = Bundle()
            b.putString(KEY_EXTRA, key)
            b.putInt(VALUE_EXTRA, value)
            msg.data = b
            sendMessage(msg)
        }

        fun putString(key: String, value: String) {
            val msg = Message()
            msg.what = MSG_PUT_STRING
            val b = Bundle()
            b.putString(KEY_EXTRA, key)
            b.putString(VALUE_EXTRA, value)
            msg.data = b
            sendMessage(msg)
        }

        fun putFloat(key: String, value: Float) {
            val msg = Message()
            msg.what = MSG_PUT_FLOAT
            val b = Bundle()
            b.putString(KEY_EXTRA, key)
            b.putFloat(VALUE_EXTRA, value)
            msg.data = b
            sendMessage(msg)
        }

        fun putBoolean(key: String, value: Boolean) {
            val msg = Message()
            msg.what = MSG_PUT_BOOLEAN
            val b = Bundle()
            b.putString(KEY_EXTRA, key)
            b.putBoolean(VALUE_EXTRA, value)
            msg.data = b
            sendMessage(msg)
        }

        /**
         * A remove message carries no value extra; handleMessage reads only the key for it.
         */
        fun remove(key: String) {
            val msg = Message()
            msg.what = MSG_REMOVE
            val b = Bundle()
            b.putString(KEY_EXTRA, key)
            msg.data = b
            sendMessage(msg)
        }
    }
}
