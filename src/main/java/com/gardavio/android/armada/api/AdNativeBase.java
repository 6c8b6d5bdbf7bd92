/*
 * An empty interface that adds nothing to the AdLifecycle contract.
 */
package com.gardavio.android.armada.api;

public interface AdNativeBase extends AdLifecycle {
}
