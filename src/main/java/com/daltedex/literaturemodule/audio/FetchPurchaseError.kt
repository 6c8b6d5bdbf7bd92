/*
 * Discards a purchase fetch failure and leaves stored purchase state unchanged.
 */
package com.daltedex.literaturemodule.audio

internal object FetchPurchaseError : Function1<Throwable, Unit> {
    override fun invoke(p: Throwable) {
    }
}
