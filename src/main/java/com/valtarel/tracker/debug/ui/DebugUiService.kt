/*
 * Runs as a bound service that owns the debug modules and their overlay controller. A client
 * binds, gets the service through LocalBinder and passes a controller to setController, which
 * copies that controller's module list and attaches its overlays. showModules and hideModules
 * start or stop all modules, and the modulesShown flag makes a repeated call do nothing.
 * Destroying the service stops shown modules and removes the overlays.
 */
package com.valtarel.tracker.debug.ui

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import app.module.base.BaseModule
import com.valtarel.tracker.tracer.util.Logger

class DebugUiService : Service() {
    private var controller: DebugUiController? = null
    private var modules: List<BaseModule<*>> = ArrayList()
    private var binder: Binder = LocalBinder()
    /**
     * Records whether the modules are started, so start and stop calls on the modules alternate.
     */
    private var modulesShown = false

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, DebugUiService::class.java)
        }
    }

    inner class LocalBinder : Binder() {
        fun getService(): DebugUiService {
            return this@DebugUiService
        }
    }

    /**
     * Returns the same LocalBinder to every client.
     */
    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    override fun onCreate() {
        Logger.error("Service", "onCreate")
    }

    /**
     * Stops the modules before posting overlay removal; the windows go once the main looper runs
     * the posted task.
     */
    override fun onDestroy() {
        Logger.error("Service", "onDestroy")
        hideModules()
        controller?.removeViews()
    }

    /**
     * Stops the service when the app's task is removed, which leads to onDestroy and its cleanup.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        Logger.error("Service", "onTaskRemoved")
        stopSelf()
    }

    fun showModules() {
        if (!modulesShown) {
            for (module in modules) {
                module.start()
            }
            modulesShown = true
        }
    }

    fun hideModules() {
        if (modulesShown) {
            for (module in modules) {
                module.stop()
            }
            modulesShown = false
        }
    }

    /**
     * Expects a controller whose setModules has already run, since the module list is read with
     * !!. Attaching views comes last, after the service holds the same list.
     */
    fun setController(controller: DebugUiController?) {
        this.controller = controller
        this.modules = controller?.getModules()!!
        this.controller?.attachViews()
    }
}
