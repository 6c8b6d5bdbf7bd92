package com.daltedex.base.tplog

import com.daltedex.library.utils.Logger

/** Tagged log lines of the reader and web screens, written through the app's [Logger]. */
object TLog {
    @JvmStatic
    fun info(tag: String, msg: String?) = Logger.i(tag, msg)

    /** [format] is a java.util.Formatter pattern filled with [args]. */
    @JvmStatic
    fun i(tag: String, format: String, vararg args: Any?) = Logger.i(tag, String.format(format, *args))
}
