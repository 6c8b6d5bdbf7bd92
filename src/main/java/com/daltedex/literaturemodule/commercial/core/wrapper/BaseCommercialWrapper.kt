/*
 * Base for reader add-ons that forwards activity lifecycle events to open no-op hooks. Each
 * instance appends itself to the shared wrappers list on construction, while lifecycle callbacks
 * arrive only after register adds it as an observer of the activity's lifecycle.
 */
package com.daltedex.literaturemodule.commercial.core.wrapper

import androidx.lifecycle.LifecycleObserver

import com.daltedex.literaturemodule.commercial.core.BaseADReaderActivity

abstract class BaseCommercialWrapper(
    private val activity: BaseADReaderActivity,
    private val wrappers: MutableList<BaseCommercialWrapper>
): LifecycleObserver {

    init {
        // Every constructed wrapper joins the shared list here, whether or not register is ever
        // called.
        wrappers.add(this)
    }

    /**
     * Each annotated method forwards one event to its open hook, so subclasses override destroy,
     * pause and the rest rather than these.
     */
    @androidx.lifecycle.OnLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_DESTROY)
    private fun onActivityDestroy() {
        destroy()
    }

    @androidx.lifecycle.OnLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_PAUSE)
    private fun onActivityPause() {
        pause()
    }

    @androidx.lifecycle.OnLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_RESUME)
    private fun onActivityResume() {
        resume()
    }

    @androidx.lifecycle.OnLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_START)
    private fun onActivityStart() {
        start()
    }

    @androidx.lifecycle.OnLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_STOP)
    private fun onActivityStop() {
        stop()
    }

    /**
     * Must be called for any hook below to fire, including destroy on ON_DESTROY.
     */
    open fun register() {
        activity.lifecycle.addObserver(this)
    }

    open fun destroy() {
    }

    open fun pause() {
    }

    open fun resume() {
    }

    open fun start() {
    }

    open fun stop() {
    }
}
