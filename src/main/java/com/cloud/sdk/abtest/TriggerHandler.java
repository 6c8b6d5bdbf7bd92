/*
 * Moves prefetch experiments whose diversion appears in the given names into a triggered state,
 * changing the shared `ExpMeta` objects in place. It returns every changed experiment, each tagged
 * 3.
 */
package com.cloud.sdk.abtest;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * 处理实验列表触发接口结果的更新请求:
 * 当diversion下的某实验状态为prefetch,表示为新实验,将其状态改为need-sync;
 * 当diversion下的某实验状态不为prefetch,表示为旧实验,该实验无需处理.
 */
class TriggerHandler {

    private final HashMap<String, ExpMeta> expMetas;
    private final HashSet<String> syncedExpNames;

    TriggerHandler(HashMap<String, ExpMeta> expMetas, HashSet<String> syncedExpNames) {
        this.expMetas = expMetas;
        this.syncedExpNames = syncedExpNames;
    }

    /**
     * 处理子流量流量触发请求,关联该流量的新获取的实验状态将会从prefetch变成need-sync.
     *
     * @param diversionNames 子流量名字列表
     * @return 该流量相关的新实验列表,以及其变成need-sync状态后的实验
     */
    HashMap<String, ChangedExpMeta> triggerDiversion(ArrayList<String> diversionNames,boolean first) {
        HashMap<String, ChangedExpMeta> changedMap = new HashMap<>();
        ABTestLog.debug("TriggerHandler", "triggerDiversion: mExpMetaHashMap=[%s]",expMetas.toString());

        // Every diversion scans the whole experiment map. An experiment changed on an earlier pass
        // is no longer in state 1, so later diversions skip it.
        for (String diversionName : diversionNames) {
            for (String expName : expMetas.keySet()) {
                ExpMeta exp = expMetas.get(expName);
               if (exp.expState != 1) {
                   //如果当前experiment不是prefetch，pass
                    continue;
                }
                boolean needUpdate = false;

                if (TextUtils.equals(exp.diversion, diversionName)) {
                    // Attribute 0 always becomes need-sync (2). Attribute 1 becomes
                    // abandon-not-synced (4) when `syncedExpNames` contains the diversion name,
                    // and need-sync otherwise. Any other attribute leaves the experiment unchanged
                    // and unreported.
                    switch (exp.expAttribute) {
                        case 0: {
                            //将prefetch的实验更改为need-sync状态
                            exp.expState = 2;
                            needUpdate = true;
                            break;
                        }
                        case 1: {
                            //若集合中包含该diversion,则更改为abandon-not-synced状态;
                            //否则更改为need-sync状态
                            if (syncedExpNames.contains(diversionName)) {
                                exp.expState = 4;
                            } else {
                                exp.expState = 2;
                            }
                            needUpdate = true;
                            break;
                        }
                    }
                }
                if (needUpdate) {
                    changedMap.put(expName, new ChangedExpMeta(exp, 3));
                }
            }
        }
        return changedMap;
    }


}
