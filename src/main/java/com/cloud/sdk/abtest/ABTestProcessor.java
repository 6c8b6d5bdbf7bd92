/*
 * Keeps the device's experiment state in memory, mirrors it from a local database and reconciles
 * it with the server. Server work runs on a dedicated HandlerThread: message 0 or 2 runs a
 * prefetch then a sync, and message 1 runs only a sync. The maps loaded by reloadStores are shared
 * between that thread and callers of triggerDiversions; apart from initialize, the methods that
 * read or replace them do so under the instance lock. initialize creates the RequestManager and
 * must precede updateToken and any queued server work. Server result codes 4701 and 4702 switch
 * processing off and store the time in settings.
 */
package com.cloud.sdk.abtest;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.fenreto.p.TrustMeta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class ABTestProcessor {
    private Context context;
    private Handler handler;
    private HandlerThread workerThread;
    private RequestManager requestManager;
    private ExperimentChangeListener listener;
    private boolean initialized;
    private DbConfigReader localStore;
    private ModifyHandler diversionStore;
    private HashMap<String, LocalConfig> experimentParams;
    private HashMap<String, ExpParamData> expMetas;
    private HashSet<String> triggeredExpNames;
    private ArrayList<String> autoTriggerDivs;
    private HashMap<String, ExpParamData> serverExpMetas;
    private HashMap<String, ExpMeta> experimentInfos;
    /**
     * Set false by updateDisabledState on codes 4701 or 4702, or by the constructor after a recent
     * disable. While false, handleMessage ignores every message, and updateDisabledState, the only
     * code that sets it back to true, runs only from those messages, so it stays false for this
     * instance.
     */
    private boolean enabled = true;

    public ABTestProcessor(Context context, ExperimentChangeListener listener) {
        this.context = context;
        this.listener = listener;
        this.experimentInfos = new HashMap();
        this.triggeredExpNames = new HashSet();
        this.experimentParams = new HashMap();
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        this.localStore = new DbConfigReader(context, dbHelper);
        this.diversionStore = new ModifyHandler(context, dbHelper);
        this.workerThread = new HandlerThread("ABTestProcessor");
        // The thread is started before the Handler is built because the Handler needs its Looper,
        // which exists only once the thread runs.
        this.workerThread.start();
        ABTestSettings abTestSettings = ABTestSettings.getInstance();
        long disableTimestamp = abTestSettings.getLongSetting("disable_timestamp", (long) 0);
        // Example: disabled at time T and restarted at T plus 2 days gives 2 < 3 days, so the
        // processor starts off; restarted at T plus 4 days, it starts on. A stored 0 means no
        // disable was recorded.
        if (disableTimestamp != 0L && System.currentTimeMillis() - disableTimestamp < TimeUnit.DAYS.toMillis(3L)) {
            this.enabled = false;
        }

        this.handler = new Handler(this.workerThread.getLooper()) {
            public void handleMessage(Message msg) {
                if (!ABTestProcessor.this.enabled) {
                    // 过期的时候不处理任何事，只有应用重启的时候才会再次启动
                } else {
                    try {
                        // Codes 0 and 2 do the same work; triggerUpdate sends 2 followed by 1, so
                        // a second sync runs after the prefetch-and-sync pass.
                        switch (msg.what) {
                            case 2:
                                ABTestProcessor.this.runPrefetch();
                                ABTestProcessor.this.runSync();
                                break;
                            case 1:
                                ABTestProcessor.this.runSync();
                                break;
                            case 0: {
                                ABTestProcessor.this.runPrefetch();
                                ABTestProcessor.this.runSync();
                                break;
                            }
                        }
                    } catch (RuntimeException e) {
                        ABTestLog.printException(e);
                    }

                    super.handleMessage(msg);
                }
            }
        };
        UsageReporter.init();
        this.initialized = false;
    }

    private void runSync() {
        ExpRecordList requestDetails = this.buildSyncRequest();
        // With nothing to send, no request is made and updateDisabledState is not consulted, so
        // the enabled state is unchanged.
        if (requestDetails.expRecords.size() == 0) {
            ABTestLog.info("ABTestProcessor", "handleMessage: empty syncRequestDetails, return!!!");
        } else {
            SyncResult syncResult = this.requestManager.sync(requestDetails);
            this.applySyncResult(syncResult);
            this.updateDisabledState(syncResult);
            UsageReporter.recordPrefetchResult(syncResult);
        }
    }

    private void scheduleFullSync() {
        Message msg = this.handler.obtainMessage(0);
        this.handler.sendMessage(msg);
    }

    private void scheduleSync() {
        Message msg = this.handler.obtainMessage(1);
        this.handler.sendMessage(msg);
    }

    /**
     * Replaces all five cached fields with what the database reader returns; callers run it after
     * writing changes so memory matches storage.
     */
    private void reloadStores() {
        this.experimentInfos = this.localStore.loadExpMetas();
        this.expMetas = this.localStore.loadDefaultParams();
        this.triggeredExpNames = this.localStore.loadTriggeredDiversions();
        this.serverExpMetas = this.localStore.loadConsistentParams();
        this.experimentParams = this.localStore.loadLocalSuites();
    }

    /**
     * Iterates under the instance lock, the same lock the other map-replacing methods hold, apart
     * from initialize.
     */
    private ExpRecordList buildSyncRequest() {
        ExpRecordList requestDetails = new ExpRecordList();
        synchronized (this) {
            Iterator expIterator = this.experimentInfos.keySet().iterator();

            while (expIterator.hasNext()) {
                String expName = (String) expIterator.next();
                ExpMeta expInfo = this.experimentInfos.get(expName);
                // only experiments in state 2 or 4 are synced; state 4 is sent with verb 1
                if (expInfo.expState == 2 || expInfo.expState == 4) {
                    int verb = 0;
                    if (expInfo.expState == 4) {
                        verb = 1;
                    }

                    // Example: an experiment in state 2 becomes a record with verb 0 and its join
                    // timestamp; one in state 4 becomes verb 1 and is not given the join
                    // timestamp.
                    ExpRecord detailInfo = new ExpRecord(expName, expInfo.expAttribute, verb);
                    if (verb == 0) {
                        detailInfo.joinTimestamp = expInfo.joinTimestamp;
                    }

                    requestDetails.expRecords.add(detailInfo);
                }
            }

            return requestDetails;
        }
    }

    /**
     * Called with both prefetch and sync results. A non-disabling code re-enables and clears the
     * stored timestamp only when currently disabled, so settings are written only on a change of
     * state.
     */
    private void updateDisabledState(BaseResult result) {
        ABTestSettings abTestSettings = ABTestSettings.getInstance();
        int resultCode = result.resultCode;
        // result codes 4701 and 4702 stop processing; the stored timestamp keeps it off after a restart
        if (resultCode != 4701 && resultCode != 4702) {
            if (!this.enabled) {
                abTestSettings.setLongSetting("disable_timestamp", (long) 0);
                this.enabled = true;
            }
        } else if (this.enabled) {
            abTestSettings.setLongSetting("disable_timestamp", System.currentTimeMillis());
            this.enabled = false;
        }

    }

    /**
     * Runs on the caller's thread when reached through the public triggerDiversions and on the
     * worker thread when reached from runPrefetch; the instance lock covers the whole body.
     */
    private void safelyTriggerDiversion(ArrayList<String> diversions, boolean needSync, boolean forceTrigger) {
        synchronized (this) {
            TriggerHandler triggerHandler = new TriggerHandler(this.experimentInfos, this.triggeredExpNames);
            HashMap<String, ChangedExpMeta> changedExpMetaHashMap = triggerHandler.triggerDiversion(diversions, forceTrigger);

            //上报统计
            ABTestLog.info("ABTestProcessor", "safelyTriggerDiversion: diversions=[%s], changedExpMetaHashMap=[%s]", diversions.toString(), changedExpMetaHashMap.toString());
            // A diversion counts as first triggered when triggeredExpNames lacks it before this
            // loop; it is added at once, so a name repeated in the list is reported as first only
            // once.
            ArrayList<String> firTriggeredDivs = new ArrayList<>();
            for (String div : diversions) {
                boolean triggered = triggeredExpNames.contains(div);
                UsageReporter.recordExperimentDiversion(div, triggered);
                if (!triggeredExpNames.contains(div)) {
                    firTriggeredDivs.add(div);
                    triggeredExpNames.add(div);
                    UsageReporter.recordFirstTrigger(div);
                }
            }
            // The database is written only on a first trigger or a changed experiment, so
            // repeating a known trigger with no changes costs no write.
            if (firTriggeredDivs.size() > 0 || changedExpMetaHashMap.size() > 0) {
                this.diversionStore.handleTriggerDiversionResult(diversions, changedExpMetaHashMap);
            }
            if (changedExpMetaHashMap.size() > 0) {
                this.reloadStores();
                if (this.listener != null) {
                    this.listener.onExperimentsChanged();
                }
            }
            // needSync reloads even when nothing changed and queues a sync message for the worker
            // thread.
            if (needSync) {
                this.reloadStores();
                this.scheduleSync();
            }
        }

    }

    /**
     * Returns false, changing nothing, unless the HTTP code is 200 and the result code is 2000. On
     * success it returns true only when experiment metadata or local diversions changed; a change
     * limited to default params or consistency entries is still written but yields false.
     */
    private boolean applyPrefetchResult(PrefetchResult prefetchResult) {
        int httpRespCode = prefetchResult.httpResultCode;
        if (httpRespCode != 200) {
            ABTestLog.warn("ABTestProcessor", "safelyHandlePrefetchResult: failed, httpRespCode=[%d]", httpRespCode);
            return false;
        } else {
            int resultCode = prefetchResult.resultCode;
            if (resultCode != 2000) {
                ABTestLog.warn("ABTestProcessor", "safelyHandlePrefetchResult: failed, resultCode=[%d]", resultCode);
                return false;
            } else {
                // UsageReporter reads this flag when it reports first parameter reads and first
                // triggers.
                UsageReporter.prefetchSuccess = true;
                synchronized (this) {
                    PrefetchHandler expMetaHandler = new PrefetchHandler(this.experimentInfos);
                    HashMap<String, ChangedExpMeta> changedExpMetaHashMap = expMetaHandler.computeExpChanges(prefetchResult.expMetas);
                    DefaultParamHandler defaultParamHandler = new DefaultParamHandler(prefetchResult.defaultParams, this.expMetas);
                    HashMap<String, ValueFlag> defaultParamsChangeMap = defaultParamHandler.computeParamChanges();
                    LocalExpSuitesHandler localSuitesHandler = new LocalExpSuitesHandler(this.experimentParams, this.experimentInfos);
                    HashMap<String, ChangedExpMeta> changedDiversions = localSuitesHandler.handleLocalExpSuites(prefetchResult.localExpSuitesInfo, this.diversionStore);
                    // Consistent params are reloaded just before the consistency check, so it
                    // compares against what the database holds at this point rather than the
                    // earlier cached map.
                    this.serverExpMetas = this.localStore.loadConsistentParams();
                    ParamInfoChangeHandler consistencyHandler = new ParamInfoChangeHandler();
                    HashMap<String, ExpParamData> consistencyResultMap = consistencyHandler.handleParamInfoChange(prefetchResult.expMetas, prefetchResult.defaultParams, this.serverExpMetas);
                    boolean changed = changedExpMetaHashMap.size() > 0 || changedDiversions.size() > 0;
                    ABTestLog.info("ABTestProcessor", "safelyHandlePrefetchResult: prefetchResult=[%s], changedExpMetaHashMap=[%s]", prefetchResult.toString(), changedExpMetaHashMap.toString());
                    if (changedExpMetaHashMap.size() > 0 || defaultParamsChangeMap.size() > 0 || consistencyResultMap.size() > 0 || changed) {
                        // All three writes run before the single reload, so listeners see the
                        // combined result.
                        this.diversionStore.handlePrefetchChanges(changedExpMetaHashMap, defaultParamsChangeMap);
                        this.diversionStore.handleDefaultConsistent(consistencyResultMap);
                        this.diversionStore.handlePrefetchResult(changedDiversions);
                        this.reloadStores();
                        if (this.listener != null) {
                            this.listener.onExperimentsChanged();
                        }
                    }

                    return changedExpMetaHashMap.size() > 0 || changed;
                }
            }
        }
    }

    /**
     * Same gating as a prefetch: anything but HTTP 200 with result code 2000 only logs. On
     * success, only changed experiment metadata is persisted, reloaded and announced.
     */
    private void applySyncResult(SyncResult result) {
        int httpRespCode = result.httpResultCode;
        if (httpRespCode != 200) {
            ABTestLog.warn("ABTestProcessor", "safelyHandleSyncExpResult: failed, httpRespCode=[%d]", httpRespCode);
        } else {
            int resultCode = result.resultCode;
            if (resultCode != 2000) {
                ABTestLog.warn("ABTestProcessor", "safelyHandleSyncExpResult: failed, resultCode=[%d]", resultCode);
            } else {

                synchronized (this) {
                    SyncExpHandler expHandler = new SyncExpHandler(this.experimentInfos);
                    HashMap<String, ChangedExpMeta> changedExpMetaHashMap = expHandler.handleSyncResult(result.exps);

                    ABTestLog.info("ABTestProcessor", "safelyHandleSyncExpResult: syncResult=[%s], changedExpMetaHashMap=[%s]", result.toString(), changedExpMetaHashMap.toString());

                    if (changedExpMetaHashMap.size() > 0) {
                        this.diversionStore.persistExpMetas(changedExpMetaHashMap);
                        this.reloadStores();
                        if (this.listener != null) {
                            this.listener.onExperimentsChanged();
                        }
                    }

                }
            }
        }
    }

    /**
     * The Runnable is posted to the worker Handler; a posted Runnable bypasses handleMessage, so
     * it runs even while the processor is disabled.
     */
    public void scheduleUpdate() {
        final long startTime = System.currentTimeMillis();
        // The delay is a random whole number of seconds from 0 to 299. Example: 100 gives a
        // desired delay of 100000 ms; if the Runnable runs more than 300000 ms after posting and
        // the last update is under 2 hours old, the status is postpone_timeout_continuously and no
        // further update is scheduled.
        int randomTime = (new Random()).nextInt(300);
        final long desiredPostpone = TimeUnit.SECONDS.toMillis(randomTime);
        this.handler.postDelayed(new Runnable() {
            public void run() {
                ABTestSettings settings = ABTestSettings.getInstance();
                // A missing timestamp reads as 0, so the interval since the last update is huge
                // and a late run is classed postpone_timeout and still reschedules.
                long lastUpdateTimestamp = settings.getLongSetting("last_update_timestamp", (long) 0);
                boolean scheduleNext = true;
                long actualUpdatePostponeTime = System.currentTimeMillis() - startTime;
                long lastUpdateInterval = System.currentTimeMillis() - lastUpdateTimestamp;
                String status;
                if (actualUpdatePostponeTime > desiredPostpone * 3L) {
                    if (System.currentTimeMillis() - lastUpdateTimestamp < TimeUnit.HOURS.toMillis(2L)) {
                        status = "postpone_timeout_continuously";
                        scheduleNext = false;
                    } else {
                        status = "postpone_timeout";
                    }
                } else {
                    status = "postpone_in_time";
                }

                if (scheduleNext) {
                    ConfigUpdateScheduler.scheduleUpdateAfterPostpone(ABTestProcessor.this.context);
                }

                UsageReporter.recordConfigUpdate(status, actualUpdatePostponeTime, desiredPostpone, lastUpdateInterval);
            }
        }, desiredPostpone);
        UsageReporter.recordConfigUpdate("receive_update_alarm", -1L, desiredPostpone, -1L);
    }

    /**
     * Creates the RequestManager with an HttpRequestInitiator as its ExperimentRequester, and
     * keeps autoTriggerOnline as the list runPrefetch triggers after each prefetch; updateToken
     * and message handling need this to have run.
     */
    public void initialize(String app, String md5Identifier, String rawIdentifier, TrustMeta meta, ArrayList<String> autoTriggerOnline) {
        ABTestLog.warn("ABTestProcessor", "initialize: app_name=[%s], identifier=[%s]", app, md5Identifier);
        HttpRequestInitiator httpRequestLauncher = new HttpRequestInitiator(this.context, meta);
        this.requestManager = new RequestManager(this.context, httpRequestLauncher, app, md5Identifier, rawIdentifier);
        this.reloadStores();
        this.autoTriggerDivs = autoTriggerOnline;
        this.initialized = true;
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    public void triggerDiversions(ArrayList<String> diversions, boolean needUpdate, boolean forceTrigger) {

        // A null or empty list does nothing, not even a sync.
        if (diversions != null && diversions.size() != 0) {
            // Filtering edits the given list itself; when runPrefetch passes autoTriggerDivs,
            // removed names are gone from that stored list for later prefetches.
            this.removeAlreadyPrefetched(diversions);
            this.safelyTriggerDiversion(diversions, needUpdate, forceTrigger);
            this.scheduleSync();
        }
    }

    /**
     * Drops a requested diversion when some experiment using it has a param flagged consistent
     * whose name is already in serverExpMetas. Example: diversion d used by experiment E with
     * consistent param p, and p present in serverExpMetas, removes d; a non-consistent p, or p
     * absent, keeps it.
     */
    private synchronized void removeAlreadyPrefetched(ArrayList<String> diversions) {
        Iterator div = diversions.iterator();

        String experiment;
        while (div.hasNext()) {
            experiment = (String) div.next();
            Iterator expIterator = this.experimentInfos.keySet().iterator();

            experimentLoop:
            while (expIterator.hasNext()) {
                String expName = (String) expIterator.next();
                ExpMeta experimentInfo = this.experimentInfos.get(expName);
                if (experimentInfo.diversion.equals(experiment)) {
                    HashMap<String, ExpParamData> paramDataMap = experimentInfo.params;
                    Iterator paramIterator = paramDataMap.keySet().iterator();

                    while (true) {
                        String param;
                        do {
                            if (!paramIterator.hasNext()) {
                                // All params of this experiment were checked without a match, so
                                // the search moves on to the next experiment.
                                continue experimentLoop;
                            }

                            param = (String) paramIterator.next();
                        } while (!paramDataMap.get(param).isConsistent);

                        if (this.serverExpMetas.containsKey(param)) {
                            div.remove();
                            // Once removed, this diversion is done; leaving the loop also avoids
                            // calling remove twice on the same element, which the iterator would
                            // reject.
                            break experimentLoop;
                        }
                    }
                }
            }
        }

    }

    public void triggerUpdate() {
        Message msg = this.handler.obtainMessage(2);
        this.handler.sendMessage(msg);
        msg = this.handler.obtainMessage(1);
        this.handler.sendMessage(msg);
    }

    /**
     * requestManager is null before initialize. The token is stored at once, and a full
     * prefetch-and-sync is queued.
     */
    public void updateToken(String token, String serverAddress) {
        this.requestManager.setTokenAndServer(token, serverAddress);
        this.scheduleFullSync();
    }

    private void runPrefetch() {
        PrefetchResult prefetchResult = this.requestManager.prefetch();
        boolean hasPrefetched = this.applyPrefetchResult(prefetchResult);
        ABTestLog.debug("ABTestProcessor", "safelyHandlePrefetchResult: hasExpMetaChange = %s, mAutoTriggerOnlineDivs=[%s]", hasPrefetched, this.autoTriggerDivs);
        // Called with needUpdate and forceTrigger both false; triggerDiversions still queues a
        // sync when the list is non-empty.
        this.triggerDiversions(this.autoTriggerDivs, false, false);
        // The disable check uses the prefetch result even when the prefetch failed.
        this.updateDisabledState(prefetchResult);
        UsageReporter.recordPrefetchResult(prefetchResult);
    }

    public interface ExperimentChangeListener {
        void onExperimentsChanged();
    }

}
