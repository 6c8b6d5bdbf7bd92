/*
 * Holds a set of local suites keyed by base experiment name, together with their config version.
 */
package com.cloud.sdk.abtest;

import java.util.HashMap;

class LocalExpSuitesInfo {
    public HashMap<String, LocalConfig> expSuites;
    public int version = 0;

    LocalExpSuitesInfo() {
        expSuites = new HashMap<>();
    }

    @Override
    public String toString() {
        return "LocalExpSuitesInfo{" + "expSuites=" + expSuites + ", version=" + version + '}';
    }
}
