/*
 * Network listener for the reader: a disconnect sets the activity's network-error flag, and a
 * reconnect runs any pending foreground retry on the main thread.
 */
package com.daltedex.literaturemodule.book.read.readerpage

import androidx.lifecycle.lifecycleScope
import com.daltedex.library.utils.NetworkReceiver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class InitListener2(private val activity: ReaderActivity) :
    NetworkReceiver.NetworkStateListener {

    override fun onAvailable() {
        activity.lifecycleScope.launch(Dispatchers.Main) {
            delay(0)
            // The error flag is cleared only when a pending retry was actually run.
            if (activity.pendingForegroundRetry()) {
                activity.doForegroundRetry()
                activity.setNetworkError(false)
            }
        }
    }

    override fun onDisconnected() {
        activity.setNetworkError(true)
    }
}
