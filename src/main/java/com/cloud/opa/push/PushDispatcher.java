/*
 * Pulls pending push events from the remote client and decodes each payload into the data class of
 * its declared type. Events whose content category is disabled are recorded as blocked after a
 * server check. The rest go to the app's show handler on the shared executor. Only types
 * registered through addSupportedTypes are decoded. syncPushes blocks its caller until every event
 * has counted down a shared latch or six minutes pass; the running flag plus a 3000 ms debounce
 * keep syncs apart. showPush handles a single event delivered directly, recording it and passing
 * it to the click handler on the main thread.
 */
package com.cloud.opa.push;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.cloud.basic.log.SdkLog;
import com.cloud.basic.thread.NamedThreadFactory;
import com.cloud.push.OpaHelper;
import com.cloud.opa.analytics.ConfigCache;
import com.cloud.opa.analytics.ConfigUploader;
import com.cloud.opa.analytics.PushRecorder;
import com.fenreto.e.ActStatus;
import com.fenreto.e.DataType;
import com.fenreto.e.EdStatus;
import com.fenreto.i.Rec;
import com.fenreto.opa.remote.RemoteClient;
import com.fenreto.opa.response.PushEvent;
import com.fenreto.s.PushMeta;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PushDispatcher {
    static final String logTag = "a";
    /**
     * A copy-on-write list, so sync threads can read it while types are being added without
     * locking; duplicates are kept.
     */
    private static CopyOnWriteArrayList<DataType> supportedTypes = new CopyOnWriteArrayList<>();
    public static final ExecutorService executor;
    public static final Handler mainHandler;
    /**
     * Start time of the last accepted sync, which the debounce compares against.
     */
    private static volatile long lastRunTime = 0;
    private static volatile boolean running = false;

    static {
        ThreadFactory namedThreadFactory = new NamedThreadFactory("client");
        // Three fixed threads and a 20-slot queue. When the queue is full, the oldest waiting task
        // is dropped to make room for the new one.
        executor = new ThreadPoolExecutor(3, 3, 20, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(20), namedThreadFactory, new ThreadPoolExecutor.DiscardOldestPolicy());
        // Posts to the main thread, where click handlers run.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static void syncPushes() {
        if (!ConfigUploader.isClientEnabled()) return;
        // This check takes no lock, so while a sync is in progress, later timer ticks return at
        // once.
        if (running) return;
        running = true;

        synchronized (PushDispatcher.class) {
            long currentTime = System.currentTimeMillis();

            // Debounce: Check if last sync was within 3000ms
            if (Math.abs(currentTime - lastRunTime) <= 3000) {
                // Clearing the flag lets the next tick try again. For example, a last run at 10000
                // and now at 12500 differ by 2500, which is within the window, so this call ends.
                // Math.abs also rejects a clock that moved back by 3000 ms or less.
                running = false;
                return;
            }

            lastRunTime = currentTime;
        }

        PushManager.ShowHandler showHandler = PushManager.getInstance().getShowHandler();
        // 1. Get the push events
        List<PushEvent> events = RemoteClient.getInstance().getPushEvents();
        if (events == null || events.size() == 0) {
            running = false;
            return;
        }

        // 2. Handle each event
        final CountDownLatch latch = new CountDownLatch(events.size());
        for (PushEvent it : events) {
            // Decoded with record set to false, so unsupported or unparsable events are skipped
            // here without being recorded.
            Object data = parsePushEvent(it, false);
            final PushMeta meta = new PushMeta(it);
            if (data == null) {
                latch.countDown();
                continue;
            }

            // 3.1 Category not enabled: record as blocked
            if (!ConfigCache.isFeatureEnabled(it.getContentCategory())) {
                // The block is recorded only from onSuccess of the server check; the event's count
                // is released in onFinished.
                RemoteClient.getInstance().requestCheck(it.getPushId(), it.getPushSignature(), new PushCallback() {
                    @Override
                    public void onSuccess() {
                        // Record blocked category
                        OpaHelper.recordShow(EdStatus.BLOCK, EdStatus.Info.ED_BLOCK_CATEGORY, meta);
                    }

                    @Override
                    public void onFinished() {
                        // 4. Decrease the counter.
                        latch.countDown();
                    }
                });
                continue;
            }

            // 3.2 Category enabled: show through the handler
            if (showHandler != null) {
                SdkLog.warn(logTag, "shown: " + meta.getPushId());
                RemoteClient.getInstance().requestCheckWithSuccess(it.getPushId(), it.getPushSignature(),
                        new ShowCallback(meta, showHandler, data, latch));
            } else {
                // 3.3 No show handler
                latch.countDown();
            }
        }

        try {
            // Waits at most six minutes. Whether the wait ends, times out or is interrupted,
            // running is cleared so later syncs can start.
            latch.await(6, TimeUnit.MINUTES);
            running = false;
        } catch (InterruptedException e) {
            running = false;
        }
    }

    public static void addSupportedTypes(final DataType[] values) {
        if (values == null) return;
        // The types added here are the only ones parsePushEvent accepts.
        supportedTypes.addAll(Arrays.asList(values));
    }

    /**
     * Records the event as passed and shown, then passes it to the click handler.
     *
     * @param event the push event
     */
    public static void showPush(final PushEvent event) {
        // A null result still records the pass and the show, then a click with no info.
        Object data = parsePushEvent(event, false);
        final PushMeta meta = new PushMeta(event);

        // Record as passed and shown
        PushRecorder.recordPush(Rec.PASS, null, meta);
        OpaHelper.recordShow(EdStatus.SUCCESS, null, meta);

        // Call ClickHandler
        final PushManager.ClickHandler clickHandler = PushManager.getInstance().getClickHandler();
        if (data != null && clickHandler != null) {
            // The click handler runs on the main thread. If it returns PLACEHOLDER, no click is
            // recorded; any other info is recorded with the click.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ActStatus.Info actInfo = clickHandler.handleClick(meta, data);
                    if (!ActStatus.Info.PLACEHOLDER.equals(actInfo))
                        OpaHelper.recordClick(ActStatus.CLICK, actInfo, meta);
                }
            });
        } else {
            OpaHelper.recordClick(ActStatus.CLICK, null, meta);
        }
    }

    /**
     * Returns the decoded object or null. When record is true, each failure is recorded as a block
     * with its reason: an unsupported type, empty raw data, or a decode or parse failure.
     */
    public static Object parsePushEvent(final PushEvent event, boolean record) {
        final PushMeta meta = new PushMeta(event);
        String type = event.getDataType();
        String raw = event.getRawData();

        // 1. Check that the data type is supported
        DataType dataType = DataType.valueOfString(type);
        if (dataType == null || !supportedTypes.contains(dataType)) {
            if (record) PushRecorder.recordPush(Rec.BLOCK, Rec.Info.BLOCK_SUPPORT_FAIL, meta);
            return null;
        }

        // 2. Check raw data
        SdkLog.warn(logTag, "run: type:" + type + ", raw:" + raw
                + ", dataType:" + dataType + ", className:" + dataType.getClazz().getSimpleName());
        if (raw == null || raw.length() == 0) {
            if (record) PushRecorder.recordPush(Rec.BLOCK, Rec.Info.BLOCK_PARSE_FAIL, meta);
            return null;
        }

        // 3. Decode, parse, and instantiate
        try {
            byte[] input = Base64.decode(raw, Base64.DEFAULT);
            // Looks up a public parseFrom(byte[]) on the type's class. The class is passed as the
            // receiver, which invoke ignores when the method is static.
            Method parseMethod = dataType.getClazz().getMethod("parseFrom", new Class[]{byte[].class});
            Object pushObj = parseMethod.invoke(dataType.getClazz(), new Object[]{input});
            // The result is returned only when it is an instance of the declared class.
            if (dataType.getClazz().isInstance(pushObj)) return pushObj;
            if (record) PushRecorder.recordPush(Rec.BLOCK, Rec.Info.BLOCK_PARSE_FAIL, meta);
            return null;
        } catch (Throwable e) {
            if (record) PushRecorder.recordPush(Rec.BLOCK, Rec.Info.BLOCK_PARSE_FAIL, meta);
            SdkLog.debug(logTag, "checkLocalAndSubmit: " + e.getMessage());
            return null;
        }
    }

    /**
     * syncPushes does its per-event work in onSuccess and releases its latch in onFinished.
     */
    public interface PushCallback {
        void onSuccess();

        void onFinished();
    }

    /**
     * Carries one event's meta, decoded data and show handler, plus the shared latch, into
     * requestCheckWithSuccess.
     */
    static final class ShowCallback implements PushCallback {
        final PushMeta meta;
        final PushManager.ShowHandler handler;
        final Object data;
        final CountDownLatch latch;

        ShowCallback(PushMeta meta, PushManager.ShowHandler handler, Object data, CountDownLatch latch) {
            this.meta = meta;
            this.handler = handler;
            this.data = data;
            this.latch = latch;
        }

        @Override
        public void onSuccess() {
            SdkLog.warn(logTag, "onNewEvent: " + meta.getPushId());
            // onShow is handed to the executor so the handler does not run on the callback's
            // thread. The latch is released in onFinished, not when onShow completes.
            executor.execute(new CallbackTask(this));
        }

        @Override
        public void onFinished() {
            // 4. Decrease the counter.
            latch.countDown();
        }

        class CallbackTask implements Runnable {
            final ShowCallback showCallback;

            CallbackTask(ShowCallback showCallback) {
                this.showCallback = showCallback;
            }

            @Override
            public void run() {
                showCallback.handler.onShow(showCallback.meta, showCallback.data);
            }
        }
    }
}
