package com.daltedex.literaturemodule.coin

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Emits totalSecond down to 0 inclusive, waiting internal ms after each value; a negative start
 * emits nothing.
 */
internal fun checkFirstDiscountCountDown(totalSecond: Long, internal: Long): Flow<Long> = flow {
    var i = totalSecond
    while (i >= 0) {
        emit(i)
        delay(internal)
        i--
    }
}
