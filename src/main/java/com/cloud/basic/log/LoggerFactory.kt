/*
 * Wraps an SdkLog.Listener in a LogSink so that logging code can call methods named after levels.
 * Each of the five methods passes the tag and message through unchanged and adds only the matching
 * LogLevel constant. The adapter keeps no state beyond the listener.
 */
package com.cloud.basic.log

import com.fenreto.s.LogLevel

/**
 * 日志工厂
 */
internal object LoggerFactory {

    /**
     * 创建日志
     */
    fun createLogger(simpleLogger: SdkLog.Listener): LogSink {
        return SimpleLoggerAdapter(simpleLogger)
    }

    /**
     * simple的适配器
     */
    private class SimpleLoggerAdapter(private val listener: SdkLog.Listener) : LogSink {
        override fun verbose(tag: String, msg: String) {
            listener.onLog(LogLevel.V, tag, msg)
        }

        override fun debug(tag: String, msg: String) {
            listener.onLog(LogLevel.D, tag, msg)
        }

        override fun info(tag: String, msg: String) {
            listener.onLog(LogLevel.I, tag, msg)
        }

        override fun warn(tag: String, msg: String) {
            listener.onLog(LogLevel.W, tag, msg)
        }

        override fun error(tag: String, msg: String) {
            listener.onLog(LogLevel.E, tag, msg)
        }
    }
}
