package com.daltedex.literaturemodule.global.log

/**
 * Holder of the module's loggers, for callers that write Logger.AppLogger.
 */
object Logger {
    @JvmField
    val AppLogger = com.daltedex.literaturemodule.global.log.AppLogger
}
