/*
 * An ad lifecycle that adds no methods.
 */
package com.gardavio.android.armada.api;

public interface RewardAd extends AdLifecycle {
}
