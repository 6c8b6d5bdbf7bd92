package com.cloud.basic.thread;

import com.cloud.basic.network.NetworkUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/** Fails a call at once, without a connection attempt, while the device has no network. */
public class NetworkInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        if (!NetworkUtils.isConnected()) {
            throw new IOException("network unavailable");
        }
        return chain.proceed(chain.request());
    }
}
