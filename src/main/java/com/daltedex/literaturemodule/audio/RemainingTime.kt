/*
 * Maps an elapsed value to total minus that value; for example, a total of 60 and a value of 10
 * give 50.
 */
package com.daltedex.literaturemodule.audio

import io.reactivex.functions.Function

internal class RemainingTime(private val total: Long) : Function<Long, Long> {
    override fun apply(t: Long): Long {
        return total - t
    }
}
