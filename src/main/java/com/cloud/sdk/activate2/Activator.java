package com.cloud.sdk.activate2;

/**
 * Each call runs a new AsyncTask. The callback fires from onPostExecute.
 */
public class Activator {
    /**
     * 激活行为
     * @param config ActivateConfig
     * @param callback 回调函数
     */
    public static void activate(ActivateConfig config, ActivateCallback callback) {
        new ActivateTask(config, callback, 1).execute();
    }

    /**
     * 上报rdau
     * @param config ActivateConfig
     * @param callback 回调函数
     */
    public static void reportDau(ActivateConfig config, ActivateCallback callback) {
        // Type 2 posts to the rdau path, type 1 to the active path.
        new ActivateTask(config, callback, 2).execute();
    }
}
