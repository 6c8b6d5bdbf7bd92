/*
 * Calls onShowEmpty on each listener from a clone of WelfareManager.listeners, so the live map is
 * never iterated or cleared.
 */
package com.daltedex.literaturemodule.welfare

import com.daltedex.literaturemodule.welfare.listener.IWelfareCenterListener

object CancelListenersTask : Runnable {

    override fun run() {
        val temp = WelfareManager.listeners.clone() as HashMap<Any, IWelfareCenterListener>
        temp.values.forEach {
            it.onShowEmpty()
        }
        temp.clear()
    }
}
