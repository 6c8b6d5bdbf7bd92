/*
 * Turns a nullable value into a non-null one, or fails at once with a NullPointerException
 * carrying the caller's message.
 */
package com.dorvitec.business.utils

object ObjectChecks {
    /**
     * 确保传入对象非空，否则抛出携带自定义消息的 [NullPointerException]。
     */
    fun <T : Any> requireNonNull(obj: T?, message: String): T {
        return obj ?: throw NullPointerException(message)
    }
}
