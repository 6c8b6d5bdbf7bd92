/*
 * Uploads a notification configuration request through the general Api and retries every failure,
 * SSL errors included, by deferring a new task with the same request and the caller's callback.
 * When getting the Api throws, execute returns silently and the callback is not called. Two tasks
 * are equal when their requests are equal, and hashCode follows the request.
 */
package com.cloud.opa.tasks;

import androidx.annotation.NonNull;

import com.cloud.basic.task.Task;
import com.cloud.basic.task.TaskManager;
import com.cloud.opa.payload.BaseResponse;
import com.cloud.opa.request.NotiConfigRequest;
import com.fenreto.i.Api;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotiConfigTask extends Task {
    private NotiConfigRequest request;
    private Callback<BaseResponse> callback;

    public NotiConfigTask(@NonNull final NotiConfigRequest request, @NonNull Callback<BaseResponse> callback) {
        this.request = request;
        this.callback = new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                callback.onResponse(call, response);
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable e) {
                callback.onFailure(call, e);
                // The retry receives the caller's callback, not this wrapper, so wrappers do not
                // pile up across retries.
                TaskManager.getInstance().defer(new NotiConfigTask(request, callback));
            }
        };
    }

    @Override
    public void execute() {
        Api api;
        try {
            api = ApiProvider.getInstance().getApi();
        } catch (Exception e){
            return;
        }

        api.uploadNotiConfig(request).enqueue(callback);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;

        if (NotiConfigTask.class == o.getClass()) {
            final NotiConfigTask that = (NotiConfigTask)o;
            return this.request.equals(that.request);
        }

        return false;

    }

    @Override
    public int hashCode() {
        return this.request.hashCode();
    }
}
