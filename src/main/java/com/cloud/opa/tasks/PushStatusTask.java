/*
 * Uploads a push status request through the bind Api and its separate client. The one-argument
 * constructor supplies a callback that ignores every result. A failed call is reported to the
 * callback and, unless it is an SSLException, retried by deferring a new task with the same
 * request; equality and hash follow the request.
 */
package com.cloud.opa.tasks;

import androidx.annotation.NonNull;

import com.cloud.basic.task.Task;
import com.cloud.basic.task.TaskManager;
import com.cloud.opa.request.PushStatusRequest;
import com.fenreto.i.Api;

import javax.net.ssl.SSLException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PushStatusTask extends Task {
    private PushStatusRequest request;
    private Callback<Void> callback;
    public PushStatusTask(@NonNull PushStatusRequest request) {
        this(request, new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {

            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {

            }
        });
    }

    @Override
    public void execute() {
        Api api;
        try {
           // getBindApi throws only SSLException; then the stack trace is printed and nothing is
           // sent or retried.
           api = ApiProvider.getInstance().getBindApi();
        }catch (SSLException e){
            e.printStackTrace();
            return;
        }
        api.uploadPushStatus(request).enqueue(callback);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;

        if (PushStatusTask.class == o.getClass()) {
            final PushStatusTask that = (PushStatusTask)o;
            return this.request.equals(that.request);
        }

        return false;

    }

    @Override
    public int hashCode() {
        return this.request.hashCode();
    }

    public PushStatusTask(@NonNull PushStatusRequest request, @NonNull Callback<Void> callback) {
        this.request = request;
        this.callback = new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                callback.onResponse(call, response);
            }
            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                callback.onFailure(call, t);
                if (t instanceof SSLException){
                    return;
                }
                // Built with the caller's callback, so each retry adds only one wrapper layer.
                TaskManager.getInstance().defer(new PushStatusTask(request, callback));
            }
        };
    }


}
