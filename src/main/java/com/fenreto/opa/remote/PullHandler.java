/*
 * Runs on the looper it is given and maps message codes to work: 2009 asks for a pull that
 * respects the pull interval, 2011 forces one, and 3001 carries a JSON array of push events. A
 * pull calls the remote API synchronously, passes returned events and the data cache's pending
 * events to PushEventManager, and records the time in memory and in SettingsStore. Failures shift
 * that timestamp to delay the next allowed pull.
 */
package com.fenreto.opa.remote;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.cloud.basic.log.SdkLog;
import com.cloud.push.OpaManager;
import com.cloud.opa.request.AppInfoRequest;
import com.cloud.opa.pushstate.PushState;
import com.cloud.opa.tasks.ApiProvider;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.fenreto.i.Api;
import com.fenreto.opa.response.PushEvent;
import com.fenreto.opa.response.PushResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Response;

class PullHandler extends Handler {
    private static String TAG = OpaManager.class.getSimpleName();

    /**
     * Zero means no pull has been marked in this process, which makes canUpdate fall back to the
     * stored time.
     */
    private long lastUpdateTime = 0;
    PullHandler(Looper looper) {
        super(looper);
    }

    private void pullMessages(boolean isForceUpdate) {
        // Pulls only when the recorder is real and has an app id; a value of "false" in any letter
        // case for opa_enable_pull turns pulling off.
        if (OpaManager.isRecorderReal() && !TextUtils.isEmpty(OpaManager.getRecorder().getAppId())) {
            String enablePull = OpaManager.getRecorder().getOrDefault("opa_enable_pull", String.valueOf(true));
            if (String.valueOf(false).equalsIgnoreCase(enablePull)) {
                return;
            }

            SdkLog.warn(TAG,  "ForceUpdate: " + isForceUpdate);
            if (!isForceUpdate && !canUpdate()) {
                return;
            }
            Api api;
            try {
                api = ApiProvider.getInstance().getApi();
            } catch (Exception e) {
                return;
            }
            Call<PushResponse> call = api.pullMessage(new AppInfoRequest());
            // Marks the attempt before the call so another non-forced pull is refused for one
            // retry interval even if this call hangs: with the 60-minute default, canUpdate sees
            // an age of 50 minutes at once and allows a pull again 10 minutes later.
            this.lastUpdateTime = System.currentTimeMillis() - getPullInterval() + getRetryInterval();

            try {
                Response<PushResponse> response = call.execute();
                SdkLog.warn(TAG, "processData: response:" + response + ", code:" + response.code());

                if (response.code() == 200) {
                    PushResponse body = response.body();
                    if (body != null) {
                        PushEvent[] events = body.getMsgs();
                        PushEventManager.getInstance().onNewArrival(events);
                    }
                    this.lastUpdateTime = System.currentTimeMillis();
                    SettingsStore.getInstance().setLastUpdateTime(this.lastUpdateTime);
                } else {
                    // A non-200 reply still reaches the pending-event delivery below; only an
                    // exception skips it.
                    scheduleNextPull();
                }


                PushState cacheData = com.fenreto.opa.remote.OpaManager.getInstance().getDataCache();
                if (cacheData.isPushEnabled()) {
                    PushEvent[] pendingEvents = cacheData.getPendingEvents();
                    if (pendingEvents.length > 0) {
                        PushEventManager.getInstance().onNewArrival(pendingEvents);
                        SettingsStore.getInstance().setLastUpdateTime(System.currentTimeMillis());
                    }
                }


            } catch (Throwable e) {
                SdkLog.debug(TAG, "onFailure: e:" + e.getMessage());
                scheduleNextPull();
            }


        }
    }

    /**
     * With the 15-minute floor this is at least 150,000 ms; the 60-minute default gives 600,000
     * ms.
     */
    private static long getRetryInterval() {
        return getPullInterval() / 6L;
    }

    private static long getPullInterval() {

        try {
            // Reads minutes from the recorder, raises anything under 15 to 15 and converts to
            // milliseconds, so "10" gives 900,000 ms; a value that is not an int falls back to 60
            // minutes.
            long interval = Integer.parseInt(OpaManager.getRecorder().getOrDefault("opa_pull_interval_m", "60"));
            return interval < 15L ? TimeUnit.MINUTES.toMillis(15L) : TimeUnit.MINUTES.toMillis(interval);
        } catch (Exception e) {
            return TimeUnit.MINUTES.toMillis(60L);
        }
    }
    private boolean canUpdate() {
        long lastUpdateTimeSetting = this.lastUpdateTime;
        if (lastUpdateTimeSetting == 0L) {
            lastUpdateTimeSetting = SettingsStore.getInstance().getLastUpdateTime();
        }

        // Absolute difference, so a stored time in the future, such as after the clock is set
        // back, also counts as elapsed time.
        long sub = Math.abs(System.currentTimeMillis() - lastUpdateTimeSetting);
        if (sub < getPullInterval()) {
            SdkLog.warn(TAG, "CanUpdate: false " + sub);
            return false;
        } else {
            SdkLog.warn(TAG, "CanUpdate: true");
            return true;
        }
    }

    /**
     * Memory gets the current time, blocking non-forced pulls in this process for a full interval,
     * while storage gets a time that a fresh process reads as allowing a pull after one retry
     * interval.
     */
    private void scheduleNextPull() {
        this.lastUpdateTime = System.currentTimeMillis();
        SettingsStore.getInstance().setLastUpdateTime(this.lastUpdateTime - getPullInterval() + getRetryInterval());
    }

    public void handleMessage(Message msg) {
        int code = msg.what;
        if (code == 2009) {
            this.pullMessages(false);
        } else if (code == 2011) {
            this.pullMessages(true);
        } else if (code == 3001) {
            try {
                String json = (String) msg.obj;
                // A payload that is not a JSON array throws here and, like any other parse
                // failure, is only logged, so no events are delivered.
                JsonArray ja = (new JsonParser()).parse(json).getAsJsonArray();
                ArrayList list = new ArrayList();
                Gson gson = new Gson();
                Iterator iterator = ja.iterator();

                while(iterator.hasNext()) {
                    JsonElement element = (JsonElement)iterator.next();
                    PushEvent event = gson.fromJson(element, PushEvent.class);
                    list.add(event);
                }

                PushEventManager.getInstance().onNewArrival((PushEvent[])list.toArray(new PushEvent[list.size()]));
            } catch (JsonParseException e) {
                SdkLog.debug(TAG, e.toString());
            } catch (Throwable e) {
                SdkLog.debug(TAG, e.toString());
            }
        }

    }
}
