/*
 * Each constant reads a default value from Android resources in its own way: STRING through
 * Context.getString and INTEGER through Resources.getInteger. Both take the resource id passed in
 * by SettingId.getDefaultValue.
 */
package com.dorvitec.business.config

import android.content.Context

internal enum class SettingType {
    STRING {
        override fun getDefaultValue(
            context: Context,
            mDefaultResourceId: Int
        ): Any? {
            return context.getString(mDefaultResourceId)
        }
    },
    INTEGER {
        override fun getDefaultValue(
            context: Context,
            mDefaultResourceId: Int
        ): Any? {
            return context.getResources().getInteger(mDefaultResourceId)
        }
    };

    abstract fun getDefaultValue(context: Context, mDefaultResourceId: Int): Any?
}
