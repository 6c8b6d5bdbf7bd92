/*
 * Queues data points in a bounded in-memory list and posts them as one JSON array on a single
 * daemon thread. record forwards each point to UsageRecorder, queues it and asks schedule for an
 * upload; UsCore.register also triggers schedule. A successful post removes only the items it
 * sent; a missing token or a failed post reschedules after the retry interval.
 */
package com.cloud.us.core;

import android.util.Log;

import com.cloud.basic.network.SslUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Data points: each record (type, name, values) is handed to the usage sinks at once and queued;
 * the queue is posted as one JSON batch to the data point server (UsCore's config) every interval,
 * and again after the retry interval when a post fails.
 */
public final class CloudRecorder {
    private static final String TAG = "CloudRecorder";
    private static final String PATH = "/u/statistic/v1/upload";
    /**
     * At the cap the oldest record is dropped, so a 501st record queued while offline evicts the
     * first.
     */
    private static final int MAX_QUEUE = 500;

    private static final List<JSONObject> queue = new ArrayList<>();
    /**
     * A single thread runs uploads one at a time and off the caller's thread.
     */
    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "cloud-recorder");
        t.setDaemon(true);
        return t;
    });
    private static ScheduledFuture<?> next;
    private static volatile boolean debug;

    private CloudRecorder() {
    }

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    public static void record(String type, String name, Map<String, ?> values) {
        Map<String, Object> copy = new HashMap<>();
        if (values != null) copy.putAll(values);
        UsageRecorder.record(name, type, copy);
        JSONObject item = new JSONObject();
        try {
            item.put("type", type);
            item.put("name", name);
            item.put("time", System.currentTimeMillis());
            item.put("values", new JSONObject(copy));
        } catch (Exception e) {
            // A JSON failure drops this record without queueing or scheduling it, though the sinks
            // have already received it.
            return;
        }
        synchronized (queue) {
            if (queue.size() >= MAX_QUEUE) queue.remove(0);
            queue.add(item);
        }
        if (debug) Log.d(TAG, "record " + item);
        // Each record asks for a normal-interval upload; schedule keeps a sooner pending one, so
        // frequent records do not keep pushing uploads back.
        schedule(false);
    }

    /** The number of records waiting for upload. */
    public static int pending() {
        synchronized (queue) {
            return queue.size();
        }
    }

    static void onConfigured() {
        schedule(false);
    }

    private static synchronized void schedule(boolean retry) {
        BaseRecordConfig config = UsCore.getConfig();
        if (config == null) return;
        long delay = Math.max(retry ? config.retryInterval() : config.interval(), 0L);
        // an upload pending sooner stays; a later one (its wait found before activation shortened it) or the one running gives way
        long left = next == null ? 0L : next.getDelay(TimeUnit.MILLISECONDS);
        // Example: with a 1,800,000 ms interval and a pending upload 600,000 ms away, that upload
        // stays; a 60,000 ms retry replaces it.
        if (left > 0 && left <= delay) return;
        // cancel(false) lets an upload that is already running finish.
        if (next != null) next.cancel(false);
        next = executor.schedule(CloudRecorder::upload, delay, TimeUnit.MILLISECONDS);
    }

    private static void upload() {
        BaseRecordConfig config = UsCore.getConfig();
        List<JSONObject> batch;
        synchronized (queue) {
            // Works on a snapshot so the lock is not held during the network call.
            batch = new ArrayList<>(queue);
        }
        // An empty queue ends the cycle with nothing rescheduled; the next record starts a new
        // one.
        if (config == null || batch.isEmpty()) return;
        String token = config.token();
        // Without a token the app is asked to activate and the batch stays queued for a retry.
        if (token == null || token.isEmpty()) {
            config.activate();
            schedule(true);
            return;
        }
        boolean ok = false;
        try {
            ok = post(config, token, new JSONArray(batch).toString());
        } catch (Exception e) {
            config.logError(TAG, e);
        }
        if (ok) {
            synchronized (queue) {
                // Removes only the posted item objects, so records queued during the post remain.
                queue.removeAll(batch);
            }
            // Records added during the post get their own normal-interval upload.
            if (pending() > 0) schedule(false);
        } else {
            schedule(true);
        }
    }

    private static String baseUrl(BaseRecordConfig config) {
        String operator = config.operator();
        if (operator == null || operator.isEmpty()) return null;
        // A full address is used as given, minus trailing slashes, and keeps its own port.
        if (operator.startsWith("http://") || operator.startsWith("https://")) return operator.replaceAll("/+$", "");
        return "https://" + operator + ":" + config.port(true);
    }

    private static boolean post(BaseRecordConfig config, String token, String body) throws Exception {
        String base = baseUrl(config);
        if (base == null) return false;
        HttpURLConnection conn = (HttpURLConnection) new URL(base + PATH).openConnection();
        if (conn instanceof HttpsURLConnection) {
            SSLSocketFactory factory = SslUtils.createSocketFactory(config.trustMeta(), true);
            if (factory != null) ((HttpsURLConnection) conn).setSSLSocketFactory(factory);
        }
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        conn.setRequestProperty("Cookie", "auth_token=" + token);
        int code;
        try {
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            code = conn.getResponseCode();
        } finally {
            // Runs even when the write or the status read fails; the exception then reaches
            // upload, which logs it and retries.
            conn.disconnect();
        }
        if (config.debug()) Log.d(TAG, "upload " + code);
        // Only a 2xx status counts; any other status keeps the batch for a retry.
        return code >= 200 && code < 300;
    }
}
