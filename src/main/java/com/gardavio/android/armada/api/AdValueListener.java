/*
 * Receives a reported value string together with its unit string.
 */
package com.gardavio.android.armada.api;

public interface AdValueListener {

    void onValueReported(String reportedData, String reportUnit);

}
