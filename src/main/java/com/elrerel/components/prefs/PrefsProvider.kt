/*
 * Serves preference groups over a content provider, with the first path segment of the URI
 * choosing the group. query reads one key of one type into a cursor, update writes one key from
 * typed ContentValues, delete removes a key or clears the group, and call runs apply or commit on
 * an editor of the group. PreferenceValueType supplies every per-type read and write, and requests
 * are logged only while PrefsStatus.getEnabled() is true.
 */
package com.elrerel.components.prefs

import android.content.ContentProvider
import android.content.ContentValues
import android.content.SharedPreferences
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log

class PrefsProvider : ContentProvider() {
    companion object {
        private var tag = "PrefsProvider"
    }

    private fun getPreferences(groupName: String): SharedPreferences {
        val context = context
        // context!! throws if the provider is used before Android attaches its context.
        return PreferencesFactory.getPreferences(context!!, groupName, false)
    }

    override fun call(method: String, groupName: String?, bundle: Bundle?): Bundle? {
        if (groupName != null) {
            // The group name arrives in the arg parameter; any other method name only reaches
            // super.call.
            if ("apply" == method) {
                getPreferences(groupName).edit().apply()
            } else if ("commit" == method) {
                getPreferences(groupName).edit().commit()
            }
        }

        return super.call(method, groupName, bundle)
    }

    override fun onCreate(): Boolean {
        return true
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun delete(uri: Uri, where: String?, string: Array<String>?): Int {
        if (PrefsStatus.getEnabled()) {
            Log.i(tag, "delete uri: $uri, where: $where")
            string?.forEach {
                Log.i(tag, "string: $it")
            }
        }

        val groupName = uri.pathSegments[0]
        // where is the key itself, not an SQL clause. A null or empty where clears the whole
        // group, and the result is always 0.
        if (!TextUtils.isEmpty(where)) {
            getPreferences(groupName).edit().remove(where)
        } else {
            getPreferences(groupName).edit().clear()
        }
        return 0
    }

    override fun insert(uri: Uri, contentValues: ContentValues?): Uri? {
        return null
    }

    /**
     * The type name arrives in the sortOrder slot and selection is the key, as in query(uri, null,
     * "volume", null, "INT").
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, valueTypeName: String?): Cursor? {
        if (PrefsStatus.getEnabled()) {
            Log.i(tag, "query uri: $uri")
            projection?.forEach {
                Log.i(tag, "projection : $it")
            }
            Log.i(tag, "selection: $selection")
            selectionArgs?.forEach {
                Log.i(tag, "selectArg: $it")
            }
            Log.i(tag, "valueTypeName: $valueTypeName")
        }

        val groupName = uri.pathSegments[0]
        // A null or unknown name makes valueOf throw IllegalArgumentException.
        val type = PreferenceValueType.valueOf(valueTypeName ?: "")
        try {
            return type.queryValue(getPreferences(groupName), selection)
        } catch (exception: ClassCastException) {
            // Raised when the stored value has another type than the one asked for, such as INT
            // for a key holding a String.
            throw IllegalArgumentException("ClassCastException: " + exception.message, exception)
        }

    }

    override fun update(uri: Uri, contentValues: ContentValues?, where: String?, strings: Array<String>?): Int {
        if (PrefsStatus.getEnabled()) {
            Log.i(tag, "update uri: $uri values: ${contentValues?.toString()}, where: $where")
            strings?.forEach {
                Log.i(tag, "selection: $it")
            }
        }

        val groupName = uri.pathSegments[0]
        if (TextUtils.isEmpty(where) || contentValues == null) {
            return -1
        }
        val type = contentValues.getAsInteger("handoverType")
        val value = contentValues.get(PreferenceValueType.VALUE)
        // A handoverType outside the ordinals, such as 8 with eight constants, returns -1, as does
        // an empty key or missing values.
        if (type.toInt() < 0 || type.toInt() >= PreferenceValueType.values().size) {
            return -1
        }
        val preferenceValueType = PreferenceValueType.values()[type.toInt()]
        preferenceValueType.recordValueInPreferences(getPreferences(groupName).edit(), where!!, value)

        return 0
    }
}
