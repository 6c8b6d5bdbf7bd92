package com.valtarel.tracker.debug.ui

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder
import app.module.base.BaseModule

/**
 * The debug overlay built by DebugOverlay.Builder: show starts DebugUiService, hands it a
 * controller with the modules, and shows them in the overlay window.
 */
class DebugActivityAspect(
    private val context: Context,
    private val modules: List<BaseModule<*>>,
    private val style: Style
) {
    /** Overlay look: background colour, window width (dp), text size, and whether it shows at all. */
    class Style(val backgroundColor: Int, width: Int, val textSize: Int, val enabled: Boolean) {
        val width: Float = width.toFloat()
    }

    private var bound = false

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val service = (binder as? DebugUiService.LocalBinder)?.getService() ?: return
            val controller = DebugUiController(context, style)
            controller.setModules(modules)
            service.setController(controller)
            service.showModules()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            bound = false
        }
    }

    fun show() {
        if (!style.enabled || bound) return
        val intent = DebugUiService.createIntent(context)
        context.startService(intent)
        bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
    }
}
