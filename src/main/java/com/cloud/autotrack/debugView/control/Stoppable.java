/*
 * Generic contract for anything the debug view can stop through stop().
 */
package com.cloud.autotrack.debugView.control;

public interface Stoppable<T> {

    void stop();
}
