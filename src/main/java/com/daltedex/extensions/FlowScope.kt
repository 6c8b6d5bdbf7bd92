/*
 * Runs coroutines on the main dispatcher under a SupervisorJob, so one failing child does not
 * cancel the others. The lifecycle constructor cancels the whole scope when the owner reaches the
 * chosen event.
 */
package com.daltedex.extensions

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

open class FlowScope(private val context: CoroutineContext = Dispatchers.Main + SupervisorJob()) : CoroutineScope {

    constructor(lifecycleOwner: LifecycleOwner, lifeEvent: Lifecycle.Event) : this() {
        lifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            when {
                lifeEvent == event -> cancel()
            }
        })
    }

    override val coroutineContext: CoroutineContext
        get() = context
}
