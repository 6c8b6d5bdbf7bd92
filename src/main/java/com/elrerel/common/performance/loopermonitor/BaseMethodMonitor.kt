/*
 * Abstract base that only stores a classifier and a method name, both protected for subclasses.
 */
package com.elrerel.common.performance.loopermonitor

abstract class BaseMethodMonitor(protected val helper: LooperSnapshot.MethodClassifier, protected val methodName: String) {

}
