/*
 * Plays short spoken cues from one SoundPool that allows a single stream at a time. load builds
 * the pool and queues six raw clips once, and play maps a VOICE to its loaded id and starts it.
 * stopCurrent ends the last started stream. release unloads everything and resets the state so
 * load can run again.
 */
package com.daltedex.literaturemodule.audio

import android.media.AudioAttributes
import android.media.SoundPool
import com.daltedex.library.app.AppMaster
import com.daltedex.literaturemodule.audio.utils.AudioConst

object SoundEffectPlayer {
    private var soundPool: SoundPool? = null
    private var isLoaded = false
    private var currentStreamId: Int? = null

    private var payUnlockSoundId = 0
    private var payPurchaseSoundId = 0
    private var chapterOngoingSoundId = 0
    private var chapterCompletedSoundId = 0
    private var errorNetSoundId = 0
    private var errorOtherSoundId = 0

    /**
     * Sets the ready flag on the first finished sample, whichever it is and whatever its status,
     * so play may start before all six clips are ready.
     */
    private object SoundLoadListener : SoundPool.OnLoadCompleteListener {
        override fun onLoadComplete(soundPool: SoundPool, sampleId: Int, status: Int) {
            isLoaded = true
        }
    }

    fun load() {
        // Repeated calls do nothing until release clears the pool.
        if (soundPool != null) return

        val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()

        val pool = SoundPool.Builder()
                .setMaxStreams(1)
                .setAudioAttributes(audioAttributes)
                .build()

        val context = AppMaster.getInstance().context

        payUnlockSoundId = pool.load(context, AudioConst.VOICE.PAY_UNLOCK.rawId, 1)
        payPurchaseSoundId = pool.load(context, AudioConst.VOICE.PAY_PURCHASE.rawId, 1)
        chapterOngoingSoundId = pool.load(context, AudioConst.VOICE.CHAPTER_ONGOING.rawId, 1)
        chapterCompletedSoundId = pool.load(context, AudioConst.VOICE.CHAPTER_COMPLETED.rawId, 1)
        errorNetSoundId = pool.load(context, AudioConst.VOICE.ERROR_NET.rawId, 1)
        errorOtherSoundId = pool.load(context, AudioConst.VOICE.ERROR_OTHER.rawId, 1)

        pool.setOnLoadCompleteListener(SoundLoadListener)
        soundPool = pool
    }

    /**
     * Returns false while nothing has loaded; otherwise true, because the returned stream id is
     * only stored, not checked.
     */
    fun play(voice: AudioConst.VOICE): Boolean {
        if (!isLoaded) return false

        val soundId = when (voice) {
            AudioConst.VOICE.PAY_UNLOCK -> payUnlockSoundId
            AudioConst.VOICE.PAY_PURCHASE -> payPurchaseSoundId
            AudioConst.VOICE.CHAPTER_ONGOING -> chapterOngoingSoundId
            AudioConst.VOICE.CHAPTER_COMPLETED -> chapterCompletedSoundId
            AudioConst.VOICE.ERROR_NET -> errorNetSoundId
            AudioConst.VOICE.ERROR_OTHER -> errorOtherSoundId
        }

        // Full left and right volume, priority 1, no loop and normal rate; the stream id is kept
        // for stopCurrent.
        currentStreamId = soundPool?.play(soundId, 1.0f, 1.0f, 1, 0 , 1.0f)
        return true
    }

    fun stopCurrent() {
        if (!isLoaded) return
        if (currentStreamId != null) {
            soundPool?.stop(currentStreamId!!)
        }
        currentStreamId = null
    }

    /**
     * Afterwards play returns false until load is called and a sample finishes loading again.
     */
    fun release() {
        soundPool?.apply {
            unload(payUnlockSoundId)
            unload(payPurchaseSoundId)
            unload(chapterOngoingSoundId)
            unload(chapterCompletedSoundId)
            unload(errorNetSoundId)
            unload(errorOtherSoundId)
            release()
        }
        soundPool = null
        isLoaded = false
        currentStreamId = null
    }

}
