/*
 * Holds five type names (integer, long, float, boolean, string) behind read-only getters.
 * SettingsContentProvider.query compares the uri's type segment against them to choose the
 * SharedPreferences getter; any other name yields no value.
 */
package com.gardavio.android.armada.utility

class SettingType{
    companion object {

        private const val TYPE_INTEGER = "integer"
        private const val TYPE_LONG = "long"
        private const val TYPE_FLOAT = "float"
        private const val TYPE_BOOLEAN = "boolean"
        private const val TYPE_STRING = "string"
        val booleanType: String
            get() {
                return TYPE_BOOLEAN
            }

        val floatType: String
            get() {
                return TYPE_FLOAT
            }

        val integerType: String
            get() {
                return TYPE_INTEGER
            }

        val longType: String
            get() {
                return TYPE_LONG
            }

        val stringType: String
            get() {
                return TYPE_STRING
            }
    }
}
