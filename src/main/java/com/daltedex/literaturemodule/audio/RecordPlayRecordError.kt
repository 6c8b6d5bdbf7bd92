/*
 * Drops any error from recording a play record without further handling.
 */
package com.daltedex.literaturemodule.audio

internal object RecordPlayRecordError : Function1<Throwable, Unit> {
    override fun invoke(p: Throwable) {
    }

}
