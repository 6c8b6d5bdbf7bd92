/*
 * A tag identified only by its name. Equality and hashing use name alone, so two tags with equal
 * names, including two null names, match in sets and maps.
 */
package com.daltedex.literaturemodule.book.store.flow.model2

import com.google.gson.annotations.SerializedName

class TagInfo(
        @SerializedName("name")
        var name: String? = null
) {
    override fun equals(other: Any?): Boolean {
        return (other as? TagInfo)?.let { it.name == name } ?: false
    }

    override fun hashCode(): Int {
        return name?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "TagInfo(name=$name)"
    }
}
