/*
 * Keeps the flags that the focus callback reads. playing mirrors the onPlay, onPause and onStop
 * calls the player makes, and resumeOnGain records that a transient loss paused a playing session.
 * The callback calls back into the listener, and a permanent loss also gives focus up. On API 26
 * and later, one AudioFocusRequest is built on the first requestFocus and reused, so abandon
 * releases that same request.
 */
package com.daltedex.literaturemodule.audio.player

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.os.Build
import com.daltedex.library.app.AppCompat
import com.daltedex.literaturemodule.audio.listener.PlayControlListener

/**
 * Holds the audio focus for the book player. A transient loss pauses through [listener] and a
 * later gain plays again, unless the user paused in between ([setPausedForFocus] false).
 */
class AudioFocusHelper(private val listener: PlayControlListener? = null) {

    private var playing = false
    private var pausedForFocus = false
    private var resumeOnGain = false
    private var request: AudioFocusRequest? = null

    private val focusListener = android.media.AudioManager.OnAudioFocusChangeListener { change ->
        when (change) {
            android.media.AudioManager.AUDIOFOCUS_GAIN -> {
                // Resumes only a session that a transient loss paused. A gain after a user pause
                // or after a permanent loss does nothing.
                if (resumeOnGain) {
                    resumeOnGain = false
                    listener?.onPlay()
                }
            }
            android.media.AudioManager.AUDIOFOCUS_LOSS -> {
                resumeOnGain = false
                // After a permanent loss, playback never resumes on its own, so the pending resume
                // is dropped and focus is given back.
                if (playing) listener?.onPause()
                abandon()
            }
            android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                // Ducking is handled the same as a full transient loss: playback pauses instead of
                // lowering its volume.
                if (playing) {
                    listener?.onPause()
                    resumeOnGain = true
                }
            }
        }
    }

    private fun audioManager(): android.media.AudioManager? =
        AppCompat.getInstance().context?.getSystemService(Context.AUDIO_SERVICE) as? android.media.AudioManager

    /** True when focus is granted (or there is no audio service to ask). */
    fun requestFocus(): Boolean {
        // Without a context or an audio service, the caller is told focus was granted, so playback
        // is not blocked.
        val manager = audioManager() ?: return true
        val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val focusRequest = request ?: AudioFocusRequest.Builder(android.media.AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                .setOnAudioFocusChangeListener(focusListener)
                .build().also { request = it }
            manager.requestAudioFocus(focusRequest)
        } else {
            @Suppress("DEPRECATION")
            manager.requestAudioFocus(focusListener, android.media.AudioManager.STREAM_MUSIC, android.media.AudioManager.AUDIOFOCUS_GAIN)
        }
        // Any result other than granted gives false.
        return result == android.media.AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    fun setPausedForFocus(paused: Boolean) {
        pausedForFocus = paused
        // Clearing the flag also cancels a pending resume, so a focus gain after the user paused
        // does not restart playback.
        if (!paused) resumeOnGain = false
    }

    fun onPlay() {
        playing = true
    }

    fun onPause() {
        playing = false
    }

    fun onStop() {
        playing = false
        abandon()
    }

    private fun abandon() {
        val manager = audioManager() ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // There is nothing to release if requestFocus never built a request.
            request?.let { manager.abandonAudioFocusRequest(it) }
        } else {
            @Suppress("DEPRECATION")
            manager.abandonAudioFocus(focusListener)
        }
    }
}
