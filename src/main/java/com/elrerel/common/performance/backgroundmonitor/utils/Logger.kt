package com.elrerel.common.performance.backgroundmonitor.utils

import android.util.Log

object Logger {

    interface LogInterceptor {
        fun intercept(priority: Int, tag: String?, msg: String?): Boolean
    }

    private var interceptor: LogInterceptor? = null

    private const val DEBUG = Log.DEBUG
    private const val INFO = Log.INFO
    private const val WARN = Log.WARN

    /**
     * Each flag is a single bit so flags can be OR-combined.
     */
    private const val CONSOLE: Int = 8 // 0b0000_0000_0000_0000_0000_0000_0000_1000
    private const val FILE: Int = 16 // 0b0000_0000_0000_0000_0000_0000_0001_0000
    private const val NETWORK: Int = 4096 // 0b0000_0000_0000_0000_0001_0000_0000_0000
    private const val DATABASE: Int = 32768 // 0b0000_0000_0000_0000_1000_0000_0000_0000
    private const val NONE: Int = -1

    /**
     * NONE is -1 with every bit set, so defaultFlag is -1 as well.
     */
    private const val defaultFlag = CONSOLE or (NETWORK or NONE) or FILE or DATABASE

    private const val minLevel: Int = INFO
    private const val defaultValue: Int = 0

    /**
     * 普通调试级别的日志输出方法。
     *
     * @param flag 日志输出标识，多个值可以组合。
     * @param tag TAG
     * @param message 日志内容
     */
    fun logWithFlags(flag: Int, tag: String, message: String) {
        logWithThrowable(flag, DEBUG, tag, message)
    }

    /**
     * 普通调试级别的日志输出方法。
     *
     * @param tag TAG
     * @param message 日志内容
     */
    fun logDebug(tag: String, message: String) {
        logWithFlags(defaultFlag, tag, message)
    }

    /**
     * 信息级别的日志输出方法。
     *
     * @param flag 日志输出标识，多个值可以组合。
     * @param tag TAG
     * @param message 日志内容
     */
    fun logInfoWithFlag(flag: Int, tag: String, message: String) {
        logWithThrowable(flag, INFO, tag, message)
    }

    /**
     * 信息级别的日志输出方法。
     *
     * @param tag TAG
     * @param message 日志内容
     */
    fun logInfo(tag: String, message: String) {
        logInfoWithFlag(defaultFlag, tag, message)
    }

    /**
     * 指定级别的日志输出方法。
     *
     * @param level 日志级别
     * @param tag TAG
     * @param message 日志内容
     */
    fun logWithLevel(level: Int, tag: String, message: String) {
        logWithThrowable(defaultFlag, level, tag, message)
    }

    /**
     * 警告级别的日志输出方法。
     *
     * @param flag 日志输出标识，多个值可以组合。
     * @param tag TAG
     * @param message 日志内容
     */
    fun logWarnWithFlag(flag: Int, tag: String, message: String) {
        logWithThrowable(flag, WARN, tag, message)
    }

    /**
     * 警告级别的日志输出方法。
     *
     * @param tag TAG
     * @param message 日志内容
     */
    fun logWarn(tag: String, message: String) {
        logWarnWithFlag(defaultFlag, tag, message)
    }

    fun printLog(
        priority: Int,
        tag: String,
        msg: String
    ) {
        // An interceptor that returns true stops the message from reaching the system log.
        if (interceptor != null) {
            if (interceptor!!.intercept(priority, tag, msg)) {
                return
            }
        }
        Log.println(priority, tag, msg)
    }

    fun logWithThrowable(
        flag: Int,
        level: Int,
        tag: String,
        message: String,
        throwable: Throwable? = null
    ) {
        // `and` binds tighter than `==`. Below INFO, a message is dropped only when its flag
        // shares no bit with defaultFlag, which means only flag 0. Flags have no other effect, and
        // all output goes through printLog.
        if (level < minLevel) {
            if (flag and defaultFlag == defaultValue) {
                return
            }
        }
        printLog(level, tag, message)
        if (throwable != null) {
            // The stack trace is sent as a second entry at the same level, after the message.
            printLog(level, tag, Log.getStackTraceString(throwable))
        }
    }
}
