/*
 * Resets the splash book the first time the message queue goes idle. Returning false removes the
 * handler after that single run.
 */
package com.daltedex.smartdialer.home

import android.os.MessageQueue
import com.daltedex.literaturemodule.splash.SplashBookDelegate

/**
 * Splash 图书Idle回调处理：
 */
internal object SplashIdleHandler : MessageQueue.IdleHandler {
    override fun queueIdle(): Boolean {
        SplashBookDelegate.resetSplashBook()
        return false
    }

}
