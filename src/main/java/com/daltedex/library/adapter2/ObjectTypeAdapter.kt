/*
 * Turns any JSON value from a Gson JsonReader into plain Kotlin values. Arrays become lists,
 * objects become maps that keep insertion order, and numbers become Int, Long or Double. Strings,
 * booleans and null pass through directly. read calls itself for each array element and object
 * member, so nested structures are built depth-first while the reader advances one token at a
 * time.
 */
package com.daltedex.library.adapter2

import com.google.gson.TypeAdapter
import com.google.gson.internal.LinkedTreeMap
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class ObjectTypeAdapter: TypeAdapter<Any?>() {
    override fun write(out: JsonWriter, value: Any?) {

    }

    override fun read(reader: JsonReader): Any? {
        try {
            // peek picks the branch, and each branch consumes exactly one complete value, so after
            // a recursive call the reader sits at the next sibling or at the closing bracket.
            return when (reader.peek() ?: throw IllegalStateException()) {
                JsonToken.BEGIN_ARRAY -> {
                    val list: MutableList<Any?> = ArrayList()
                    reader.beginArray()
                    while (reader.hasNext()) {
                        list.add(read(reader))
                    }
                    reader.endArray()
                    return list
                }
                JsonToken.BEGIN_OBJECT -> {
                    // LinkedTreeMap keeps members in the order they appear in the JSON, and
                    // map.put lets a repeated name overwrite the earlier value.
                    val map: MutableMap<String, Any?> = LinkedTreeMap()
                    reader.beginObject()
                    while (reader.hasNext()) {
                        val name = reader.nextName()
                        map.put(name, read(reader))
                    }
                    reader.endObject()
                    return map
                }
                JsonToken.STRING -> reader.nextString()
                JsonToken.NUMBER -> {
                    val num = reader.nextString()
                    // The number is read as text so its written form decides the type: "3" gives
                    // Int 3, "3000000000" gives Long, and "1e3" or "2.5" gives Double.
                    if (num.contains(".") || num.contains("e") || num.contains("E")) {
                        num.toDouble()
                    } else {
                        // integers that do not fit in an Int are kept as Long
                        val res = num.toLong()
                        if (res > Int.MAX_VALUE || res < Int.MIN_VALUE) {
                            num.toLong()
                        } else {
                            num.toInt()
                        }
                    }
                }
                JsonToken.BOOLEAN -> reader.nextBoolean()
                JsonToken.NULL -> {
                    reader.nextNull()
                    null
                }
                else -> throw IllegalStateException()
            }
        } catch (e: Exception) {
            // Any parse failure, including an integer outside Long range, is thrown to the caller.
            throw e
        }
    }
}
