package com.cloud.noveltracer

import java.security.MessageDigest

/** Lower-case hex MD5 of a string (UTF-8), used for the reading log's ids. */
object MD5Util {
    fun getMD5(text: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }
}
