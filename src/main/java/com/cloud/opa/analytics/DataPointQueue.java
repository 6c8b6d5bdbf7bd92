/*
 * Holds each PushStatusRequest back for a random delay before dispatching it as a PushStatusTask.
 * Pending points are kept in an in-memory set and mirrored to SharedPreferences under the request
 * key, so they survive a restart. The main process uses "pending_data_point", and another process
 * uses the part of its name after the colon as a prefix. A process whose name has no colon gets no
 * prefs, and each request is then dispatched at once. loadPending must finish before sendDuePoints
 * does anything. All prefs writes run on one background thread in submission order.
 */
package com.cloud.opa.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.cloud.basic.Cloud;
import com.cloud.basic.log.SdkLog;
import com.cloud.basic.network.NetworkUtils;
import com.cloud.basic.task.TaskManager;
import com.cloud.basic.thread.NamedThreadFactory;
import com.cloud.push.OpaManager;
import com.cloud.opa.push.ProcessUtil;
import com.cloud.opa.request.PushStatusRequest;
import com.cloud.opa.tasks.PushStatusTask;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class DataPointQueue {

    private static final String logTag = "c";

    /**
     * isDue treats a point planned more than one day ahead as due at once.
     */
    private static final long maxDelayMillis = TimeUnit.DAYS.toMillis(1);

    private SharedPreferences prefs;
    private Gson gson;
    private ExecutorService executor;
    private volatile boolean loaded = false; // 队列是否已完成加载
    private volatile boolean sending = false; // 是否正在发送点
    private CopyOnWriteArraySet<DataPoint> pendingPoints = new CopyOnWriteArraySet<>(); // 待发送的点


    /**
     * For example, with the default 20 minutes the maximum is 1,200,000 ms, so a random value of
     * 0.5 gives 600,000 ms. The result is 0 only when random times max is below 0.5.
     */
    private static long randomDelay() {
        double random = Math.random(); // [0, 1)
        return Math.round(random * getMaxDelayMillis());
    }

    public static DataPointQueue getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Reads "opa_data_point_delay" as a string of minutes, falling back to 20 on any parse error.
     * A value such as "-5" gives -300,000 ms, which schedule dispatches at once.
     */
    private static long getMaxDelayMillis() {
        try {
            String maxDelayMinutes = OpaManager.getRecorder().getOrDefault("opa_data_point_delay", String.valueOf(20L));
            return TimeUnit.MINUTES.toMillis(Long.parseLong(maxDelayMinutes));
        } catch (Exception e) {
            return TimeUnit.MINUTES.toMillis(20);
        }
    }

    /**
     * The instance is created when getInstance first touches this holder class.
     */
    private static class SingletonHolder {
        private static DataPointQueue INSTANCE = new DataPointQueue();
    }

    private DataPointQueue() {
        if (ProcessUtil.isMainProcess(Cloud.getContext())) {
            prefs = Cloud.getContext().getSharedPreferences("pending_data_point", Context.MODE_PRIVATE);
        } else {
            String processName = ProcessUtil.getProcessName(Cloud.getContext());
            // For example, "app:remote" gives "remote_pending_data_point"; with several colons
            // only the second segment is used.
            if (processName.contains(":")) {
                String[] split = processName.split(":");
                prefs = Cloud.getContext().getSharedPreferences(split[1] + "_pending_data_point", Context.MODE_PRIVATE);
            }
        }

        gson = new Gson();
        executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("analyze"));
    }

    /**
     * Only String values are read. Entries that fail to parse or are not sendable stay in the file
     * but are not queued.
     */
    public void loadPending() { // 从文件加载待报队列
        if (prefs == null) {
            return;
        }
        SdkLog.warn(logTag, "load");
        Map<String, ?> all = prefs.getAll();
        Set<? extends Map.Entry<String, ?>> entries = all.entrySet();
        for (Map.Entry<String, ?> entry : entries) {
            if (entry.getValue() instanceof String) {
                DataPoint point;
                try {
                    point = gson.fromJson((String) entry.getValue(), DataPoint.class);
                } catch (Exception e) {
                    continue; // 反序列化失败的key不加载也不删除
                }

                if (point == null || !point.isSendable()) {
                    continue; // 队列中的失效点不加载也不删除
                }

                pendingPoints.add(point);
            }
        }
        loaded = true;
        SdkLog.warn(logTag, "load: done " + pendingPoints.size());
    }

    /**
     * 往队列中排队发送PushStatusRequest
     */
    public void schedule(final PushStatusRequest request) {
        // Without prefs nothing can be persisted, so the request is sent at once.
        if (prefs == null) {
            TaskManager.getInstance().dispatch(new PushStatusTask(request));
            return;
        }

        long delay = randomDelay();
        if (delay <= 0) {
            TaskManager.getInstance().dispatch(new PushStatusTask(request));
            return;
        }
        SdkLog.warn(logTag, "plan: " + delay / 1000);

        // The planned time is absolute wall-clock time, so it still holds after loadPending
        // restores the point in a new process.
        final DataPoint point = new DataPoint(System.currentTimeMillis() + delay, request);
        // The point enters memory before the write is queued, so sendDuePoints can see it before
        // it is persisted.
        pendingPoints.add(point);

        executor.execute(new Runnable() { // 异步操作
            @Override
            public void run() {
                // A later request with the same key overwrites this stored entry, while both
                // points stay in memory. commit blocks only the executor thread.
                prefs.edit().putString(request.getKey(), gson.toJson(point)).commit();
            }
        });
    }

    public void sendDuePoints() {
        if (prefs == null) {
            return;
        }

        if (!loaded) { // 如果队列还没加载完
            return;
        }

        // sending stays true from here until the early returns below or the executor task clears
        // it, so overlapping calls do nothing.
        if (sending) { // 避免重复发送
            return;
        }
        sending = true;

        final ArrayList<DataPoint> dueList = new ArrayList<>(); // 到期的点
        final ArrayList<String> dueKeys = new ArrayList<>();

        /*
            CopyOnWriteArraySet的迭代器不会抛出ConcurrentModificationException
         */
        for (DataPoint point : pendingPoints) {
            if (isDue(point)) {
                dueList.add(point);
                dueKeys.add(point.getRequest().getKey());
            }
        }

        if (dueList.size() == 0) {
            sending = false;
            return;
        }

        // With no network nothing is removed, and due points wait for the next call.
        if (!NetworkUtils.isConnected()) {
            sending = false;
            return;
        }

        SdkLog.warn(logTag, "send: " + dueList.size());

        // Points leave memory before dispatch, so a later scan cannot pick them again.
        pendingPoints.removeAll(dueList); // 先从队列中移除
        for (DataPoint point : dueList) {
            TaskManager.getInstance().dispatch(new PushStatusTask(point.getRequest()));
        }

        executor.execute(new Runnable() { // 异步操作
            @Override
            public void run() {
                SharedPreferences.Editor editor = prefs.edit();
                for (String key : dueKeys) { // 删除持久化
                    // Puts with one key share one stored slot, so the entry is kept while any
                    // in-memory point still uses that key.
                    if (!hasPendingKey(key)) {
                        editor.remove(key);
                    }
                }

                editor.commit();
                // Cleared only after commit, so a call made during the removal still returns
                // early.
                sending = false;
            }
        });
    }

    /**
     * Whether a point still waiting in memory uses the given key.
     */
    private boolean hasPendingKey(String key) {
        for (DataPoint point : pendingPoints) {
            String other = point.getRequest().getKey();
            if (key == null ? other == null : key.equals(other)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否算到期
     */
    private boolean isDue(@NonNull DataPoint point) {
        // For example, with now at 1000 a plan of 999 is due, but a plan of exactly 1000 is not.
        long currentTime = System.currentTimeMillis();
        return point.getPlannedTime() < currentTime // 已逾期
                || point.getPlannedTime() - currentTime > maxDelayMillis; // 极端错误时间
    }
}
