/*
 * Implements SharedPreferences by sending every read and write for one named group through a
 * ContentResolver to the group URI from PreferenceUris, so no values are held in this object. Each
 * getter calls queryValue, which passes the key as the selection and the value type's name as the
 * sort order, then parses column 0 of the first row or falls back to the caller's default. The
 * inner editor pushes each put, remove and clear to the provider at once, while apply and commit
 * only invoke provider methods of those names. Listener registration throws.
 */
package com.elrerel.components.prefs

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.text.TextUtils
import android.util.Log

/**
 * The init block rejects an empty name with IllegalArgumentException, and that name becomes the
 * group in every URI this instance and its editor build.
 */
class ContentSharedPreferences(context: Context, private val name: String) : SharedPreferences {
    companion object {
        private val TAG = "ContentPreferences"
    }

    /**
     * Keeps the application context so this object does not hold on to a caller's Activity.
     */
    private val context: Context = context.applicationContext

    init {
        if (TextUtils.isEmpty(name)) {
            throw IllegalArgumentException("name can not be empty")
        }
    }

    /**
     * Created on the first edit() call and handed to every later caller, so all edits through this
     * instance share one ContentEditor.
     */
    private var editor: ContentEditor? = null

    /**
     * With no row or a null first cell the false default comes back, so a missing answer from the
     * provider reads as "not contained".
     */
    override fun contains(key: String): Boolean = queryValue(name, key, false, PreferenceValueType.CONTAINS) as Boolean

    override fun edit(): SharedPreferences.Editor = editor ?: synchronized(this) {
        editor ?: ContentEditor(context, name).also { editor = it }
    }

    /**
     * Key and default are both null, so when the provider returns no usable row, getAll returns
     * null rather than an empty map.
     */
    override fun getAll() = queryValue(name, null, null, PreferenceValueType.ALL) as Map<String, *>?

    override fun getBoolean(key: String, defValue: Boolean) = queryValue(name, key, defValue, PreferenceValueType.BOOLEAN) as Boolean

    override fun getFloat(key: String, defValue: Float) = queryValue(name, key, defValue, PreferenceValueType.FLOAT) as Float

    override fun getInt(key: String, defValue: Int) = queryValue(name, key, defValue, PreferenceValueType.INT) as Int

    override fun getLong(key: String, defValue: Long) = queryValue(name, key, defValue, PreferenceValueType.LONG) as Long

    override fun getString(key: String?, defValue: String?) = queryValue(name, key, defValue, PreferenceValueType.STRING) as String?

    override fun getStringSet(key: String, defValues: MutableSet<String?>?) = queryValue(name, key, defValues, PreferenceValueType.STRING_SET) as Set<String?>?

    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        throw UnsupportedOperationException("register is not supported now")
    }

    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        throw UnsupportedOperationException("unregister is not supported now")
    }

    /**
     * Example: getInt("count", 5) returns 5 when the cursor is null, empty or holds null in column
     * 0; otherwise INT's parseValueFromCursor reads the cell and the caller's cast to Int applies.
     */
    private fun queryValue(
        groupName: String,
        key: String?,
        defValue: Any?,
        preferenceValueType: PreferenceValueType
    ): Any? {
        val groupUri = PreferenceUris.getGroupUri(context, groupName)
        val cursor: Cursor?
        try {
            cursor = getResolver(context).query(groupUri, null, key, null, preferenceValueType.toString())
        } catch (iae: IllegalArgumentException) {
            // An IllegalArgumentException whose message mentions ClassCastException is rethrown as
            // ClassCastException, the exception type SharedPreferences getters use for a
            // wrong-typed value; any other one propagates unchanged.
            iae.message?.let {
                if (it.contains("ClassCastException")) {
                    throw ClassCastException(iae.message)
                }
            }
            throw iae
        }

        val ret = try {
            // Only the first row and column 0 are read; any further rows are ignored.
            if (cursor != null && cursor.moveToNext() && !cursor.isNull(0)) {
                preferenceValueType.parseValueFromCursor(cursor)
            } else {
                defValue
            }
        } finally {
            cursor?.close()
        }

        if (PrefsStatus.getEnabled()) {
            Log.i(
                ContentSharedPreferences.TAG,
                "getValue group: $groupName, key: $key, defValue: $defValue, ret: $ret"
            )
        }

        return ret
    }

    @SuppressLint("Recycle")
    protected fun getResolver(context: Context): ContentResolver = context.contentResolver

    /**
     * There is no local buffer: each put goes straight to the provider through updateValue, before
     * apply or commit is called.
     */
    private inner class ContentEditor(context: Context, private val groupName: String) : SharedPreferences.Editor {

        private val context: Context = context.applicationContext

        private fun callProvider(groupName: String, method: String) {
            val uri = PreferenceUris.getGroupUri(context, groupName)
            getResolver(context).call(uri, method, groupName, null)
        }

        override fun apply() {
            callProvider(groupName, "apply")
        }

        /**
         * Deletes the whole group URI with no selection immediately, not when apply or commit
         * runs.
         */
        override fun clear(): SharedPreferences.Editor {
            val uri = PreferenceUris.getGroupUri(this@ContentSharedPreferences.context, groupName)
            getResolver(this@ContentSharedPreferences.context).delete(uri, null, null)
            return this
        }

        /**
         * Returns true without looking at what the provider call returned.
         */
        override fun commit(): Boolean {
            callProvider(groupName, "commit")
            return true
        }

        override fun putBoolean(key: String, value: Boolean): SharedPreferences.Editor {
            updateValue(groupName, key, value, PreferenceValueType.BOOLEAN)
            return this
        }

        override fun putFloat(key: String?, value: Float): SharedPreferences.Editor {
            updateValue(groupName, key, value, PreferenceValueType.FLOAT)
            return this
        }

        override fun putInt(key: String?, value: Int): SharedPreferences.Editor {
            updateValue(groupName, key, value, PreferenceValueType.INT)
            return this
        }

        override fun putLong(key: String?, value: Long): SharedPreferences.Editor {
            updateValue(groupName, key, value, PreferenceValueType.LONG)
            return this
        }

        override fun putString(key: String?, value: String?): SharedPreferences.Editor {
            updateValue(groupName, key, value, PreferenceValueType.STRING)
            return this
        }

        override fun putStringSet(key: String, values: MutableSet<String?>?): SharedPreferences.Editor {
            updateValue(groupName, key, values, PreferenceValueType.STRING_SET)
            return this
        }

        /**
         * A null or empty key is never sent to the provider; a stack trace is printed instead of
         * throwing, and the editor is still returned for chaining.
         */
        override fun remove(key: String?): SharedPreferences.Editor {
            if (!TextUtils.isEmpty(key)) {
                val uri = PreferenceUris.getGroupUri(context, groupName)
                getResolver(context).delete(uri, key!!, null)
            } else {
                UnsupportedOperationException("remove can not be don't because of empty key, group: $groupName, key: $key").printStackTrace()
            }
            return this
        }

        /**
         * Builds ContentValues for the given type and updates the group URI with the key as the
         * selection; the updated-row count is only used for logging.
         */
        private fun updateValue(
            groupName: String,
            key: String?,
            value: Any?,
            preferenceValueType: PreferenceValueType
        ) = PreferenceUris.getGroupUri(context, groupName).let {
            val contentValues = preferenceValueType.createContentValue(value)
            val result = getResolver(context).update(it, contentValues, key, null)
            if (PrefsStatus.getEnabled()) {
                Log.i(
                    TAG,
                    "updateValue group: $groupName, key: $key, value: $value, preferenceValueType: $preferenceValueType, result: $result"
                )
            }
        }
    }
}
