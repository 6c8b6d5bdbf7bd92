/*
 * Keeps an in-memory copy of the experiment, default and consistent parameter tables read from the
 * local database, and answers parameter lookups from it. `init` must run first: until then
 * `configLoader` is null, `reloadData` only logs a warning, and every lookup falls back to the
 * caller's default. `reloadData` rebuilds the active experiment list and the experiment mark.
 * `getParamValue` resolves each value by a fixed priority, may write the caller's default back to
 * the consistent store, and then records the lookup through `reportParamValue`. All shared maps
 * and lists are read and replaced while holding this object's monitor.
 */
package com.cloud.sdk.abtest;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

class ClientDataProvider {
    private static final String TAG = "ClientDataProvider";
    /**
     * Rows of the default parameter table, keyed by parameter name; replaced wholesale on each
     * reload.
     */
    private HashMap<String,ExpParamData> defaultParams = new HashMap<String,ExpParamData>();
    /**
     * Parameters of every active experiment merged into one map. If two active experiments define
     * the same name, the one visited last during the reload wins.
     */
    private HashMap<String,ExpParamData> expParams = new HashMap<String,ExpParamData>();
    /**
     * Names of active experiments (state 2 or 3), kept sorted so that `expMark` is stable.
     */
    private ArrayList<String> expNames = new ArrayList<String>();
    /**
     * Active experiments whose `expAttribute` is 2; a subset of `expNames`.
     */
    private ArrayList<String> needSyncExpNames = new ArrayList<String>();
    private String expMark = "";
    /**
     * Consistent table rows. `modifyConsistentParam` reloads these whenever it writes a row.
     */
    private HashMap<String,ExpParamData> consistentParams = new HashMap<String,ExpParamData>();
    /**
     * Parameters already fetched at least once, with their fetch counts. The map is loaded from
     * the database only while it is empty.
     */
    private HashMap<String, ExpParamData> reportedParams = new HashMap<String, ExpParamData>();
    private DbConfigReader configLoader;
    private ModifyHandler consistentParamStore;

    /**
     * Both the reader and the writer share the process-wide `DatabaseHelper` singleton, and the
     * initial load runs before this method returns.
     */
    void init(Context context) {
        long startTime = System.currentTimeMillis();
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        configLoader = new DbConfigReader(context, dbHelper);
        consistentParamStore = new ModifyHandler(context, dbHelper);
        reloadData();
    }

    /**
     * 获取当前实验的标识
     */
    String getExpMark() {
        return expMark;
    }

    ArrayList<String> getNeedSyncExpNames() {
        synchronized (this) {
            // Returns a copy, so callers can iterate it while a later reload clears the field.
            return new ArrayList<String>(needSyncExpNames);
        }
    }

    /**
     * 从本地DB中重新读取实验信息、参数信息,并重建数据结构
     */
    void reloadData() {
        if (configLoader == null) {
            ABTestLog.warn(TAG, "reloadData: mCfgLoader is null, return!!!");
            return;
        }

        synchronized (this) {
            defaultParams = configLoader.loadDefaultParams();
            consistentParams = configLoader.loadConsistentParams();
            // This map is loaded only once, so in-memory usage counts are not overwritten by later
            // reloads.
            if (reportedParams.isEmpty()) {
                reportedParams = configLoader.loadParamGets();
            }

            HashMap<String, ExpMeta> expMetas = configLoader.loadExpMetas();
            expNames.clear();
            needSyncExpNames.clear();
            expParams.clear();
            for (String expName : expMetas.keySet()) {
                ExpMeta expMeta = expMetas.get(expName);
                if (expMeta == null) {
                    continue;
                }
                // need-sync(2) 或 synced(3) 状态的实验
                if (expMeta.expState == 2 || expMeta.expState == 3) {
                    if (expMeta.expAttribute == 2) {
                        needSyncExpNames.add(expName);
                    }
                    expNames.add(expName);
                    expParams.putAll(expMeta.params);
                }
            }
            Collections.sort(expNames);

            // Example: active experiments "b" and "a" sort to [a, b], giving the mark "#a#b". With
            // no active experiments the mark is the empty string.
            StringBuilder expMarkSb = new StringBuilder();
            for (String expName : expNames) {
                expMarkSb.append("#").append(expName);
            }
            expMark = expMarkSb.toString();

        }
        ABTestLog.verbose(TAG, "reloadData: mExpNameList=[%s]", expNames.toString());
        ABTestLog.verbose(TAG, "reloadData: mExperimentParamDict=[%s]", expParams.toString());
        ABTestLog.verbose(TAG, "reloadData: mDefaultParamDict=[%s]", defaultParams.toString());
        ABTestLog.verbose(TAG, "reloadData: mExperimentMark=[%s]", expMark);
        ABTestLog.verbose(TAG, "reloadData: mConsistentParamsDict=[%s]", consistentParams.toString());
    }

    /**
     * 获取客户端当前需要使用的实验列表
     */
    ArrayList<String> getExpNames() {
        synchronized (this) {
            return new ArrayList<String>(expNames);
        }
    }

    /**
     * 客户端是否使用标识expName包含的实验
     */
    boolean containsExp(String expName) {
        // A null or empty name always returns false.
        synchronized (this) {
            return !TextUtils.isEmpty(expName) && expNames.contains(expName);
        }
    }

    /**
     * 根据参数名来获取参数值，取值优先级如下(从高到低)
     * 1. 一致性表中标记为一致性的参数值
     * 2. 实验参数值
     * 3. 默认参数表中的值
     * 4. client本地默认的值
     * @param paramName 参数名
     * @param defaultValue client本地默认的值
     * @return 获得的参数值
     */
    String getParamValue(String paramName, String defaultValue) {
        String source;
        String expName;
        synchronized (this) {
            ABTestLog.debug(TAG, "getParamValue获取参数[%s] --- consistent表中是否包含 --- = [%b]", paramName, consistentParams.containsKey(paramName));
            // The source label stays "param_value_default" in the consistent-table branch as well
            // as in the final fallback; only the experiment and default-table branches relabel it.
            source = "param_value_default";
            expName = "";
            // A consistent-table row wins only when its flag is set. Rows whose flag is cleared
            // fall through to the experiment and default tables.
            if ((consistentParams.containsKey(paramName)) && (consistentParams.get(paramName).isConsistent)) {
                expName = consistentParams.get(paramName).expName;
                defaultValue = consistentParams.get(paramName).paramValue;
                ABTestLog.debug(TAG, "getParamValue获取参数 --- consistent表中包含且是一致性 --- paramName = [%s], paramValue = [%s]", paramName, defaultValue);
            } else if (expParams.containsKey(paramName)) {
                expName = expParams.get(paramName).expName;
                defaultValue = expParams.get(paramName).paramValue;
                source = "param_dict_exp";
            } else if (defaultParams.containsKey(paramName)) {
                defaultValue = defaultParams.get(paramName).paramValue;
                source = "param_dict_default";
            } else {
                // When no table supplies a value, the caller's default is written to the
                // consistent store with the flag cleared. Nothing is written if an identical row
                // already exists. Example: a row "color"="red" exists and the caller passes
                // "blue": the row becomes "blue", and "blue" is returned.
                if (consistentParams.containsKey(paramName)) {
                    if (!consistentParams.get(paramName).paramValue.equals(defaultValue)) {
                        modifyConsistentParam(paramName, defaultValue, false);
                    }
                } else {
                    modifyConsistentParam(paramName, defaultValue, false);
                }
                ABTestLog.debug(TAG, "getParamValue获取参数 --- paramName = [%s] --- 取客户端默认参数 --- paramValue = [%s]", paramName, defaultValue);
            }
        }
        // Reporting runs after the synchronized block. `reportParamValue` is itself synchronized
        // on this same object.
        UsageReporter.recordParamValue(paramName, defaultValue, source);
        reportParamValue(paramName, defaultValue, expName, source);
        return defaultValue;
    }

    /**
     * Called from `getParamValue` while this object's monitor is held. It writes a single row and
     * then replaces `consistentParams` with a fresh copy from the database. It does nothing when
     * the store is uninitialised or the name is empty.
     */
    private void modifyConsistentParam(String paramName, String paramDefault, boolean needToBeDeletedInConsistent) {
        if ((consistentParamStore != null) &&
                (!TextUtils.isEmpty(paramName))) {
            ABTestLog.debug(TAG, "getParamValue获取参数 --- modifyConsistentParamInfo --- paramName = [%s], paramValue = [%s]", paramName, paramDefault);
            ExpParamData expParamData = new ExpParamData(paramDefault);
            expParamData.isConsistent = needToBeDeletedInConsistent;
            HashMap<String, ExpParamData> hashMap = new HashMap<String, ExpParamData>();
            hashMap.put(paramName, expParamData);
            consistentParamStore.handleDefaultConsistent(hashMap);
            consistentParams = configLoader.loadConsistentParams();
        }
    }

    /**
     * 记录上报参数的来源
     */
    private synchronized void reportParamValue(String paramName, String paramDefault, String expName, String source) {
        // The last argument tells the reporter whether this parameter has been fetched before.
        UsageReporter.recordParamSource(paramName, expName, paramDefault, source, reportedParams.containsKey(paramName));
        // Repeat fetches only increment the in-memory count. Only the first fetch is persisted,
        // with a count of 1.
        if (reportedParams.containsKey(paramName)) {
            ExpParamData expParamData = reportedParams.get(paramName);
            expParamData.usageCount++;
        } else {
            UsageReporter.recordParamFirstGet(paramName, expName, paramDefault, source);
            if (consistentParamStore != null) {
                consistentParamStore.saveParamGetInfo(expName, paramName, paramDefault, 1);
            }
            ExpParamData expParamData = new ExpParamData(paramDefault);
            expParamData.expName = expName;
            expParamData.paramValue = paramDefault;
            expParamData.usageCount++;
            reportedParams.put(paramName, expParamData);
        }
    }

}
