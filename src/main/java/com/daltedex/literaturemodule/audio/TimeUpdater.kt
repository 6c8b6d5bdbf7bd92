/*
 * Forwards each emitted time value to the audio view when one is attached.
 */
package com.daltedex.literaturemodule.audio

import io.reactivex.functions.Consumer

internal object TimeUpdater : Consumer<Long> {
    override fun accept(t: Long) {
        AudioManager.getAudioView()?.onListenTimeUpdated(t)
    }
}
