package com.daltedex.library.utils

/** Text forms of values as the server's request parameters take them. */
object ValueOf {
    /** "null" for null, else the value's own text. */
    @JvmStatic
    fun toString(value: Any?): String = value.toString()
}
