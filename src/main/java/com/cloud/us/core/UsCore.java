package com.cloud.us.core;

/** Where the app registers the recorder's config; recording starts uploading once one is set. */
public final class UsCore {
    private static volatile BaseRecordConfig config;

    private UsCore() {
    }

    /** @throws IllegalArgumentException for a null config */
    public static void register(BaseRecordConfig recordConfig) {
        if (recordConfig == null) throw new IllegalArgumentException("UsCore needs a config");
        config = recordConfig;
        CloudRecorder.onConfigured();
    }

    public static BaseRecordConfig getConfig() {
        return config;
    }
}
