package com.dorvitec.business.func.switchconfig

import com.google.gson.annotations.SerializedName

/** The switches the server returned: {"switches": [{"key": "...", "value": true}, ...]}. */
class SwitchConfig {
    @SerializedName("switches")
    val switches: List<Item>? = null

    class Item {
        @SerializedName("key")
        val key: String = ""

        @SerializedName("value")
        val value: Boolean = false
    }
}
