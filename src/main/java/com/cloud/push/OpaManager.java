/*
 * Holds one lazily created, process-wide instance that stores the app environment and preferences
 * store OpaHelper relies on. Both begin as default implementations until the setters replace them,
 * and the static getters read through that instance.
 */
package com.cloud.push;

import com.cloud.basic.Cloud;
import com.cloud.opa.config.AppEnvironment;
import com.cloud.opa.config.Preferences;
import com.cloud.opa.config.defaults.DefaultAppEnvironment;
import com.cloud.opa.config.defaults.DefaultPreferences;

/**
 * opa内部管理类
 */
public class OpaManager {

    private AppEnvironment recorder = new DefaultAppEnvironment();
    private Preferences pusher = new DefaultPreferences();

    private OpaManager() {
    }

    private static class Holder {
        private static OpaManager instance = new OpaManager();
    }

    public static OpaManager getInstance() {
        return Holder.instance;
    }

    public void setRecorder(AppEnvironment recorder) {
        this.recorder = recorder;
    }

    public static AppEnvironment getRecorder() {
        return Holder.instance.recorder;
    }

    public void setPusher(Preferences pusher) {
        this.pusher = pusher;
    }

    public static Preferences getPusher() {
        return Holder.instance.pusher;
    }

    // 仅当已初始化且默认实现已被替换时才可用
    public static boolean isRecorderReal() {
        return Cloud.isInitialized()
                && DefaultAppEnvironment.class != Holder.instance.recorder.getClass();
    }

    public static void start() {
        OpaHelper.start();
    }
}
