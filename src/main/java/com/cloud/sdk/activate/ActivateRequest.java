/*
 * Builds and sends one activation request and turns its outcome into an ActivateResult. execute
 * reads the host from the assist, builds the URL with buildUrl and the JSON with buildBody, posts
 * it and parses the answer. ActivateClient runs it off the main thread and keeps the returned
 * token.
 */
package com.cloud.sdk.activate;

import android.text.TextUtils;

import com.cloud.basic.network.SslUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * One activation call: type 0 activates a new install, type 1 re-activates with the old token.
 * POSTs the app's facts as JSON to {host}/u/statistic/activate, host being the assist's product id
 * (https unless it names its scheme); the answer carries error_code (0 = ok) and token.
 */
public class ActivateRequest {
    private final int type;
    private final ActivateAssist assist;
    private final String token;

    public ActivateRequest(int type, ActivateAssist assist, String token) {
        this.type = type;
        this.assist = assist;
        this.token = token;
    }

    static String buildUrl(String host) {
        String base = host.startsWith("http://") || host.startsWith("https://") ? host : "https://" + host;
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base + "/u/statistic/activate";
    }

    JSONObject buildBody() throws Exception {
        JSONObject body = new JSONObject();
        body.put("activate_type", type);
        body.put("app_name", assist.getAppName());
        body.put("channel_code", assist.getChannelCode());
        body.put("recommend_channel", assist.getRecommendChannel());
        body.put("uuid", assist.getUuid());
        body.put("identifier", assist.getIdentifier());
        body.put("android_id", assist.getAndroidId());
        body.put("mnc", assist.getMnc());
        // Extra params go in after the fixed keys, so an extra with the same name as one of them
        // overwrites it. Entries with an empty name or a null value are skipped.
        if (assist.getExtraParams() != null) {
            for (ExtraParam p : assist.getExtraParams()) {
                if (!TextUtils.isEmpty(p.getName()) && p.getValue() != null) body.put(p.getName(), p.getValue());
            }
        }
        return body;
    }

    public ActivateResult execute() {
        String host = assist.getProductId();
        if (TextUtils.isEmpty(host)) {
            return ActivateResult.fromError("no activation host");
        }
        HttpURLConnection conn = null;
        try {
            byte[] payload = buildBody().toString().getBytes(StandardCharsets.UTF_8);
            conn = (HttpURLConnection) new URL(buildUrl(host)).openConnection();
            // Plain http connections skip this step. For https, the factory built from the
            // assist's TrustMeta is set only when one is returned; otherwise the default stays.
            if (conn instanceof HttpsURLConnection) {
                SSLSocketFactory factory = SslUtils.createSocketFactory(assist.getTrustMeta(), true);
                if (factory != null) ((HttpsURLConnection) conn).setSSLSocketFactory(factory);
            }
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The kept token is sent as the auth_token cookie, with the prefix added unless it is
            // already there. No cookie is sent when the token is null or empty.
            if (!TextUtils.isEmpty(token)) conn.setRequestProperty("Cookie", token.startsWith("auth_token=") ? token : "auth_token=" + token);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(payload);
            }
            int code = conn.getResponseCode();
            // Any status other than 200, other 2xx codes included, fails with the status as its
            // error code, and the body is not read.
            if (code != HttpURLConnection.HTTP_OK) {
                return new ActivateResult(code, null, "http status " + code);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            JSONObject answer = new JSONObject(out.toString("UTF-8"));
            // A missing error_code counts as 0. An answer of 0 with no token still fails, as
            // ERROR_LOCAL, so the one success return always carries a non-empty token.
            int errorCode = answer.optInt("error_code", 0);
            String newToken = answer.optString("token", null);
            if (errorCode != 0 || TextUtils.isEmpty(newToken)) {
                return new ActivateResult(errorCode == 0 ? ActivateResult.ERROR_LOCAL : errorCode, null,
                        answer.optString("error_message", "no token"));
            }
            return new ActivateResult(0, newToken, null);
        } catch (Exception e) {
            return ActivateResult.fromError(e.toString());
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
