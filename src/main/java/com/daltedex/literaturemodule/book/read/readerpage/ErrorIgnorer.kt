/*
 * Passed as an RxJava onError, it swallows each error silently.
 */
package com.daltedex.literaturemodule.book.read.readerpage

import io.reactivex.functions.Consumer

/** 通用空 onError，忽略所有异常。 */
val ignoreError = object : Consumer<Throwable> {
    override fun accept(t: Throwable) {}
}
