/*
 * Runs a suspending block on the IO dispatcher and blocks the caller until it returns its result.
 */
package com.daltedex.literaturemodule.commercial.util

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

fun <T> runNewThread(block: suspend () -> T): T? {
    var result: T? = null
    runBlocking(Dispatchers.IO) {
        result = block()
    }
    return result
}
