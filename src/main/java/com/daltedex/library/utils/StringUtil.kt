/*
 * A null counts as both empty and blank; blank also takes whitespace-only text.
 */
package com.daltedex.library.utils

/** Null-safe string checks. */
object StringUtil {
    @JvmStatic
    fun isEmpty(s: CharSequence?): Boolean = s == null || s.isEmpty()

    @JvmStatic
    fun isBlank(s: CharSequence?): Boolean = s == null || s.isBlank()
}
