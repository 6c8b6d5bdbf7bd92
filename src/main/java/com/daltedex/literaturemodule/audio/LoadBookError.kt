/*
 * Ignores a failure while loading the book and takes no further action.
 */
package com.daltedex.literaturemodule.audio

internal object LoadBookError : Function1<Throwable, Unit> {
    override fun invoke(p: Throwable) {
    }

}
