package com.daltedex.literaturemodule.global.log

/**
 * The module's logger under its other package name: the same switches as global.logger.Logger,
 * plus the AppLogger lines.
 */
object Logger {
    @JvmField
    val AppLogger = com.daltedex.literaturemodule.global.log.AppLogger

    fun init() = com.daltedex.literaturemodule.global.logger.Logger.init()

    fun log(tag: String, msg: String) = com.daltedex.literaturemodule.global.logger.Logger.logDebug(tag, msg)
}
