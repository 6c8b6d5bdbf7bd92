/*
 * Host in place until DiagnoseReporter.init replaces it: record does nothing, logging stays off,
 * and the process name never matches "main".
 */
package com.daltedex.diagnose.upgrade;

import java.util.Map;

class DefaultDiagnoseHost implements DiagnoseHost {

    @Override
    public void record(String key, Map<String, Object> param) {

    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public String getLogDirectory() {
        return "./";
    }

    @Override
    public String getProcessName() {
        return "unknown";
    }
}
