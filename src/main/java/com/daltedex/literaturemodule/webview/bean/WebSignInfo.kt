/*
 * Holds the url and json of a WebView request signature, filled by Gson through the SerializedName
 * keys. It compares and hashes by both fields, so equal pairs match as map keys.
 */
package com.daltedex.literaturemodule.webview.bean

import com.google.gson.annotations.SerializedName

/**
 *
 * WebView请求签名参数
 *
 */
class WebSignInfo {

    /**
     * 请求的url
     */
    @SerializedName("url")
    var url: String? = null
        /**
         * The private setter leaves the field to Gson, which writes it by reflection, and to code
         * inside this class.
         */
        private set

    /**
     * json数据
     */
    @SerializedName("json")
    var json: String? = null
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WebSignInfo) return false

        if (url != other.url) return false
        return json == other.json
    }

    /**
     * This combines the hashes with the usual 31 multiplier, and a null field counts as 0, which
     * keeps it consistent with equals.
     */
    override fun hashCode(): Int {
        var result = url?.hashCode() ?: 0
        result = 31 * result + (json?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "WebSignInfo(url=$url, json=$json)"
    }


}
