/*
 * Holds analytics parameter keys used by the link code and builds one-entry parameter maps from a
 * key and a value.
 */
package com.dorvitec.business.func.firebase.dynamiclink

object LinkExtras {
    val reasonKey: String = "reason"

    val pageKey: String = "page"

    fun buildParam(key: String, value: Any): Map<String, Any> {
        val map: HashMap<String, Any> = HashMap<String, Any>()
        map[key] = value
        return map
    }
}
