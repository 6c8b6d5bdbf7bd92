/*
 * Holds one optional value of any type, read back through getResult.
 */
package com.daltedex.library.net.model

/**
 * Ps： 包装一个结果值的数据类
 */
data class ResultWrapper<T>(
        private val result: T? = null
) {
    fun getResult() : T? {
        return result
    }
}
