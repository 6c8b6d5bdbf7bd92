/*
 * Reconciles a newly prefetched local suite config with the locally diverted experiments already
 * known. When the new version is higher than the stored one, it records that version with source 1
 * and queues the suites for an asynchronous database write through the given ModifyHandler. It
 * then returns per-experiment changes: type 4 with the new params when an attribute-2 experiment's
 * params differ, and type 5 when that experiment appears in no suite anymore. A version that is
 * not higher yields an empty map and no writes.
 */
package com.cloud.sdk.abtest;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

class LocalExpSuitesHandler {
    /**
     * Known experiments keyed by name; entries whose params changed are updated in place.
     */
    private HashMap<String, ExpMeta> expMetas;

    public LocalExpSuitesHandler(HashMap<String, LocalConfig> expSuites,
                                 HashMap<String, ExpMeta> expMetas) {
        this.expMetas = expMetas;
    }

    HashMap<String, ChangedExpMeta> handleLocalExpSuites(LocalExpSuitesInfo newLocalExpSuitesInfo,
                                                                ModifyHandler writer) {
        HashMap<String, ChangedExpMeta> changedExpMetas = new HashMap<>();
        if (newLocalExpSuitesInfo != null) {
            HashMap<String, LocalConfig> newExpSuites = newLocalExpSuitesInfo.expSuites;
            int oldLocalExpSuitesVersion = ABTestSettings.getInstance().getIntSetting("local_exp_suites_version", 0);
            ABTestLog.debug("LocalExpSuitesHandler", "handleLocalExpSuites: prefetch到新版本的本地实验配置，旧配置version = [%d]，" +
                    " 新配置version = [%d]", oldLocalExpSuitesVersion, newLocalExpSuitesInfo.version);
            // Source 1 makes DiversionManager read the suites from the database on its next
            // reload.
            if (newLocalExpSuitesInfo.version > oldLocalExpSuitesVersion) {
                ABTestSettings.getInstance().setIntSetting("local_exp_suites_version", newLocalExpSuitesInfo.version);
                ABTestSettings.getInstance().setIntSetting("local_exp_suites_from", 1);
                // Only queued on the writer's single thread, so the rows may land after this
                // method returns.
                writer.handleLocalExpSuitesInfo(newExpSuites);
                if (expMetas == null || expMetas.isEmpty()) {
                    return changedExpMetas;
                }
                for (Map.Entry<String, ExpMeta> entry : expMetas.entrySet()) {
                    String expName = entry.getKey();
                    ExpMeta expMeta = entry.getValue();
                    HashMap<String, ExpParamData> expParamDict = expMeta.params;
                    // 只处理属性为2的实验
                    if (expMeta.expAttribute != 2) {
                        continue;
                    }
                    boolean isExpOffline = true;
                    for (LocalConfig suiteConfig : newExpSuites.values()) {
                        HashMap<String, LocalConfig.ExpInfo> expInfoDict = suiteConfig.expDict;
                        for (String innerName : expInfoDict.keySet()) {
                            if (TextUtils.equals(innerName, expName)) {
                                boolean isParamChanged = false;
                                // The first suite holding this name decides; later suites are not
                                // checked.
                                HashMap<String, ExpParamData> newExpParamDict = expInfoDict.get(innerName).paramDict;
                                // Only names and values are compared here, not isConsistent.
                                // Example: the same two names with equal values but a different
                                // isConsistent flag count as unchanged.
                                if (newExpParamDict.size() != expParamDict.size()) {
                                    isParamChanged = true;
                                } else {
                                    for (String paramName : expParamDict.keySet()) {
                                        ExpParamData oldData = expParamDict.get(paramName);
                                        ExpParamData newData = newExpParamDict.get(paramName);
                                        if (newData == null || !TextUtils.equals(oldData.paramValue, newData.paramValue)) {
                                            isParamChanged = true;
                                            break;
                                        }
                                    }
                                }
                                if (isParamChanged) {
                                    // Replaces the params on the shared ExpMeta object, so the
                                    // expMetas map shows the new params before anything is
                                    // written.
                                    expMeta.params = newExpParamDict;
                                    changedExpMetas.put(expName, new ChangedExpMeta(expMeta, 4));
                                    ABTestLog.debug("LocalExpSuitesHandler", "handleLocalExpSuites: [%s] 参数有变化", expName);
                                }
                                isExpOffline = false;
                                break;
                            }
                        }
                        if (!isExpOffline) {
                            break;
                        }
                    }
                    // 实验下线
                    if (isExpOffline) {
                        // This method writes none of these entries; type 5 makes ModifyHandler
                        // delete both the param rows and the basic row.
                        changedExpMetas.put(expName, new ChangedExpMeta(expMeta, 5));
                        ABTestLog.debug("LocalExpSuitesHandler", "handleLocalExpSuites: [%s] 实验组已下线", expName);
                    }
                }

            }
        }
        return changedExpMetas;


    }
}
