/*
 * Ends a listening timer: it sends -1 to the view, pauses playback if playing, and resets the
 * timer to UNTIMED.
 */
package com.daltedex.literaturemodule.audio

import com.daltedex.literaturemodule.audio.utils.AudioConst
import io.reactivex.functions.Action

internal object TimerCancel : Action {
    override fun run() {
        AudioManager.getAudioView()?.onListenTimeUpdated(-1)
        if (AudioManager.isPlayerPlaying())
            AudioManager.pausePlayer()
        AudioManager.setTimer(AudioConst.TIMER.UNTIMED)
    }

}
