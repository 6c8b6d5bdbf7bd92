/*
 * Performs one JSON POST for the SDK: launch sets caller headers, then the method, 30-second
 * timeouts and, for HTTPS, a socket factory built from TrustMeta, writes the body, and returns the
 * status code with the parsed body.
 */
package com.cloud.sdk.abtest;

import com.cloud.basic.network.SslUtils;
import com.fenreto.i.SslSetupException;
import com.fenreto.p.TrustMeta;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one HTTPS (or, where the server address names it, HTTP) POST with a JSON body. Only a
 * 200 response body is read and parsed, and any other code returns a null JSON object. Malformed
 * JSON throws JSONException to the caller.
 */
class RequestLauncher {
    /**
     * postParams must be non-null, as its JSON text is the body. Failures in connecting, SSL setup
     * and IO propagate to the caller.
     */
    static HttpResponse launch(TrustMeta meta, String requestURL, JSONObject postParams, HashMap<String, String> headers)
            throws IOException, JSONException {
        ABTestLog.debug("RequestLauncher", "launchHTTPRequest: requestURL=[%s], postParams=[%s]", requestURL, postParams);
        // https as RequestManager adds it to a bare host, or http where a setting names it.
        HttpURLConnection httpsURLConnection = (HttpURLConnection) (new URL(requestURL)).openConnection();
        setRequestHeaders(httpsURLConnection, headers);   // 设置HTTP头
        configureConnection(httpsURLConnection, meta);
        // Headers and connection settings must be applied before this, since getOutputStream
        // connects and request properties cannot be changed after connecting.
        OutputStream os = httpsURLConnection.getOutputStream();
        os.write(postParams.toString().getBytes("UTF-8"));
        os.flush();
        os.close();

        String resp = null;
        // Blocks until the server answers, or throws when the 30-second read timeout expires.
        int respCode = httpsURLConnection.getResponseCode();

        JSONObject respJson = null;
        if (respCode == 200) {
            InputStream ins = httpsURLConnection.getInputStream();
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                copyStream(ins, byteArrayOutputStream);
                byte[] respBytes = byteArrayOutputStream.toByteArray();
                resp = new String(respBytes, "UTF-8");
                respJson = new JSONObject(resp);
            } finally {
                ins.close();
                httpsURLConnection.disconnect();
            }
        }

        return new HttpResponse(respCode, respJson);
    }

    private static void setRequestHeaders(HttpURLConnection httpsURLConnection, HashMap<String, String> headers) {
        // A null connection, or a null or empty map, means no custom headers.
        if (httpsURLConnection == null || headers == null || headers.size() <= 0) {
            return;
        }

        Iterator headerIterator = headers.keySet().iterator();

        while (headerIterator.hasNext()) {
            String headerKey = (String) headerIterator.next();

            // Each header is set in its own try, so one rejected key or value is logged and the
            // rest are still applied.
            try {
                httpsURLConnection.setRequestProperty(headerKey, headers.get(headerKey));
            } catch (Exception exception) {
                ABTestLog.printException(exception);
            }
        }

    }

    private static void configureConnection(HttpURLConnection connection, TrustMeta meta) throws ProtocolException, SslSetupException {
        connection.setRequestMethod("POST");
        connection.setDoInput(true);
        connection.setDoOutput(true);
        // 30000 ms each: 30 seconds to connect and 30 seconds of waiting on any single read.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);

        // Only HTTPS connections get a custom factory; plain HTTP, and HTTPS when SslUtils returns
        // null, keep the platform default.
        SSLSocketFactory socketFactory = connection instanceof HttpsURLConnection ? SslUtils.createSocketFactory(meta, true) : null;
        if (null != socketFactory) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
        }

    }

    private static boolean copyStream(InputStream inputStream, OutputStream os) throws IOException {
        int len;
        byte[] buffer = new byte[4096];

        // read returns -1 at end of stream and, with a 4096-byte buffer, does not return 0, so the
        // loop stops only at the end.
        while ((len = inputStream.read(buffer)) > 0) {
            os.write(buffer, 0, len);
        }

        return true;
    }

    static class HttpResponse {
        int httpResultCode;
        JSONObject jsonResponse;

        HttpResponse(int resultCode, JSONObject response) {
            httpResultCode = resultCode;
            jsonResponse = response;
        }

        @Override
        public String toString() {
            return "HTTPResponse{" +
                    "httpResultCode=" + httpResultCode +
                    ", jsonResponse=" + jsonResponse +
                    '}';
        }
    }
}
