/*
 * Connects the app to the push layer. start brings up PushManager and token listening when client
 * config allows it. bindToken uploads a channel token for the current account, and recordShow and
 * recordClick queue status reports for shown or tapped pushes. Every public entry except
 * flushPending, registerPushListener and registerActInterceptor first checks
 * OpaManager.isRecorderReal and quietly returns when it is false. Repeat binds are detected
 * through a preferences key that is written only after a successful server response.
 */
package com.cloud.push;

import android.text.TextUtils;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.cloud.basic.log.SdkLog;
import com.cloud.basic.task.TaskManager;
import com.cloud.opa.push.PushDispatcher;
import com.cloud.opa.push.PushManager;
import com.cloud.opa.push2.PushCallback;
import com.cloud.opa.push2.PushRegistry;
import com.cloud.opa.analytics.ConfigUploader;
import com.cloud.opa.analytics.DataPointQueue;
import com.cloud.opa.analytics.PushRecorder;
import com.cloud.opa.request.ChannelPushRequest;
import com.cloud.opa.request.PushStatusRequest;
import com.cloud.opa.payload.BaseResponse;
import com.cloud.opa.tasks.BindTokenTask;
import com.fenreto.e.ActStatus;
import com.fenreto.e.BindType;
import com.fenreto.e.Channel;
import com.fenreto.e.DataType;
import com.fenreto.e.EdStatus;
import com.fenreto.e.PushStage;
import com.fenreto.s.PushMeta;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OpaHelper {

    /**
     * PushRegistry.init installs this callback from registerBindListener. Empty tokens are
     * dropped, and the rest are bound with the TIMELY trigger and no caller callback.
     */
    private static PushCallback bindListener = new PushCallback() {
        @Override
        public void onPushToken(Channel channel, String token) {
            if (TextUtils.isEmpty(token)) {
                return;
            }
            bindToken(channel, token, null, BindType.TIMELY);
        }
    };

    public static void bindToken(Channel channel, String token, @Nullable Callback<BaseResponse> callback, @Nullable BindType trigger) {
        if(!OpaManager.isRecorderReal() || channel == null || token == null) {
            return;
        }
        // Each channel gets its own key. The stored value joins token and account id, so a change
        // of account forces a new bind even for the same token: token "t1" with account "42" is
        // stored as "t1_42".
        final String tokenKey = "opa_last_" + channel.getChannelName() + "_token";
        String accountId = OpaManager.getRecorder().getAccountId();
        // A bind needs an account id. Without one, the call ends before any request is built.
        if(TextUtils.isEmpty(accountId)) {
            SdkLog.verbose("OpaHelper", "bindToken: channelType:" + channel + ", token is empty");
            return;
        }
        final String tokenValue = token + "_" + accountId;
        // Only a trigger whose isDistinct is true can skip a repeat bind. A null or non-distinct
        // trigger always sends the request, even when the stored value already matches.
        if(trigger != null && trigger.isDistinct()) {
            if(TextUtils.equals(tokenValue, OpaManager.getPusher().getString(tokenKey, null))) {
                SdkLog.error("OpaHelper", "bindToken: channelType:" + channel + ", token not changed");
                return;
            } else {
                SdkLog.error("OpaHelper", "bindToken: channelType:" + channel + ", need bind");
            }
        } else {
            SdkLog.error("OpaHelper", "bindToken: trigger: " + trigger);
        }

        // The trigger's description goes into the request, or null when no trigger was given.
        ChannelPushRequest request = new ChannelPushRequest(channel.getChannelName(), token,
                trigger != null ? trigger.getDesc() : null);
        Callback<BaseResponse> wrappedCallback = new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                final BaseResponse body = response.body();
                // A missing body or a nonzero code counts as failure and leaves the stored value
                // untouched, so the next distinct trigger tries again.
                if (body == null || body.getCode() != 0) {
                    SdkLog.verbose("OpaHelper", "bindToken: FAIL_" + (body == null ? response.code() + "_" + response.message() : body.getCode()));
                } else {
                    SdkLog.error("OpaHelper", "bindToken: SUCCESS");
                    // Saving only on success is what lets the distinct check above suppress later
                    // duplicates.
                    OpaManager.getPusher().setString(tokenKey, tokenValue);
                }
                // The caller's callback runs after the stored value is handled, on failure as well
                // as success, and receives the same call and response.
                if (callback != null) {
                    callback.onResponse(call, response);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                SdkLog.verbose("OpaHelper", "bindToken: FAIL_" + t.toString());
                if (callback != null) {
                    callback.onFailure(call, t);
                }
            }
        };
        // The request is handed to TaskManager, and its outcome comes back through
        // wrappedCallback.
        TaskManager.getInstance().dispatch(new BindTokenTask(request, wrappedCallback));
    }

    public static void flushPending() {
        ConfigUploader.uploadIfChanged();
    }

    static void start() {
        if(!OpaManager.isRecorderReal()) {
            return;
        }
        // When client config disables push, neither PushManager nor token listening starts, but
        // the config upload below still runs.
        if (ConfigUploader.isClientEnabled()) {
            PushManager.getInstance().start();
            registerBindListener();
        } else {
            SdkLog.warn("OpaHelper", "Opa push is not start due to config");
        }
        ConfigUploader.uploadIfChanged();
    }

    public static void handleRawMessage(String rawData) {
        if(!OpaManager.isRecorderReal()) {
            return;
        }
        PushManager.getInstance().handleRawMessage(rawData);
    }

    /**
     * The supported types are added on every call, even when the listener is null. A non-null
     * listener is set as PushManager's show handler.
     */
    public static void registerPushListener(DataType[] supportedTypes, @Nullable PushListener listener) {
        PushDispatcher.addSupportedTypes(supportedTypes);
        if(listener != null) {
            PushManager.getInstance().setShowHandler(new PushManager.ShowHandler() {
                @Override
                public void onShow(PushMeta meta, Object extension) {
                    listener.onPush(meta, extension);
                }
            });
        }
    }

    /**
     * The interceptor's result becomes the click handler's answer and may be null.
     */
    public static void registerActInterceptor(ActInterceptor interceptor) {
        PushManager.getInstance().setClickHandler(new PushManager.ClickHandler() {
            @Override
            public ActStatus.Info handleClick(PushMeta meta, Object extension) {
                return interceptor.resolve(meta, extension);
            }
        });
    }

    private static void registerBindListener() {
        if(!OpaManager.isRecorderReal()) {
            return;
        }
        PushRegistry.init(bindListener);
    }

    public static void dispatchPushJson(String pushJson) {
        if(!OpaManager.isRecorderReal()) {
            return;
        }
        PushManager.getInstance().dispatchPushJson(pushJson);
    }

    public static void recordClick(@NonNull ActStatus actStatus, @Nullable ActStatus.Info actInfo, PushMeta pushMeta) {
        // The report is dropped silently unless the recorder is real, an account id exists and
        // push metadata is given.
        if(!OpaManager.isRecorderReal() || TextUtils.isEmpty(OpaManager.getRecorder().getAccountId())) {
            return;
        }
        if(pushMeta == null) {
            return;
        }
        // The request pairs the ACT stage with the status content and, if present, the info
        // content.
        PushStatusRequest request = new PushStatusRequest(
                PushStage.ACT,
                actStatus.getContent(),
                (actInfo == null) ? null : actInfo.getContent(),
                pushMeta);
        SdkLog.warn("OpaHelper", "recordClick: request:" + request.getKey());
        // Each report is both queued as a data point and recorded as usage through its map form.
        DataPointQueue.getInstance().schedule(request);
        PushRecorder.recordUsage(request.toMap());
    }

    /**
     * Mirrors recordClick with the ED stage and EdStatus values, under the same guards.
     */
    public static void recordShow(@NonNull EdStatus edStatus, @Nullable EdStatus.Info edInfo, PushMeta pushMeta) {
        if(!OpaManager.isRecorderReal() || TextUtils.isEmpty(OpaManager.getRecorder().getAccountId())) {
            return;
        }
        if(pushMeta == null) {
            return;
        }
        PushStatusRequest request = new PushStatusRequest(
                PushStage.ED,
                edStatus.getContent(),
                (edInfo == null) ? null : edInfo.getContent(),
                pushMeta);
        SdkLog.warn("OpaHelper", "recordShow: request:" + request.getKey());
        DataPointQueue.getInstance().schedule(request);
        PushRecorder.recordUsage(request.toMap());
    }

    public interface PushListener {
        @WorkerThread
        void onPush(PushMeta pushMeta, Object extension);
    }

    public interface ActInterceptor {
        @MainThread
        @Nullable
        ActStatus.Info resolve(PushMeta pushMeta, Object extension);
    }

}
