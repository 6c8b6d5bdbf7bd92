package com.daltedex.literaturemodule.coin

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Emits totalSecond down to 0 inclusive, waiting interval ms after each value; a negative start
 * emits nothing.
 */
internal fun noAdCardCountDown(totalSecond: Long, interval: Long) = flow {
    var i = totalSecond
    while (i >= 0) {
        emit(i)
        delay(interval)
        i--
    }
}
