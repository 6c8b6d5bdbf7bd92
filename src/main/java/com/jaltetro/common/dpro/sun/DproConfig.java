/*
 * Entries keep the order given, and DproApplication starts them in that order. No field is checked
 * for null or duplicates.
 */
package com.jaltetro.common.dpro.sun;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The keep-alive processes of the app: each entry names a process and the service (and receiver)
 * declared in it.
 */
public final class DproConfig {

    public static final class ProcessConfig {
        public final String processName;
        public final String serviceName;
        public final String receiverName;

        public ProcessConfig(String processName, String serviceName) {
            // The two-argument form sets receiverName to an empty string, not null.
            this(processName, serviceName, "");
        }

        public ProcessConfig(String processName, String serviceName, String receiverName) {
            this.processName = processName;
            this.serviceName = serviceName;
            this.receiverName = receiverName;
        }
    }

    private final List<ProcessConfig> processes;

    public DproConfig(ProcessConfig... processes) {
        // Arrays.asList wraps the array that was passed, so a caller who later changes that array
        // changes this list too.
        this.processes = Collections.unmodifiableList(Arrays.asList(processes));
    }

    public List<ProcessConfig> getProcesses() {
        return processes;
    }
}
