/*
 * Decides whether the client status or config differs from what the server last accepted, and
 * sends the difference as a NotiConfigRequest. globalStatus and lastSubmit cache ints read from
 * the store; -2 marks a read that could not happen yet and is never cached. uploadIfChanged
 * compares both the statuses and the two ConfigCache maps. scheduleUpload copies the map and
 * passes it to uploadExecutor, and sendUpload dispatches a NotiConfigTask. On a response with code
 * 0 the callback records the status and server map, so the next comparison finds them equal.
 */
package com.cloud.opa.analytics;

import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.cloud.basic.log.SdkLog;
import com.cloud.basic.task.TaskManager;
import com.cloud.push.OpaManager;
import com.cloud.opa.config.defaults.DefaultPreferences;
import com.cloud.opa.payload.BaseResponse;
import com.cloud.opa.push.ThrottledRunner;
import com.cloud.opa.request.NotiConfigRequest;
import com.cloud.opa.tasks.NotiConfigTask;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ConfigUploader {

    /**
     * Built on the main Looper with 3000L; every upload runnable goes through runThrottled.
     */
    private static ThrottledRunner uploadExecutor = new ThrottledRunner(Looper.getMainLooper(), 3000L);
    // -1 表示尚未读取, -2 表示未初始化
    private static int globalStatus = -1;
    /**
     * The persisted default is also -1, so until a submit succeeds the value stays -1 and is
     * reread on each call.
     */
    private static int lastSubmit = -1;

    /**
     * Returns -2 without caching while the recorder is not real or the store is exactly
     * DefaultPreferences.
     */
    private static int getLastSubmit() {
        if (lastSubmit == -1) {
            if (!OpaManager.isRecorderReal()) {
                return -2;
            }

            if (OpaManager.getPusher().getClass() == DefaultPreferences.class) {
                return -2;
            }

            lastSubmit = OpaManager.getPusher().getInt("GLOBAL_OPA_CONFIG_SERVER", -1);
        }

        return lastSubmit;
    }

    public static boolean isClientEnabled() {
        // Only a stored 0 disables the client; the default 1 and the uninitialized -2 both count
        // as enabled.
        return getGlobalStatus() != 0;
    }

    public static void uploadIfChanged() {
        boolean changed = false;

        // For example, a client status of 1 against a never-submitted server status of -1 counts
        // as a change.
        int clientStatus = getGlobalStatus();
        int serverStatus = getLastSubmit();

        if (clientStatus == -2
                || serverStatus == -2) {
            SdkLog.error("ConfigUpload", "Unable to upload config because not initialized");
        } else if (clientStatus != serverStatus) {
            changed = true;
        } else {
            SdkLog.warn("ConfigUpload", "Not need to upload, current status = " + clientStatus);
        }

        // This check runs whatever the status branch found, so differing maps alone also cause an
        // upload.
        Map<String, Integer> clientConfig = ConfigCache.getClientConfig();
        Map<String, Integer> serverConfig = ConfigCache.getServerConfig();
        if (clientConfig != null && serverConfig != null) {
            // Map.equals compares entries only, so the two ConcurrentHashMaps match whenever they
            // hold the same keys and values.
            if (!clientConfig.equals(serverConfig)) {
                changed = true;
            } else {
                SdkLog.warn("ConfigUpload", "Not need to upload, current status = " + clientStatus);
            }
        } else {
            SdkLog.error("ConfigUpload", "Unable to upload config because not initialized");
        }

        if (changed) {
            scheduleUpload(clientStatus, clientConfig);
        }
    }

    private static void scheduleUpload(final int status, final Map<String, Integer> config) {
        SdkLog.warn("ConfigUpload", "ConfigUpload: Inventory_" + status);
        // The copy fixes what is sent, so later edits to the caller's map cannot change a queued
        // upload.
        final Map<String, Integer> copy = new HashMap<>(config);
        uploadExecutor.runThrottled(new Runnable() {
            @Override
            public void run() {
                sendUpload(status, copy);
            }
        });
    }

    private static int getGlobalStatus() {
        if (globalStatus == -1) {
            if (!OpaManager.isRecorderReal()) {
                return -2;
            }

            // Nothing in this class writes this key; it is only read, with a default of 1.
            globalStatus = OpaManager.getPusher().getInt("GLOBAL_OPA_CONFIG_CLIENT", 1);
        }

        return globalStatus;
    }

    private static void sendUpload(final int status, final Map<String, Integer> config) {
        // With no server URL the upload is dropped and lastSubmit is left alone, so the next
        // uploadIfChanged still sees the difference.
        if (TextUtils.isEmpty(OpaManager.getRecorder().getServerUrl())) {
            return;
        }

        final NotiConfigRequest request = new NotiConfigRequest(status, config);
        SdkLog.warn("ConfigUpload", "ConfigUpload: Request_" + status);
        Callback<BaseResponse> callback = new Callback<BaseResponse>() {
            @Override
            public void onResponse(@NonNull Call<BaseResponse> call, Response<BaseResponse> response) {
                BaseResponse resp = response.body();
                // Success requires a non-null body with code 0. The status is saved in memory and
                // storage before the server map, so the next uploadIfChanged finds both equal.
                if (resp != null && resp.getCode() == 0) {
                    SdkLog.error("ConfigUpload", "ConfigUpload: SUCCESS_" + status);
                    lastSubmit = status;
                    OpaManager.getPusher().setInt("GLOBAL_OPA_CONFIG_SERVER", status);
                    if (config != null) {
                        ConfigCache.updateServerConfig(config);
                    }
                } else {
                    // Any other outcome only logs; lastSubmit and the server map keep their old
                    // values.
                    String errMsg = resp == null ? response.toString() : String.valueOf(resp.getCode());
                    SdkLog.verbose("ConfigUpload", "ConfigUpload: FAIL_" + errMsg);
                }
            }

            @Override
            public void onFailure(@NonNull Call<BaseResponse> call, Throwable t) {
                SdkLog.verbose("ConfigUpload", "ConfigUpload: FAIL_" + t.toString());
            }
        };

        TaskManager.getInstance().dispatch(new NotiConfigTask(request, callback));
    }

    /**
     * Sends status 1 or 0 from isClientEnabled, never -2; ConfigCache.updateClientConfig calls
     * this once it has stored a first client config.
     */
    public static void uploadConfig(@NonNull Map<String, Integer> config) {
        scheduleUpload(isClientEnabled() ? 1 : 0, config);
    }
}
