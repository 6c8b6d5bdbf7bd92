/*
 * Host hooks: an event sink, a logging switch, the log directory and the process name.
 */
package com.daltedex.diagnose.upgrade;

import java.util.Map;

public interface DiagnoseHost {

    void record(String key, Map<String, Object> param);

    boolean isEnabled();

    String getLogDirectory();

    String getProcessName();
}
