/*
 * Sends usage events to the registered sinks and keeps the last 50 in memory, tagging each with
 * the active experiments. record builds a fresh map per event, stores a copy with _name and _path
 * added, then calls each sink on the caller's thread.
 */
package com.cloud.us.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Usage events of the cloud SDKs. Each event is tagged with the active experiments and handed to
 * the app's sinks (added with addSink); the last events stay readable in memory.
 */
public final class UsageRecorder {

    public interface Sink {
        void onUsage(String name, String path, Map<String, Object> values);
    }

    private static final int KEEP = 50;
    /**
     * Copy-on-write, so sinks can be added while record iterates over the list.
     */
    private static final CopyOnWriteArrayList<Sink> sinks = new CopyOnWriteArrayList<>();
    private static final List<Map<String, Object>> recent = Collections.synchronizedList(new ArrayList<>());
    private static volatile List<String> activeExperiments = Collections.emptyList();

    private UsageRecorder() {
    }

    public static void addSink(Sink sink) {
        if (sink != null) sinks.add(sink);
    }

    public static void setActiveExperiments(List<String> names) {
        // Copied on set, so later edits to the caller's list are not seen; null clears the tags.
        activeExperiments = names == null ? Collections.emptyList() : new ArrayList<>(names);
    }

    public static List<String> getActiveExperiments() {
        return activeExperiments;
    }

    public static void record(String name, String path, Map<String, Object> values) {
        Map<String, Object> event = new HashMap<>();
        if (values != null) event.putAll(values);
        // Example: experiments a and b give active_exps "a,b", which replaces any value already
        // under that key.
        if (!activeExperiments.isEmpty()) event.put("active_exps", String.join(",", activeExperiments));
        synchronized (recent) {
            if (recent.size() >= KEEP) recent.remove(0);
            Map<String, Object> kept = new HashMap<>(event);
            kept.put("_name", name);
            kept.put("_path", path);
            recent.add(kept);
        }
        // Sinks run outside the lock; a sink that throws skips the remaining sinks and passes the
        // exception to the caller.
        for (Sink sink : sinks) sink.onUsage(name, path, event);
    }

    public static List<Map<String, Object>> getRecent() {
        synchronized (recent) {
            return new ArrayList<>(recent);
        }
    }
}
