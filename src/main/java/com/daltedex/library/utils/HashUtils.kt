package com.daltedex.library.utils

/** Hashed ids for tracking: the MD5 hex digest of the given text. */
object HashUtils {
    @JvmStatic
    fun hash(text: String): String = MD5Util.getMD5(text)

    @JvmStatic
    fun digest(text: String): String = hash(text)
}
