/*
 * Attaches SaveChapterCostSuccess and SaveChapterCostError to a Unit observer. Both handlers are
 * empty, so every outcome is ignored.
 */
package com.daltedex.literaturemodule.audio

import com.daltedex.library.result.CallbackObserver

object SaveChapterCostObserver : (CallbackObserver<Unit>) -> Unit {

    override fun invoke(observer: CallbackObserver<Unit>) {
        observer.onSuccess(SaveChapterCostSuccess)

        observer.onError(SaveChapterCostError)
    }
}
