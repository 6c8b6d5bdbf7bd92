/*
 * Serves as the error handler for Rx subscriptions; it only reads the throwable's message and
 * drops it.
 */
package com.daltedex.literaturemodule.search.view

import io.reactivex.functions.Consumer

internal object ErrorConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        throwable.message
    }
}
