package com.cloud.basic.task;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the SDKs' tasks on one background thread. Deferred tasks (failed sends) wait, without
 * duplicates (tasks compare by their request), until flushPending() hands them back to dispatch.
 */
public final class TaskManager {

    private static final TaskManager INSTANCE = new TaskManager();

    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "cloud-task");
        t.setDaemon(true);
        return t;
    });
    private final LinkedHashSet<Task> pending = new LinkedHashSet<>();

    private TaskManager() {
    }

    public static TaskManager getInstance() {
        return INSTANCE;
    }

    public void dispatch(Task task) {
        if (task != null) {
            executor.execute(task);
        }
    }

    public void defer(Task task) {
        if (task == null) return;
        synchronized (pending) {
            pending.add(task);
        }
    }

    public void flushPending() {
        List<Task> tasks;
        synchronized (pending) {
            tasks = new ArrayList<>(pending);
            pending.clear();
        }
        for (Task task : tasks) {
            dispatch(task);
        }
    }
}
