/*
 * Empty generic interface for listeners attached to debug controllers.
 */
package com.cloud.autotrack.debugView.control;

public interface DebugListener<T> {

}
