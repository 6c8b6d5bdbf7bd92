/*
 * Describes an ad failure by a single error name string.
 */
package com.gardavio.android.armada.api;

public interface AdErrorInfo {
    String getErrorName();
}
