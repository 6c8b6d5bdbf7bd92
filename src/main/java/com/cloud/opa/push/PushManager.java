/*
 * Acts as the process-wide entry point for the push client, a lazily created singleton. It holds
 * the app's show and click handlers, starts the remote client and the periodic timers, and
 * forwards incoming raw or JSON push messages. start does nothing in a process whose name ends
 * with :pushservice. Elsewhere it runs setup on the dispatcher's executor: the remote client
 * starts, pending data points load, then the timers begin. PushDispatcher reads the handlers on
 * each sync and each direct show.
 */
package com.cloud.opa.push;

import android.text.TextUtils;

import com.cloud.basic.Cloud;
import com.cloud.opa.analytics.ConfigUploader;
import com.cloud.opa.analytics.DataPointQueue;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.fenreto.e.ActStatus;
import com.fenreto.opa.remote.RemoteClient;
import com.fenreto.opa.response.PushEvent;
import com.fenreto.s.PushMeta;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PushManager {
    private Timer timer;

    private ClickHandler clickHandler;
    private ShowHandler showHandler;

    private PushManager() {

    }

    public static PushManager getInstance() {
        return InstanceHolder.instance;
    }

    private boolean isPushProcess() {
        String cur = ProcessUtil.getProcessName(Cloud.getContext());
        // ProcessUtil returns the text "null" on failure, which does not end with :pushservice, so
        // an unknown process is treated as a normal one.
        return cur != null && cur.endsWith(":pushservice");
    }

    private void startTimers() {
        // The Timer is created once; a second call leaves the existing schedules running.
        if (timer == null) {
            timer = new Timer();
            // Syncs every 3 s after a 1 s delay. The dispatcher's debounce and running flag stop
            // ticks that come too close or overlap a running sync from doing work.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    PushDispatcher.syncPushes();
                }
            }, 1000, 3 * 1000);
            // Sends due data points every 20 s, starting after 2 s.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    DataPointQueue.getInstance().sendDuePoints();
                }
            }, 2000, 20 * 1000);
            // Checks for a config upload every 600 s (ten minutes), starting after 6 s. Exceptions
            // are swallowed because an uncaught one in a TimerTask cancels the whole Timer, which
            // would also stop the other two tasks.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        ConfigUploader.uploadIfChanged();
                    } catch (Exception ignore) {
                    }
                }
            }, 6000, 600 * 1000);
        }
    }

    public ShowHandler getShowHandler() {
        return showHandler;
    }

    public void setShowHandler(ShowHandler showHandler) {
        this.showHandler = showHandler;
    }

    public ClickHandler getClickHandler() {
        return clickHandler;
    }

    public void setClickHandler(ClickHandler clickHandler) {
        this.clickHandler = clickHandler;
    }

    public void start() {
        if (isPushProcess()) return;

        PushDispatcher.executor.execute(new Runnable() {
            @Override
            public void run() {
                RemoteClient.getInstance().start();
                DataPointQueue.getInstance().loadPending();
                startTimers();
            }
        });
    }

    public void handleRawMessage(String rawData) {
        if (TextUtils.isEmpty(rawData)) return;

        // Strip the separator marker
        rawData = rawData.replace("$#$#", "");
        // replace removes every occurrence of the marker, not only a leading or trailing one,
        // before the data is sent on.
        RemoteClient.getInstance().sendData(rawData);
    }

    public void dispatchPushJson(String pushJson) {
        try {
            // Convert to PushEvent
            pushJson = pushJson.replace("$#$#", "");
            // The JSON must be an array; anything else throws, and the catch ignores it.
            JsonArray pushArray = new JsonParser().parse(pushJson).getAsJsonArray();
            List<PushEvent> events = new ArrayList<>();
            Gson gson = new Gson();
            // Every element is converted, but only the first event is shown. An empty array makes
            // get(0) throw, and the catch swallows that.
            for (JsonElement element : pushArray) {
                events.add(gson.fromJson(element, PushEvent.class));
            }

            // Handle PushEvent
            PushDispatcher.showPush(events.get(0));
        } catch (Exception ignore) {
        }
    }

    /**
     * Called on a dispatcher executor thread with the decoded push data.
     */
    public interface ShowHandler {
        void onShow(PushMeta meta, Object msgData);
    }

    /**
     * Called on the main thread; returning ActStatus.Info.PLACEHOLDER means no click is recorded.
     */
    public interface ClickHandler {
        ActStatus.Info handleClick(PushMeta meta, Object msgData);
    }

    private static class InstanceHolder {
        // Static initializer ensures thread safety and lazy instantiation.
        private static final PushManager instance = new PushManager();
    }
}
