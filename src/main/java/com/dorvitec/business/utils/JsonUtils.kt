/*
 * Holds one shared Gson built with default settings and a fromJson wrapper that skips blank input.
 * The instance field exposes the object to Java callers.
 */
package com.dorvitec.business.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException

object JsonUtils {
    @JvmField
    val instance: JsonUtils = this


    val gson: Gson = GsonBuilder().create()


    /**
     * 如果字符串为空或空白，则返回 null；否则使用 Gson 反序列化。
     */
    @Throws(JsonSyntaxException::class)
    fun <T> fromJson(json: String?, classOfT: Class<T>): T? {
        if (json.isNullOrBlank()) return null
        return gson.fromJson(json, classOfT)
    }
}
