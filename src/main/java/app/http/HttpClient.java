/*
 * Issues GET requests over HttpURLConnection with 15-second connect and read timeouts, merging the
 * caller's headers with the shared defaultHeaders map. fetch reads the whole body into a byte
 * array through openStream and readBytes. fetchStream instead returns the open, possibly inflated
 * stream for the caller to consume. Both log the request and the response status and headers, and
 * on an IOException print the stack trace and return null.
 */
package app.http;

import app.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.InflaterInputStream;

public class HttpClient {
    /**
     * Applied by applyDefaultHeaders after the caller's headers, so a default replaces a caller
     * value of the same name.
     */
    public Map<String,String> defaultHeaders = new HashMap<>();
    /**
     * Holder-class idiom: the JVM creates instance once, when ClientHolder is first used.
     */
    public static class ClientHolder {
        public static final HttpClient instance = new HttpClient();
    }
    public static class BaseResponse {
        public int statusCode;
        public String contentType;
        /**
         * Copied from getContentLength, which is -1 when the server sends no usable length.
         */
        public int contentLength;
        public byte[] body;
        /**
         * LinkedHashMap keeps the order from getHeaderFields, including its null key that holds
         * the status line.
         */
        public Map<String, List<String>> headers = new LinkedHashMap<>();
    }

    public static class StreamResponse extends BaseResponse {
        /**
         * Value of the x-meta-hash response header, null when the server omits it.
         */
        public String metaHash;
        public InputStream stream;
    }
    public BaseResponse fetch(String url, Map<String,String> customHeaders) {
        HttpURLConnection conn = null;
        BaseResponse response = null;
        try {
            Logger.d("HttpURLClient","start request url:"+url+",headers:"+customHeaders);
            URL myUrl = new URL(url);
            conn = (HttpURLConnection) myUrl.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (customHeaders != null) {
                for (String key:customHeaders.keySet()) {
                    // Host is skipped in any letter case, so the connection keeps the host taken
                    // from the URL.
                    if (key.equalsIgnoreCase("host")) continue;
                    conn.setRequestProperty(key,customHeaders.get(key));
                }
            }
            applyDefaultHeaders(conn);
            conn.connect();
            // getInputStream reads the response; for an HTTP error status HttpURLConnection throws
            // here instead, which reaches the catch below and makes fetch return null.
            if (conn.getInputStream() == null) {
                Logger.d("HttpURLClient","response inputStream is null");
                return null;
            }

            response = new BaseResponse();
            response.statusCode = conn.getResponseCode();
            response.contentType = conn.getContentType();
            byte[] data = null;
            // If reading fails, the error is printed and body stays null, while status and headers
            // are still returned.
            try (InputStream inputStream = this.openStream(conn)) {
                data = readBytes(inputStream);
            } catch (IOException e) {
                e.printStackTrace();
            }
            response.body = data;
            response.contentLength = conn.getContentLength();
            response.headers.putAll(conn.getHeaderFields());
            Logger.d("HttpURLClient","response code:"+response.statusCode+",response headers:" + response.headers);
            return response;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    public InputStream openStream(HttpURLConnection conn) throws IOException {
        // Only a Transfer-Encoding of deflate, in any case, is inflated; every other value, gzip
        // included, passes through as raw bytes.
        if ("deflate".equalsIgnoreCase(conn.getHeaderField("Transfer-Encoding"))) {
            return new InflaterInputStream(conn.getInputStream());
        }
        return conn.getInputStream();
    }
    /**
     * Copies the stream into memory in reads of up to 1024 bytes, e.g. 2500 bytes arrive as 1024,
     * 1024 and 452 before read returns -1. The input stream is closed even on failure, a read
     * error yields null rather than partial data, and a null stream also returns null.
     */
    public byte[] readBytes(final InputStream in) {
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream bos = null;
        DataOutputStream dos = null;
        byte[] result = null;
        try {
            byte[] buffer = new byte[1024];
            int count = 0;
            bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);
            while ((count = in.read(buffer, 0, buffer.length)) != -1) {
                dos.write(buffer, 0, count);
            }
            result = bos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public StreamResponse fetchStream(String url, Map<String,String> customHeaders) {
        HttpURLConnection conn = null;
        StreamResponse response = null;
        try {
            Logger.d("HttpURLClient","start request url:"+url+",headers:"+customHeaders);
            URL myUrl = new URL(url);
            conn = (HttpURLConnection) myUrl.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (customHeaders != null) {
                for (String key:customHeaders.keySet()) {
                    if (key.equalsIgnoreCase("host")) continue;
                    conn.setRequestProperty(key,customHeaders.get(key));
                }
            }
            applyDefaultHeaders(conn);
            conn.connect();
            if (conn.getInputStream() == null) {
                Logger.d("HttpURLClient","response inputStream is null");
                return null;
            }

            response = new StreamResponse();
            response.metaHash = conn.getHeaderField("x-meta-hash");
            response.statusCode = conn.getResponseCode();
            response.contentType = conn.getContentType();
            // The stream is handed over still open; the caller must read and close it, and nothing
            // here disconnects the connection.
            response.stream = this.openStream(conn);
            response.contentLength = conn.getContentLength();
            response.headers.putAll(conn.getHeaderFields());
            Logger.d("HttpURLClient","response code:"+response.statusCode+",response headers:" + response.headers);
            return response;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Runs after the custom headers in both fetch methods, since setRequestProperty replaces an
     * earlier value for the same key.
     */
    public final void applyDefaultHeaders(HttpURLConnection connection) {
        for (Map.Entry<String, String> entry : this.defaultHeaders.entrySet()) {
            connection.setRequestProperty(entry.getKey(), entry.getValue());
        }
    }

}
