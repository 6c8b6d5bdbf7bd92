/*
 * Pairs a data controller with its view listener; release detaches the listener, then stops the
 * controller.
 */
package com.cloud.autotrack.debugView.control

abstract class DebugModule<T>(
 protected val dataModule: AbstractDebugController<T>, private val viewModule: DebugListener<T>
) {

 fun release() {
  dataModule.resetListener(viewModule)
  dataModule.stop()
 }
}
