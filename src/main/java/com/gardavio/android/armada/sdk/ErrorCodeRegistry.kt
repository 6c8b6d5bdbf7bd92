/*
 * Holds the latest error code and config error count per space in concurrent maps, and clearError
 * removes both.
 */
package com.gardavio.android.armada.sdk

import com.gardavio.android.armada.api.MaterialErrorCode
import java.util.concurrent.ConcurrentHashMap

/**
 * 错误码注册表
 */
object ErrorCodeRegistry {

    val instance: ErrorCodeRegistry get() = this

    /**
     * A space with no entry reads as MaterialErrorCode.N and a count of 0.
     */
    private val errorCodes = ConcurrentHashMap<Int, MaterialErrorCode>()
    private val errorCounts = ConcurrentHashMap<Int, Int>()

    fun setErrorCode(space: Int, errorCode: MaterialErrorCode) {
        errorCodes[space] = errorCode
    }

    /**
     * Sets the code and the count together, whereas setErrorCode changes only the code and leaves
     * any earlier count in place.
     */
    fun setConfigError(space: Int, errorCount: Int) {
        errorCodes[space] = MaterialErrorCode.CFG
        errorCounts[space] = errorCount
    }

    fun getErrorCode(space: Int): MaterialErrorCode {
        return errorCodes[space] ?: MaterialErrorCode.N
    }

    fun getErrorCount(space: Int): Int {
        return errorCounts[space] ?: 0
    }

    fun clearError(space: Int) {
        errorCodes.remove(space)
        errorCounts.remove(space)
    }
}
