/*
 * Builds a callback that releases the delegate's listeners only when force is set.
 */
package com.daltedex.literaturemodule.coin

import com.daltedex.literaturemodule.coin.delegate.BookCoinDelegate

internal fun fetchSkuListCallback(force: Boolean): () -> Unit = {
    if (force) BookCoinDelegate.releaseListeners()
}
