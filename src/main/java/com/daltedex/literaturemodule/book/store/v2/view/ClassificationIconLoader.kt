/*
 * Supplies the classification entrance background as an Observable source: each subscription
 * blocks on ImageLoader until the shortcut's image is ready, emits that one bitmap, then
 * completes, with the classification background drawable as the error image.
 */
package com.daltedex.literaturemodule.book.store.v2.view

import android.graphics.Bitmap
import com.daltedex.imageloader.module.ImageLoader
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.v2.data.Shortcut
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

class ClassificationIconLoader(private val shortcut: Shortcut,
private val view: BookStoreClassifitionRankView) : ObservableOnSubscribe<Bitmap> {
    override fun subscribe(emitter: ObservableEmitter<Bitmap>) {
        // If get() throws, subscribe exits early and Observable.create passes the exception to
        // onError, so onComplete is never reached.
        emitter.onNext(ImageLoader.with(view.context).asBitmap().load(shortcut.image).error(R.drawable.ic_store_classification_bg).into(Int.MIN_VALUE, Int.MIN_VALUE).get())
        emitter.onComplete()
    }
}
