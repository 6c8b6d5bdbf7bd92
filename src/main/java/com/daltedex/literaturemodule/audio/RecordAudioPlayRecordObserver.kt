/*
 * Hands a Unit CallbackObserver the RecordPlayRecordSuccess and RecordPlayRecordError handlers
 * through one shared function object.
 */
package com.daltedex.literaturemodule.audio

import com.daltedex.library.result.CallbackObserver

object RecordAudioPlayRecordObserver : (CallbackObserver<Unit>) -> Unit {

    override fun invoke(observer: CallbackObserver<Unit>) {
        observer.onSuccess(RecordPlayRecordSuccess)

        observer.onError(RecordPlayRecordError)
    }
}
