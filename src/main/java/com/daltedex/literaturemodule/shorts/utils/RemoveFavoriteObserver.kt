/*
 * Listens for the result of a favorite removal and passes a non-null removed id to
 * ShortFavoriteManager.onShortFavoriteRemoved, so registered listeners hear about it; errors are
 * ignored.
 */
package com.daltedex.literaturemodule.shorts.utils

import com.daltedex.library.result.CallbackObserver

object RemoveFavoriteObserver: (CallbackObserver<Long?>) -> Unit {
    override fun invoke(observer: CallbackObserver<Long?>) {
        observer.onSuccess {
            it?.let { ShortFavoriteManager.onShortFavoriteRemoved(it) }
        }
        observer.onError {

        }
    }
}
