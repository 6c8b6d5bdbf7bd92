/*
 * Declares a reporting sink that lists its keys and accepts a map per key.
 */
package com.elrerel.common.performance;

import java.util.List;
import java.util.Map;

public interface ReportChannel {
    List<String> getKeys();

    void report(String key, Map<?, ?> data);
}
