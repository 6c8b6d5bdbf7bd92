/*
 * After a failed chapter refresh, plays the ERROR_OTHER sound and stops playback, passing
 * clearSpeed as false.
 */
package com.daltedex.literaturemodule.audio

import com.daltedex.literaturemodule.audio.utils.AudioConst.VOICE

object RefreshBookAudiosError : (Throwable) -> Unit {

    override fun invoke(throwable: Throwable) {
        SoundEffectPlayer.play(VOICE.ERROR_OTHER)
        // 接口刷新失败 清除当前正在播放的信息
        AudioManager.stopPlayback(clearSpeed = false, isOtherPlayer = false)
    }
}
