/*
 * Receives a Throwable and does nothing, discarding the error.
 */
package com.daltedex.literaturemodule.audio

import io.reactivex.functions.Consumer

internal object ErrorIgnorer : Consumer<Throwable> {
    override fun accept(t: Throwable) {
    }
}
