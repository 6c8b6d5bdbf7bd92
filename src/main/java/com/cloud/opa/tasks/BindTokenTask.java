/*
 * Sends a bind-token request through the general Api and retries failed calls by deferring a fresh
 * task with the same request. SSL failures are reported to the caller and not retried; other
 * failures are reported and then retried. If getting the Api throws, execute only logs, and the
 * caller's callback is never invoked.
 */
package com.cloud.opa.tasks;

import androidx.annotation.NonNull;

import com.cloud.basic.log.SdkLog;
import com.cloud.basic.task.Task;
import com.cloud.basic.task.TaskManager;
import com.cloud.opa.payload.BaseResponse;
import com.cloud.opa.request.ChannelPushRequest;
import com.fenreto.i.Api;

import javax.net.ssl.SSLException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BindTokenTask extends Task {
    private ChannelPushRequest request;

    private Callback<BaseResponse> callback;
    private int requestHash;

    public BindTokenTask(@NonNull final ChannelPushRequest request, @NonNull Callback<BaseResponse> callback) {
        this.request = request;
        this.callback = new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                callback.onResponse(call, response);
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                if (t instanceof SSLException){
                    SdkLog.error("SecurityUtils", t.toString());
                    callback.onFailure(call, t);
                }else {
                    SdkLog.error("OpaHelper", "Bind Token Fail Wait To Retry: " + t.toString());
                    callback.onFailure(call, t);
                    // Here callback is the constructor parameter, not the wrapper field, so each
                    // retry wraps the caller's callback once rather than nesting wrappers.
                    TaskManager.getInstance().defer(new BindTokenTask(request, callback));
                }

            }
        };

        // Hash taken once from the request, so a retried task built from the same request has the
        // same hash.
        requestHash = request.hashCode();
    }

    @Override
    public void execute() {
        Api api;
        try {
            api = ApiProvider.getInstance().getApi();
        } catch (SSLException e){
            SdkLog.error("SecurityUtils", e.toString());
            return;
        } catch (Exception e){
            SdkLog.error("bind token fail: ", e.toString());
            return;
        }

        api.bindToken(request).enqueue(callback);
    }

    @Override
    public int hashCode() {
        return requestHash;
    }
}
