package com.daltedex.base.tplog

/** Tagged log lines of the reader and web screens, under the short names they call: written through [TPLog]. */
object TLog {
    @JvmStatic
    fun info(tag: String, msg: String?) = TPLog.info(tag, msg)

    /** [format] is a java.util.Formatter pattern filled with [args]. */
    @JvmStatic
    fun i(tag: String, format: String, vararg args: Any?) = TPLog.info(tag, String.format(format, *args))
}
