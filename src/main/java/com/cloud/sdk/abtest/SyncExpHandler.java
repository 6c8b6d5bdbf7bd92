/*
 * Applies a server's sync response to the cached experiment map. Successfully synced experiments
 * move from state 2 to 3 or from 4 to 5, and failed ones drop to state 0. The `ExpMeta` objects in
 * the shared map are changed in place, and each change is also returned for writing to the
 * database.
 */
package com.cloud.sdk.abtest;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 处理实验列表同步接口结果更新请求:
 * 当同步成功时,依据原实验状态的不同分别更新实验为Synced/AbandonedAndSynced状态;
 * 当同步失败时,清除实验状态.
 */
class SyncExpHandler {

    private final HashMap<String, ExpMeta> expMetas;

    SyncExpHandler(HashMap<String, ExpMeta> expMetas) {
        this.expMetas = expMetas;
    }

    /**
     * 处理实验的同步结果
     *
     * @param syncExpList 实验同步结果
     * @return 此次结果处理使得实验状态改变的实验及其对应的改变类型的映射关系, 该结果将用于更新数据库
     */
    HashMap<String, ChangedExpMeta> handleSyncResult(ArrayList<SyncResultData> syncExpList) {
        HashMap<String, ChangedExpMeta> changedMap = new HashMap<>();
        for (SyncResultData syncExp : syncExpList) {
            String expName = syncExp.expName;
            ExpMeta expMeta = expMetas.get(expName);
            // Names the server returns that are absent from the local map are skipped.
            if (expMeta == null) {
                ABTestLog.warn("SyncHandler", "onSyncExpResult: unexpected expName=[%s] returned, continue!!!", expName);
                continue;
            }

            // Only handle need-sync(2) and abandon-not-synced(4) experiments.
            int curExpState = expMeta.expState;
            if (curExpState != 2 && curExpState != 4) {
                ABTestLog.warn("SyncHandler", "onSyncExpResult: unexpected expState=[%s:%d], continue!!!", expName, curExpState);
                continue;
            }

            int resultStatus = syncExp.resultStatus;
            switch (resultStatus) {
                // Result 0 is handled as success and 1 as failure. Any other status leaves the
                // experiment untouched and out of the result.
                case 0: {
                    // If success, change state to synced or abandon_and_synced.
                    if (expMeta.expState == 2) {
                        expMeta.expState = 3;
                    } else {
                        expMeta.expState = 5;
                    }
                    // Success entries are tagged 3 and failure entries are tagged 2.
                    changedMap.put(expName, new ChangedExpMeta(expMeta, 3));
                    break;
                }
                case 1: {
                    // If failed, clear the state.
                    expMeta.expState = 0;
                    changedMap.put(expName, new ChangedExpMeta(expMeta, 2));
                    break;
                }
                default:{
                    break;
                }
            }
        }
        return changedMap;
    }

}
