/*
 * Defines, for each value type, both halves of a preference round trip through a content provider.
 * On a read, queryValue checks that the key exists, reads it with getValueFromPreference and wraps
 * it in a one-row cursor whose value passes through convertObjectToCursorObject;
 * parseValueFromCursor then decodes column 0 of that cursor. On a write, createContentValue tags
 * the value with the ordinal and encodes it with putValueInContentValue, and
 * recordValueInPreferences decodes it into an editor. Booleans travel as 1 or 0, while string sets
 * and whole maps are read back as Java-serialized bytes that are decoded against a fixed class
 * list.
 */
package com.elrerel.components.prefs

import android.content.ContentValues
import android.content.SharedPreferences
import android.database.Cursor
import android.database.MatrixCursor
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InvalidClassException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.ObjectStreamClass
import org.json.JSONArray
import org.json.JSONException

/**
 * Value types that can be read from and written to shared preferences through [PrefsProvider].
 * The ordinal of a type is passed along as "handoverType".
 */
enum class PreferenceValueType {

    STRING {
        // The null default is not reached through queryValue, which reads only keys that contains
        // reports present.
        override fun getValueFromPreference(preferences: SharedPreferences, key: String): Any? {
            return preferences.getString(key, null)
        }

        override fun putValueInContentValue(contentValues: ContentValues, value: Any?) {
            contentValues.put(VALUE, value as String?)
        }

        override fun parseValueFromCursor(cursor: Cursor): Any? {
            return cursor.getString(0)
        }

        override fun recordValueInPreferences(editor: SharedPreferences.Editor, key: String, value: Any?) {
            editor.putString(key, value as String?)
        }
    },

    INT {
        // getInt throws ClassCastException when the key holds another type, and
        // PrefsProvider.query turns that into IllegalArgumentException; the other typed getters
        // behave the same way.
        override fun getValueFromPreference(preferences: SharedPreferences, key: String): Any {
            return preferences.getInt(key, 0)
        }

        override fun putValueInContentValue(contentValues: ContentValues, value: Any?) {
            // The cast throws on a null or non-Int value, so a write of this type needs a non-null
            // Int.
            contentValues.put(VALUE, value as Int)
        }

        override fun parseValueFromCursor(cursor: Cursor): Any {
            return cursor.getInt(0)
        }

        override fun recordValueInPreferences(editor: SharedPreferences.Editor, key: String, value: Any?) {
            editor.putInt(key, (value as Int))
        }
    },

    LONG {
        override fun getValueFromPreference(preferences: SharedPreferences, key: String): Any {
            return preferences.getLong(key, 0)
        }

        override fun putValueInContentValue(contentValues: ContentValues, value: Any?) {
            contentValues.put(VALUE, value as Long)
        }

        override fun parseValueFromCursor(cursor: Cursor): Any {
            return cursor.getLong(0)
        }

        override fun recordValueInPreferences(editor: SharedPreferences.Editor, key: String, value: Any?) {
            editor.putLong(key, (value as Long))
        }
    },

    FLOAT {
        override fun getValueFromPreference(preferences: SharedPreferences, key: String): Any {
            return preferences.getFloat(key, 0.0f)
        }

        override fun putValueInContentValue(contentValues: ContentValues, value: Any?) {
            contentValues.put(VALUE, value as Float)
        }

        override fun parseValueFromCursor(cursor: Cursor): Any {
            return cursor.getFloat(0)
        }

        override fun recordValueInPreferences(editor: SharedPreferences.Editor, key: String, value: Any?) {
            editor.putFloat(key, value as Float)
        }
    },

    BOOLEAN {
        override fun getValueFromPreference(preferences: SharedPreferences, key: String): Any {
            return preferences.getBoolean(key, false)
        }

        override fun putValueInContentValue(contentValues: ContentValues, value: Any?) {
            contentValues.put(VALUE, value as Boolean)
        }

        override fun parseValueFromCursor(cursor: Cursor): Any {
            // Read back as greater than zero because convertObjectToCursorObject stores true as 1
            // and false as 0.
            return cursor.getInt(0) > 0
        }

        override fun recordValueInPreferences(editor: SharedPreferences.Editor, key: String, value: Any?) {
            editor.putBoolean(key, value as Boolean)
        }

        override fun convertObjectToCursorObject(originalObject: Any): Any? {
            return if (originalObject as Boolean) 1 else 0
        }
    },

    STRING_SET {
        override fun getValueFromPreference(preferences: SharedPreferences, key: String): Any? {
            return preferences.getStringSet(key, null)
        }

        override fun convertObjectToCursorObject(originalObject: Any): Any? {
            return getBytesObject(originalObject)
        }

        // Writes go as JSON text: the set {"a","b"} becomes ["a","b"], in the set's iteration
        // order, and a null set puts a null value.
        override fun putValueInContentValue(contentValues: ContentValues, value: Any?) {
            val set = value as Set<String>?
            val jsonArray: JSONArray
            if (set != null) {
                jsonArray = JSONArray()
                for (str in set) {
                    jsonArray.put(str)
                }
                contentValues.put(VALUE, jsonArray.toString())
            } else {
                contentValues.put(VALUE, null as String?)
            }
        }

        // Reads use a different encoding from writes: the cursor holds the set as serialized bytes
        // from getBytesObject, not as JSON.
        override fun parseValueFromCursor(cursor: Cursor): Any? {
            return readObjectFromCursor(cursor)
        }

        // Parses the JSON text from putValueInContentValue back into a HashSet; malformed text is
        // printed and leaves the set null.
        override fun recordValueInPreferences(editor: SharedPreferences.Editor, key: String, value: Any?) {
            var set: HashSet<String>? = null
            if (value != null) {
                try {
                    val jsonArray = JSONArray(value as String)
                    set = HashSet()
                    for (i in 0 until jsonArray.length()) {
                        set.add(jsonArray.get(i) as String)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    set = null
                }

            }
            // Per SharedPreferences.Editor, a null set removes the key.
            editor.putStringSet(key, set)
        }
    },

    /**
     * Only answers whether a key exists, and its write methods do nothing. Because queryValue
     * checks contains first, an absent key yields an empty cursor rather than a row holding false.
     */
    CONTAINS {
        override fun getValueFromPreference(preferences: SharedPreferences, key: String): Any {
            return preferences.contains(key)
        }

        override fun putValueInContentValue(contentValues: ContentValues, value: Any?) {

        }

        override fun convertObjectToCursorObject(originalObject: Any): Any? {
            return if (originalObject as Boolean) 1 else 0
        }

        override fun parseValueFromCursor(cursor: Cursor): Any {
            return cursor.getInt(0) > 0
        }

        override fun recordValueInPreferences(editor: SharedPreferences.Editor, key: String, value: Any?) {
        }
    },

    ALL {
        override fun getValueFromPreference(preferences: SharedPreferences, key: String): Any? {
            return preferences.all
        }

        override fun putValueInContentValue(contentValues: ContentValues, value: Any?) {

        }

        // Unlike the default queryValue, a null or absent key still gives one row, holding the
        // whole group map serialized by convertObjectToCursorObject.
        override fun queryValue(preferences: SharedPreferences, key: String?): MatrixCursor {
            return putValueInCursor(preferences.all)
        }


        override fun parseValueFromCursor(cursor: Cursor): Any? {
            return readObjectFromCursor(cursor)
        }

        override fun convertObjectToCursorObject(originalObject: Any): Any? {
            return getBytesObject(originalObject)
        }

        override fun recordValueInPreferences(editor: SharedPreferences.Editor, key: String, value: Any?) {
        }
    };


    /**
     * Serializes obj with Java object serialization for a blob column; an IOException is only
     * printed, and the bytes written up to that point are returned.
     */
    protected fun getBytesObject(obj: Any): ByteArray {
        val bos = ByteArrayOutputStream()
        try {
            val oos = ObjectOutputStream(bos)
            oos.writeObject(obj)
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return bos.toByteArray()
    }



    internal abstract fun getValueFromPreference(preferences: SharedPreferences, key: String): Any?

    fun createContentValue(value: Any?): ContentValues {
        val contentValues = ContentValues()
        // handoverType carries the ordinal, for example STRING 0, INT 1, BOOLEAN 4, which
        // PrefsProvider.update range-checks and maps back through values(). Reordering the
        // constants changes these numbers on both sides.
        contentValues.put("handoverType", ordinal)
        putValueInContentValue(contentValues, value)
        return contentValues
    }

    internal abstract fun putValueInContentValue(contentValues: ContentValues, value: Any?)



    /**
     * Builds a one-row cursor with the columns value and type. The value passes through
     * convertObjectToCursorObject and type is the ordinal, so parseValueFromCursor reads column 0.
     */
    fun putValueInCursor(recordedValueObject: Any): MatrixCursor {
        val cursor = MatrixCursor(arrayOf(VALUE, TYPE))
        cursor.addRow(arrayOf(convertObjectToCursorObject(recordedValueObject), ordinal))
        return cursor
    }

    /**
     * Passes the value through unchanged; BOOLEAN, CONTAINS, STRING_SET and ALL override this.
     */
    internal open fun convertObjectToCursorObject(originalObject: Any): Any? {
        return originalObject
    }


    /**
     * Returns an empty cursor for a null key or for a key the group lacks, and one row otherwise,
     * so callers check the row count before parsing. The !! throws if the getter returns null for
     * a present key.
     */
    internal open fun queryValue(preferences: SharedPreferences, key: String?): MatrixCursor? {
        var cursor: MatrixCursor? = NULL_CURSOR
        if (key == null) {
            return cursor
        }
        if (preferences.contains(key)) {
            val value = getValueFromPreference(preferences, key)!!
            cursor = putValueInCursor(value)
        }
        return cursor
    }

    internal abstract fun parseValueFromCursor(cursor: Cursor): Any?


    internal abstract fun recordValueInPreferences(editor: SharedPreferences.Editor, key: String, value: Any?)

    /**
     * Decodes the blob in column 0. resolveClass rejects any class outside
     * SERIALIZED_VALUE_CLASSES with InvalidClassException, which, like any other IOException or a
     * ClassNotFoundException, is printed and yields null.
     */
    protected fun readObjectFromCursor(cursor: Cursor): Any? {
        val bytes = cursor.getBlob(0)
        val bis = ByteArrayInputStream(bytes)
        var any: Any? = null
        try {
            val oos = object : ObjectInputStream(bis) {
                override fun resolveClass(desc: ObjectStreamClass): Class<*> {
                    if (desc.name !in SERIALIZED_VALUE_CLASSES) {
                        throw InvalidClassException(desc.name, "Unexpected class in preference value")
                    }
                    return super.resolveClass(desc)
                }
            }
            any = oos.readObject()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        }

        return any
    }

    companion object {
        /**
         * Shared name of the ContentValues key and of the cursor column, also read by
         * PrefsProvider.update.
         */
        const val VALUE = "value"
        private const val TYPE = "type"
        /**
         * A fresh empty cursor on each access, returned for every absent value.
         */
        private val NULL_CURSOR: MatrixCursor
            get() = MatrixCursor(arrayOf())
        /**
         * Every class descriptor in the stream is checked, superclasses included, so
         * java.lang.Number must be listed for Integer, Long and Float to decode.
         */
        private val SERIALIZED_VALUE_CLASSES = setOf(
                "java.lang.String",
                "java.lang.Number",
                "java.lang.Integer",
                "java.lang.Long",
                "java.lang.Float",
                "java.lang.Boolean",
                "java.util.HashMap",
                "java.util.LinkedHashMap",
                "java.util.TreeMap",
                "java.util.HashSet",
                "java.util.LinkedHashSet",
                "java.util.TreeSet"
        )
    }
}
