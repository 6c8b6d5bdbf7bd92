package com.pay.billing.net;

import com.pay.billing.BillingEnvironment;
import com.pay.billing.BillingInfo;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts JSON to the app's billing server. The server is the one the host app names through
 * BillingInfo.getAppKey() (the active region's server, a setting); the app's channel goes with
 * each request.
 */
public class ApiClient {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static OkHttpClient client;

    private static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    /** The server base URL, without a trailing slash ("" when the app gives none). */
    public String getBaseUrl() {
        BillingInfo provider = BillingEnvironment.getInstance().getProvider();
        String base = provider == null ? null : provider.getAppKey();
        if (base == null) {
            return "";
        }
        if (!base.startsWith("http://") && !base.startsWith("https://")) {
            base = "https://" + base;
        }
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    protected Request.Builder newRequestBuilder(String url, Map<String, String> headers) {
        Request.Builder builder = new Request.Builder().url(url);
        BillingInfo provider = BillingEnvironment.getInstance().getProvider();
        if (provider != null && provider.getChannelId() != null) {
            builder.header("channel", provider.getChannelId());
        }
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                builder.header(e.getKey(), e.getValue());
            }
        }
        return builder;
    }

    protected RequestBody buildBody(Map<String, Object> params) {
        return RequestBody.create(JSON, new JSONObject(params).toString());
    }

    /**
     * Runs the request off the calling thread. A 2xx answer whose JSON "code" (if any) is 0 is a
     * success; anything else is a BiException with the server code and HTTP status.
     */
    protected void execute(Request request, final UploadCallback callback) {
        client().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(new BiException(-1, 0, e.getMessage(), e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                int http = response.code();
                String body = null;
                try {
                    body = response.body() == null ? null : response.body().string();
                } catch (IOException e) {
                    callback.onFailure(new BiException(-1, http, e.getMessage(), e));
                    return;
                } finally {
                    response.close();
                }
                if (!response.isSuccessful()) {
                    callback.onFailure(new BiException(-1, http, "http " + http, null));
                    return;
                }
                int code = 0;
                if (body != null && body.trim().startsWith("{")) {
                    try {
                        code = new JSONObject(body).optInt("code", 0);
                    } catch (Exception ignore) {
                        // a body that is not JSON counts as accepted
                    }
                }
                if (code == 0) {
                    callback.onSuccess();
                } else {
                    callback.onFailure(new BiException(code, http, "server code " + code, null));
                }
            }
        });
    }
}
