/*
 * Calls onShowLoading on each registered WelfareViewListener, looping over a clone so that
 * listener changes during the loop cannot disturb iteration.
 */
package com.daltedex.literaturemodule.welfare

import com.daltedex.literaturemodule.welfare.listener.WelfareViewListener

object ListenersShowLoadingDispatcher : Runnable{
    override fun run() {
        val cloneMap = WelfareManager.listeners.clone() as HashMap<Any, WelfareViewListener>
        cloneMap.values.forEach {
            it.onShowLoading()
        }
        cloneMap.clear()
    }
}
