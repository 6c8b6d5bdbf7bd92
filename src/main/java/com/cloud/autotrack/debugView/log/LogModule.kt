/*
 * A singleton log module that pairs a LogData controller with a LogView listener. The controller's
 * buffer size comes from the companion's capacity when the instance is first built. logMessage
 * reads the Tracer only after checking that it is initialized.
 */
package com.cloud.autotrack.debugView.log

import android.os.Handler
import android.os.Looper
import com.cloud.autotrack.debugView.control.AbstractDebugController
import com.cloud.autotrack.debugView.control.DebugListener
import com.cloud.autotrack.debugView.control.DebugModule
import com.cloud.autotrack.tracer.Tracer

internal class LogModule private constructor() : DebugModule<List<String>>(
 LogData(capacity), LogView()
) {

 /**
  * This down-cast holds because the only constructor passes a LogData.
  */
 private val logData = dataModule as LogData

 fun logMessage(msg: String) {
  if (Tracer.isInitialized()) {

   val tracer = Tracer.getInstance()
   tracer.isEnabled
  }
 }

    /**
     * 日志数据
     */
    private class LogData(private var bufferSize: Int) : AbstractDebugController<List<String>>() {

        private var started: Boolean = false
        private val handler = Handler(Looper.getMainLooper())
        private val messages = mutableListOf<String>()

        /**
         * Stopping empties the message buffer and clears started.
         */
        override fun stop() {
            messages.clear()
            started = false
        }

    }

    /**
     * 日志视图
     */
    private class LogView : DebugListener<List<String>>

    companion object {
        val instance: LogModule
            get() = InstanceHolder.instance

        private var capacity = 10

        /**
         * The holder object delays building the LogModule until instance is first read, and JVM
         * class initialization builds it only once.
         */
        private object InstanceHolder {
            val instance = LogModule()
        }
    }

}
