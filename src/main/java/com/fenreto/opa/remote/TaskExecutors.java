package com.fenreto.opa.remote;

import com.cloud.basic.thread.NamedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The remote SDK's background writer for small settings. */
final class TaskExecutors {
    static final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("opa_settings"));

    private TaskExecutors() {
    }
}
