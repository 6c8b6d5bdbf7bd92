/*
 * Wires a chapter-list CallbackObserver to RefreshBookAudiosSuccess, which stores the chapters,
 * and RefreshBookAudiosError, which stops playback.
 */
package com.daltedex.literaturemodule.audio

import com.daltedex.library.result.CallbackObserver
import com.daltedex.literaturemodule.data.db.entity.Chapter

object RefreshBookAudiosObserver : (CallbackObserver<List<Chapter>>) -> Unit {

    override fun invoke(observer: CallbackObserver<List<Chapter>>) {
        observer.onSuccess(RefreshBookAudiosSuccess)

        observer.onError(RefreshBookAudiosError)
    }
}
