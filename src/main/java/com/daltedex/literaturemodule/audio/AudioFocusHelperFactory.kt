/*
 * Creates a new AudioFocusHelper wired to AudioManager on every invocation.
 */
package com.daltedex.literaturemodule.audio

import com.daltedex.literaturemodule.audio.player.AudioFocusHelper

internal object AudioFocusHelperFactory : Function0<AudioFocusHelper> {
    override fun invoke(): AudioFocusHelper {
        return AudioFocusHelper(AudioManager)
    }
}
