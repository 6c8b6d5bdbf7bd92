/*
 * Rank counterpart of ClassificationIconLoader: each subscription blocks on ImageLoader for the
 * shortcut's image, emits one bitmap and completes, with the rank background drawable as the error
 * image.
 */
package com.daltedex.literaturemodule.book.store.v2.view

import android.graphics.Bitmap
import com.daltedex.imageloader.module.ImageLoader
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.v2.data.Shortcut
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

class RankIconLoader(private val shortcut: Shortcut,
private val view: BookStoreClassifitionRankView) : ObservableOnSubscribe<Bitmap> {



    override fun subscribe(emitter: ObservableEmitter<Bitmap>) {
        // A throw from get() skips onComplete; Observable.create delivers it to onError instead.
        emitter.onNext(ImageLoader.with(view.context).asBitmap().load(shortcut.image).error(R.drawable.ic_store_rank_bg).into(Int.MIN_VALUE, Int.MIN_VALUE).get())
        emitter.onComplete()
    }
}
