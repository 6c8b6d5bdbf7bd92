/*
 * Every command goes through withService. With a connected service it runs at once; otherwise it
 * is queued in pending, and ensureService starts and binds the service. onServiceConnected then
 * runs the queue in order. Service events pass through serviceListener to the caller's listener,
 * and STARTED or PAUSED also redraw the notification. stop() is final: it clears the queue,
 * releases and unbinds the service, and blocks any later start.
 */
package com.daltedex.literaturemodule.audio.player

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.core.content.ContextCompat
import com.daltedex.library.app.AppCompat
import com.daltedex.literaturemodule.audio.AudioManager
import com.daltedex.literaturemodule.audio.listener.AudioPlayerListener
import com.daltedex.literaturemodule.audio.ntf.AudioNotificationHelper
import com.daltedex.literaturemodule.audio.utils.AudioConst.ERROR
import com.daltedex.literaturemodule.audio.utils.AudioConst.SPEED
import com.daltedex.literaturemodule.audio.utils.AudioConst.STATE
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.data.db.entity.Chapter

/**
 * One listening session of a book: starts and binds [AudioPlayerService], hands it the chapters
 * to play and keeps the playback notification in step with the player's state. Commands given
 * before the service is connected run once it is.
 */
class AudioPlayer(
    private val book: Book,
    private var speed: SPEED,
    private val listener: AudioPlayerListener
) : ServiceConnection {

    /**
     * Uses the application context, so the binding is not tied to an activity. The !! throws if
     * AppCompat has no context yet.
     */
    private val context: Context = AppCompat.getInstance().context!!.applicationContext
    private val notificationHelper = AudioNotificationHelper(context)
    private var service: AudioPlayerService? = null
    /**
     * Commands waiting for the connection, run in the order they were queued.
     */
    private val pending = mutableListOf<(AudioPlayerService) -> Unit>()
    private var chapter: Chapter? = null
    private var bound = false
    /**
     * Set by stop and never reset, so a stopped player cannot start or bind its service again.
     */
    private var stopped = false

    private val serviceListener = object : AudioPlayerListener {
        override fun onFlagsChanged(isPlaying: Boolean, playWhenReady: Boolean) {
            listener.onFlagsChanged(isPlaying, playWhenReady)
        }

        override fun onPlayingChanged(isPlaying: Boolean) {
            listener.onPlayingChanged(isPlaying)
        }

        override fun onProgress(duration: Long, currentDuration: Long) {
            listener.onProgress(duration, currentDuration)
        }

        override fun onStateChange(state: STATE, errorType: ERROR) {
            listener.onStateChange(state, errorType)
            when (state) {
                STATE.STARTED, STATE.PAUSED -> refreshPauseState()
                else -> {}
            }
        }
    }

    fun play(audio: Chapter, next: Chapter?, position: Long) {
        chapter = audio
        // The chapter is stored before the command is queued, so refreshPauseState can show it
        // even while play waits for the connection.
        ensureService()
        withService {
            it.setSpeed(speed)
            it.prepare(audio, next, position)
            // The notification shows playing straight away. Later STARTED and PAUSED states
            // correct its button through refreshPauseState.
            notificationHelper.update(book, audio, true)
            notificationHelper.showForeground(it)
        }
    }

    fun pause() = withService { it.pause() }

    fun resume() = withService { it.resume() }

    fun seekTo(position: Long) = withService { it.seekTo(position) }

    fun setSpeed(speed: SPEED) {
        // The speed is stored as well, so the next play applies it again even if the service was
        // not yet connected.
        this.speed = speed
        withService { it.setSpeed(speed) }
    }

    fun isPlaying(): Boolean = service?.isPlaying() ?: false

    fun isPaused(): Boolean = service?.isPaused() ?: false

    /** Redraws the notification's play/pause button from the player's current state. */
    fun refreshPauseState() {
        val current = service ?: return
        // The button shows pause only when the service is playing and AudioManager reports no
        // pause.
        notificationHelper.update(book, chapter, current.isPlaying() && AudioManager.isNotPaused())
    }

    fun stop() {
        // stopped is set first, so an onServiceConnected that arrives later returns without taking
        // the service.
        stopped = true
        pending.clear()
        service?.let {
            // The listener is detached before release, so no event from the releasing service
            // reaches the caller.
            it.setListener(null)
            it.release()
            notificationHelper.cancel(it)
        }
        service = null
        // unbindService runs only when bindService returned true.
        if (bound) {
            bound = false
            context.unbindService(this)
        }
        context.stopService(Intent(context, AudioPlayerService::class.java))
    }

    private fun ensureService() {
        // A bind that is still waiting counts as bound, so repeated calls before the connection
        // bind only once.
        if (bound || stopped) return
        val intent = Intent(context, AudioPlayerService::class.java)
        try {
            ContextCompat.startForegroundService(context, intent)
        } catch (e: IllegalStateException) {
            // Started from the background: binding alone still plays while the app is bound.
        }
        // A false result leaves bound false, so the next withService call tries to bind again, and
        // queued commands wait until then.
        bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE)
    }

    private fun withService(action: (AudioPlayerService) -> Unit) {
        val current = service
        if (current != null) {
            action(current)
        } else if (!stopped) {
            pending.add(action)
            ensureService()
        }
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        val connected = (binder as? AudioPlayerService.AudioPlayerBinder)?.service ?: return
        // A connection that arrives after stop is ignored; its queue was already cleared.
        if (stopped) return
        service = connected
        connected.setListener(serviceListener)
        // The queue is copied and cleared before it runs, so each action runs exactly once.
        val actions = pending.toList()
        pending.clear()
        actions.forEach { it(connected) }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        // Later commands queue again. bound stays true, so ensureService makes no new bind and the
        // queue waits for the service to reconnect.
        service = null
    }
}
