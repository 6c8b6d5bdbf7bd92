/*
 * Assigns a user identifier to groups of local experiment suites by hashing it into flow buckets,
 * using suites loaded from a bundled asset or from the database copy written after a prefetch.
 * init loads the suites once. triggerDiversion reloads them when the stored version has grown,
 * hashes the identifier for each suite tied to a requested diversion, and takes the group whose
 * flow range holds the bucket. It then writes the hit groups as new experiments and drops their
 * suites from memory. The expSuites map is both the working set and the lock, and diversionNames
 * grows with every hit so later loads skip suites already hit. init must run before
 * triggerDiversion because it sets the context, identifier, writer and reader.
 */
package com.cloud.sdk.abtest;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class DiversionManager {

    /**
     * Key of the stored suite version; LocalExpSuitesHandler writes the same string, and
     * loadLocalSuites and reloadIfUpdated compare against it.
     */
    private static final String PREF_LOCAL_EXP_SUITES_VERSION = "local_exp_suites_version";
    /**
     * Key of where the current suites come from: 0 means the bundled asset, 1 means the database
     * copy written after a prefetch.
     */
    private static final String PREF_LOCAL_EXP_SUITES_FROM = "local_exp_suites_from";

    private Context context;

    private String identifier;

    /**
     * Kept by reference from init, so names added by triggerDiversion also appear in the caller's
     * list; loadLocalSuites compares every entry against experiment names.
     */
    private ArrayList<String> diversionNames;

    private ModifyHandler dbWriter;

    private DbConfigReader localSuitesReader;

    /**
     * Version of the suites now held in expSuites; reloadIfUpdated reloads only when the stored
     * setting is strictly greater.
     */
    private int localVersion = 0;
    /**
     * Suites that can still be triggered, keyed by base experiment name; a suite is removed once
     * one of its groups is hit, and the map doubles as the lock for every access to itself.
     */
    private final HashMap<String, LocalConfig> expSuites = new HashMap<>();

    void init(Context context, String sdk_version, String identifier,
                     ArrayList<String> diversions) {
        System.currentTimeMillis();
        this.context = context;
        this.identifier = identifier;
        this.diversionNames = diversions;
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        dbWriter = new ModifyHandler(context, dbHelper);
        localSuitesReader = new DbConfigReader(context, dbHelper);
        localVersion = ABTestSettings.getInstance().getIntSetting(PREF_LOCAL_EXP_SUITES_VERSION, 0);
        // The first load passes fromDb=false so the bundled asset is read before the source
        // setting decides which copy wins.
        loadLocalSuites(false);
    }

    /**
     * Reloading passes fromDb=true, so only a database-sourced config (source 1) is read; with
     * source 0 loadLocalSuites returns early, but localVersion has already been raised, so this
     * check stays quiet until the version grows again.
     */
    private void reloadIfUpdated() {
        int newVersion = ABTestSettings.getInstance().getIntSetting(PREF_LOCAL_EXP_SUITES_VERSION, 0);
        if (newVersion > localVersion) {
            loadLocalSuites(true);
        }
    }


    private void loadLocalSuites(boolean fromDb) {
        int configFrom = ABTestSettings.getInstance().getIntSetting(PREF_LOCAL_EXP_SUITES_FROM, 0);
        int settingVersion = ABTestSettings.getInstance().getIntSetting(PREF_LOCAL_EXP_SUITES_VERSION, 0);
        // Set before any early return so that an empty or failed load still marks this version as
        // seen.
        localVersion = settingVersion;
        ABTestLog.debug("LocalDivert", "initialize: 实验配置来自[%d]，本地实验配置version = [%d]"
                , configFrom, settingVersion);
        LocalExpSuitesInfo localExpSuitesInfo = null;
        // A newer asset version overrides a prefetched one and switches the source back to 0.
        // Example: stored version 3 from source 1 with asset version 5 gives version 5 from source
        // 0, so the asset suites are used; with asset version 2 the source stays 1 and the
        // database suites replace the asset ones below.
        if (!fromDb) {
            String json = LocalConfigParser.loadAssetConfig(context);
            // An empty asset returns before the database is consulted, so expSuites stays empty
            // even when the source is 1.
            if (TextUtils.isEmpty(json)) {
                ABTestLog.warn("LocalDivert", "initialize: nothing found from asset, return!!!");
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(json);
                LocalExpSuitesInfo tempInfo = JsonConfigParser.parseSuites(jsonObject);
                if (tempInfo.version > settingVersion) {
                    ABTestSettings.getInstance().setIntSetting(PREF_LOCAL_EXP_SUITES_VERSION, tempInfo.version);
                    ABTestSettings.getInstance().setIntSetting(PREF_LOCAL_EXP_SUITES_FROM, 0);
                    configFrom = 0;
                    settingVersion = tempInfo.version;
                }
                localExpSuitesInfo = tempInfo;
            } catch (JSONException e2) {
                ABTestLog.printException(e2);
            }
        }
        // The database copy replaces whatever the asset produced and takes the settings version,
        // since the read result carries none.
        if (configFrom == 1) {
            HashMap<String, LocalConfig> expSuites = localSuitesReader.loadLocalSuites();
            localExpSuitesInfo = new LocalExpSuitesInfo();
            localExpSuitesInfo.expSuites = expSuites;
            localExpSuitesInfo.version = settingVersion;
        }

        // Reached when JSON parsing failed and the source is still 0, or on a reload whose source
        // is 0.
        if (localExpSuitesInfo == null) {
            ABTestLog.warn("LocalDivert", "initialize: localExpSuitesInfo is null, return!!!");
            return;
        }
        HashMap<String, LocalConfig> useExpSuites = new HashMap<>();
        // A suite is left out if any of its experiment names is already in diversionNames, so a
        // group hit earlier cannot be offered again.
        for (String baseExpName : localExpSuitesInfo.expSuites.keySet()) {
            LocalConfig config = localExpSuitesInfo.expSuites.get(baseExpName);
            boolean hasDiversion = false;
            HashMap<String, LocalConfig.ExpInfo> expDict = config.expDict;
            for (String expName : expDict.keySet()) {
                if (diversionNames.contains(expName)) {
                    hasDiversion = true;
                    break;
                }
            }
            if (!hasDiversion) {
                useExpSuites.put(baseExpName, config);
            }
        }
        // Cleared and refilled under the lock so triggerDiversion never sees a half-built set.
        synchronized (expSuites) {
            expSuites.clear();
            expSuites.putAll(useExpSuites);
        }

        // Checked against the full loaded config, not the filtered map: a listed name that no
        // experiment in any suite still carries has its exp_basic_info row deleted on this thread.
        ArrayList<String> delDivers = new ArrayList<>();
        for (String diversion : diversionNames) {
            boolean hasDiversion = false;
            for (String baseExpName : localExpSuitesInfo.expSuites.keySet()) {
                LocalConfig config = localExpSuitesInfo.expSuites.get(baseExpName);
                if (config.expDict.containsKey(diversion)) {
                    hasDiversion = true;
                    break;
                }
            }
            if (!hasDiversion) {
                delDivers.add(diversion);
            }
        }
        if (!delDivers.isEmpty()) {
            dbWriter.handleAssetsConfigChange(delDivers);
        }
    }


    /**
     * Holding the lock for the whole call makes reload, hashing, suite removal and the
     * diversionNames update one step for concurrent callers; the nested synchronized blocks
     * re-enter the same lock. Returns the hit experiment names, empty when no suite matches or no
     * range holds the bucket.
     */
    HashSet<String> triggerDiversion(ArrayList<String> diversions) {
        synchronized (expSuites) {
            reloadIfUpdated();
            HashSet<String> result = new HashSet<>();
            ABTestLog.debug("LocalDivert", "triggerDiversion: diversions=[%s]", diversions.toString());
            for (String diversionName : diversions) {
                // Diversions with no remaining suite are skipped before any hashing.
                if (!hasSuiteForDiversion(diversionName)) {
                    continue;
                }
                HashSet<String> triggerExpNames = doTriggerDiversion(identifier, diversionName);
                result.addAll(triggerExpNames);
            }
            if (!result.isEmpty()) {
                // Writes the hits synchronously and removes their suites, so a second call with
                // the same diversion finds no suite and returns nothing.
                onExperimentTriggered(result);
                // 把新触发的diversion放到diversionNames
                diversionNames.addAll(result);
            }
            return result;
        }
    }

    /**
     * 是否存在diversion对应的diversion套餐
     */
    private boolean hasSuiteForDiversion(String diversionName) {
        synchronized (expSuites) {
            for (String baseExpName : expSuites.keySet()) {
                LocalConfig config = expSuites.get(baseExpName);
                if (TextUtils.equals(config.diversion, diversionName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each matching suite yields at most one experiment, but several suites may share a diversion,
     * so the set can hold one name per matching suite.
     */
    private HashSet<String> doTriggerDiversion(String identifier, String diversionName) {
        ABTestLog.info("LocalDivert", "doTriggerDiversion: identifier=[%s], diversion=[%s]", identifier, diversionName);
        HashSet<String> result = new HashSet<>();
        synchronized (expSuites) {
            for (String baseExpName : expSuites.keySet()) {
                LocalConfig config = expSuites.get(baseExpName);
                if (!TextUtils.equals(config.diversion, diversionName)) {
                    continue;
                }
                // The identifier and the suite's fgprint are hashed, with the suite's mode as the
                // bucket count; the same identifier and fgprint always land in the same bucket.
                int hashResult = hashBucket(identifier,
                        config.fgprint, config.mode);
                ABTestLog.debug("LocalDivert", "doTriggerDiversion: config=[%s], hashResult=[%d]", config, hashResult);
                HashMap<String, LocalConfig.ExpInfo> expInfoDict = config.expDict;
                // The first group whose flow range holds the bucket is taken and the rest of the
                // suite is skipped; groups are visited in HashMap order.
                for (String expName : expInfoDict.keySet()) {
                    LocalConfig.ExpInfo expInfo = expInfoDict.get(expName);
                    boolean isHit = expInfo.isInFlowRange(hashResult);
                    if (isHit) {
                        ABTestLog.info("LocalDivert", "doTriggerDiversion: expName=[%s] is triggered!!", expName);
                        result.add(expName);
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * 触发的组内参数写入到数据库中，并将已命中的套餐从本地expSuites中删除
     */
    private void onExperimentTriggered(HashSet<String> triggeredExpNames) {
        ABTestLog.debug("LocalDivert", "onExperimentTriggered: triggeredExpNames=[%s]",
                triggeredExpNames.toString());

        // One timestamp shared by every experiment triggered in this batch.
        long now = System.currentTimeMillis();
        HashMap<String, ChangedExpMeta> changedExpMetas = new HashMap<>();
        HashSet<String> toDeleteBaseExpNames = new HashSet<>();
        synchronized (expSuites) {
            for (String baseExpName : expSuites.keySet()) {
                LocalConfig suiteConfig = expSuites.get(baseExpName);
                HashMap<String, LocalConfig.ExpInfo> expInfoDict = suiteConfig.expDict;
                for (String expName : expInfoDict.keySet()) {
                    if (!triggeredExpNames.contains(expName)) {
                        continue;
                    }
                    LocalConfig.ExpInfo expInfo = expInfoDict.get(expName);
                    // Attribute 2 is the value LocalExpSuitesHandler and PrefetchHandler single
                    // out for locally diverted experiments, and state 2 makes the writer set
                    // join_ts.
                    ExpMeta expMeta = new ExpMeta(expName, 2, 2,
                            suiteConfig.diversion, now);
                    HashMap<String, ExpParamData> paramDict = expInfo.paramDict;
                    if (paramDict != null) {
                        for (Map.Entry<String, ExpParamData> entry : paramDict.entrySet()) {
                            String paramName = entry.getKey();
                            ExpParamData paramData = entry.getValue();
                            HashMap<String, ExpParamData> oneParam = new HashMap<>();
                            oneParam.put(paramName, paramData);
                            expMeta.params.putAll(oneParam);
                            // The change entry is put only inside the param loop, so an experiment
                            // with a null or empty param dict gets no database row, though its
                            // suite is still removed below; repeated puts store the same meta with
                            // change type 1.
                            changedExpMetas.put(expName, new ChangedExpMeta(expMeta, 1));
                        }
                    }
                    // 如果实验已经被命中了，将该实验从本地的expSuites中删除
                    toDeleteBaseExpNames.add(baseExpName);
                }
            }
            // Removal runs after the scan, because removing during the keySet iteration would
            // throw ConcurrentModificationException.
            for (String baseExpName : toDeleteBaseExpNames) {
                expSuites.remove(baseExpName);
            }
        }
        // Runs on the calling thread, so the database work happens while triggerDiversion still
        // holds the expSuites lock.
        dbWriter.handleExpMetaChanges(changedExpMetas);
    }

    /**
     * 计算{param:value}对应的落桶结果
     */
    private static int hashBucket(String param, String value, int baseFlowCount) {
        int ret = 0;
        try {
            // Fourteen hex digits are 56 bits, so the parsed long is never negative and the result
            // lies in 0..baseFlowCount-1. Example: if the digits parse to 250 and the mode is 100,
            // the bucket is 50.
            String md5Str = CommonUtils.md5(param + "##" + value);
            ret = (int) (Long.parseLong(md5Str.substring(0, 14), 16) % baseFlowCount);
        } catch (Exception ex) {
            ex.printStackTrace();
            // The fallback uses String.hashCode of the reversed concatenation; a mode of zero
            // throws ArithmeticException here too, and that one propagates.
            int hash = (value + "##" + param).hashCode();
            ret = Math.abs(hash) % baseFlowCount;
        }
        return ret;

    }

}
