/*
 * An Android Service that returns a local binder from onBind and logs its lifecycle callbacks.
 * When destroyed, it releases its debug modules through stopModules. Removing the app's task makes
 * it stop itself, which leads to onDestroy.
 */
package com.cloud.autotrack.debugView

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import com.cloud.autotrack.debugView.control.DebugModule
import com.cloud.autotrack.tracer.view.ViewLogger

/**
 * 调试视图Service类
 */
class DebugViewService : Service() {
 private var binder: Binder = LocalBinder()

 private var running = false

 private var modules: List<DebugModule<*>> =
  mutableListOf()

 private var controller: DebugViewHelper? = null

 inner class LocalBinder : Binder()

 /**
  * The running flag keeps release from running twice. Clearing it afterwards makes any later call
  * return early until running is set again.
  */
 fun stopModules() {
  if (!running) return
  for (module in modules) {
   module.release()
  }
  running = false
 }

 override fun onBind(intent: Intent): IBinder? {
  return binder
 }

 override fun onCreate() {
  ViewLogger.error("Service", "onCreate")
 }

 /**
  * service 结束的生命周期方法
  */
 override fun onDestroy() {
  ViewLogger.error("Service", "onDestroy")
  stopModules()
  controller?.start()
 }

 override fun onTaskRemoved(rootIntent: Intent?) {
  ViewLogger.error("Service", "onTaskRemoved")
  stopSelf() //停止自身
 }

 companion object
}
