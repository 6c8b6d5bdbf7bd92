/*
 * Sends one activation or periodic report as a gzip-compressed JSON POST on a background thread
 * and turns the outcome into a callback code. doInBackground checks the network permission, builds
 * the body through ActivateJson, picks the path from the activation type, posts with an auth
 * cookie and reads error_code from a 200 reply. onPostExecute then maps the status and error code
 * to 0, 1 or 2. Any failure before a response code is read leaves the status at 0, which is
 * reported as code 2.
 */
package com.cloud.sdk.activate2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.cloud.basic.network.SslUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上报活跃task
 */
class ActivateTask extends AsyncTask<String, Integer, ActivateTask.ResponseResult> {
    private final ActivateCallback callback;
    private final ActivateConfig config;
    /**
     * 1 selects the active path and 2 the rdau path; any other value leaves the path empty.
     */
    private int activateType;

    /**
     * Both fields start at 0, and statusCode stays 0 unless a response code is read.
     */
    class ResponseResult {
        int statusCode;
        int errorCode;
    }

    ActivateTask(ActivateConfig config, ActivateCallback callback, int activateType) {
        this.callback = callback;
        this.config = config;
        this.activateType = activateType;
    }

    private static String buildUrl(ActivateConfig config, int activateType) {
        String path = "";
        if (activateType == 1) {
            path = "active";
        } else if (activateType == 2) {
            path = "rdau";
        }
        String host = config.getHost();
        return String.format(host != null && host.contains("://") ? "%s/u/statistic/%s" : "https://%s/u/statistic/%s", host, path);
    }

    private void reportError(ResponseResult result) {
        String msgInfo = "status code: " + result.statusCode + ", errorCode: " + result.errorCode;
        // Code 2 carries both numbers in the message, for example status code: 500, errorCode: 0.
        callback.onResult(2, msgInfo);
    }

    @Override
    protected ResponseResult doInBackground(String... strings) {
        ResponseResult result = new ResponseResult();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Context context = config.getContext();
            // On API 23 and later the INTERNET permission is checked at run time; without it the
            // default result leads to callback code 2.
            if (context.checkSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                Log.e("ActiveTask", "no network permission");
                return result;
            }
        }

        String requestBody = buildRequestBody(config);
        // An empty body, which means the JSON build failed, also returns the default result, so no
        // request is sent.
        if (TextUtils.isEmpty(requestBody)) return result;
        if (config.isDebug())
            Log.i("Active", String.format("activateType=[%d], requestBody=[%s]", activateType, requestBody));
        HttpURLConnection conn = null;
        try {
            // https for a bare host, or http where the host setting names it
            conn = (HttpURLConnection) new URL(buildUrl(config, activateType)).openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // 设置连接请求参数
            conn.setRequestMethod("POST");
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            // The token is put in as is; a null token gives the text auth_token=null.
            conn.setRequestProperty("Cookie", "auth_token=" + config.getAuthToken());
            conn.setRequestProperty("Content-Encoding", "gzip");

            // 设置SSLSocketFactory
            SSLSocketFactory factory = conn instanceof HttpsURLConnection ? SslUtils.createSocketFactory(config.getTrustMeta(), true) : null;
            if (factory != null) ((HttpsURLConnection) conn).setSSLSocketFactory(factory);

            OutputStream os = conn.getOutputStream();
            byte[] requestBytes = requestBody.getBytes("UTF-8");
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // The whole body is compressed in memory first; finish writes the gzip trailer,
            // without which the bytes sent would be an incomplete stream.
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
            gzipOutputStream.write(requestBytes);
            gzipOutputStream.finish();
            byteArrayOutputStream.flush();
            DataOutputStream outStream = new DataOutputStream(os);
            outStream.write(byteArrayOutputStream.toByteArray());
            outStream.flush();
            outStream.close();
            byteArrayOutputStream.close();
            gzipOutputStream.close();

            conn.connect();
            int responseCode = conn.getResponseCode();
            result.statusCode = responseCode;
            if (config.isDebug())
                Log.i("Active", String.format("activateType=[%d], responseCode=[%s]", activateType, responseCode));

            // Only a 200 reply is read; other codes keep errorCode 0 and are reported by their
            // status.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream in = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in), 8 * 1024);
                String line = "";
                String responseText = "";
                while ((line = reader.readLine()) != null) responseText += line;
                reader.close();
                JSONObject o = new JSONObject(responseText);
                if (config.isDebug())
                    Log.i("Active", String.format("activateType=[%d], response=[%s]", activateType, o.toString()));

                // A reply without error_code keeps errorCode 0, which counts as success.
                if (o.has("error_code")) {
                    result.errorCode = o.getInt("error_code");
                }
            }
            conn.disconnect();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) conn.disconnect();
        }

        return result;
    }

    @Override
    protected void onPostExecute(ResponseResult result) {
        super.onPostExecute(result);
        // A 200 with error 0 gives 0, a 200 with error 1001 gives 1 with no message, and anything
        // else gives 2 through reportError.
        if (result.statusCode == HttpURLConnection.HTTP_OK && result.errorCode == 0) {
            callback.onResult(0, null);
        } else if (result.statusCode == HttpURLConnection.HTTP_OK) {
            if (result.errorCode == 1001) {
                callback.onResult(1, null);
            } else {
                reportError(result);
            }
        } else {
            reportError(result);
        }
    }

    /**
     * Returns an empty string when building the JSON throws, which doInBackground treats as
     * nothing to send.
     */
    private static String buildRequestBody(ActivateConfig config) {
        JSONObject body = null;
        try {
            body = ActivateJson.buildJson(config);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (body == null)
            return "";
        return body.toString();
    }
}
