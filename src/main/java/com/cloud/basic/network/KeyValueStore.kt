/*
 * Process-wide in-memory store of string and int values, kept in two separate concurrent maps, so
 * a string and an int may share a key. The single instance is built by the Holder object on first
 * access; JVM class initialization makes that creation lazy and thread-safe. Nothing stored
 * outlives the process.
 */
package com.cloud.basic.network

import java.util.concurrent.ConcurrentHashMap

class KeyValueStore private constructor() {

    private val stringValues = ConcurrentHashMap<String, String>()
    private val intValues= ConcurrentHashMap<String, Int>()

    fun putString(key: String, value: String) {
        stringValues[key] = value
    }

    fun putInt(key: String, value: Int) {
        intValues[key] = value
    }

    fun getString(key: String): String {
        return stringValues[key] ?: ""
    }

    fun getInt(key: String, defaultValue: Int): Int {
        return intValues[key] ?: defaultValue
    }

    companion object {
        val instance: KeyValueStore
            get() = Holder.instance
    }

    private object Holder {
        val instance = KeyValueStore()
    }
}
