/*
 * Calls onShowDialog on each listener from a clone of WelfareManager.listeners; clear() empties
 * only the clone.
 */
package com.daltedex.literaturemodule.welfare

import com.daltedex.literaturemodule.welfare.listener.IWelfareCenterListener

object NotifyListenersTask : Runnable {

    override fun run() {
        val temp = WelfareManager.listeners.clone() as HashMap<Any, IWelfareCenterListener>
        temp.values.forEach { it.onShowDialog() }
        temp.clear()
    }
}
