/*
 * Calls onShowError on each listener from a clone of WelfareManager.listeners; the final clear()
 * affects only that clone.
 */
package com.daltedex.literaturemodule.welfare

import com.daltedex.literaturemodule.welfare.listener.IWelfareCenterListener

object ResetListenersTask : Runnable {

    override fun run() {
        val temp = WelfareManager.listeners.clone() as HashMap<Any, IWelfareCenterListener>
        temp.values.forEach {
            it.onShowError()
        }
        temp.clear()
    }
}
