package com.daltedex.library.utils

/** MD5 digests as lower-case hex. */
object MD5Util {
    @JvmStatic
    fun getMD5(text: String): String = FileUtils.getMd5(text)
}
