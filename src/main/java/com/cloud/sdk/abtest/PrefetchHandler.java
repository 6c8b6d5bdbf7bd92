/*
 * Compares a prefetched experiment list with the known experiments and produces change entries,
 * keyed by experiment name, for ModifyHandler. Known names found again are diffed: type 4 when
 * params differ, nothing when equal. Unknown names become type 1 with their state set by
 * attribute. Known names missing from the prefetch become type 2, except attribute-2 experiments,
 * which are never marked for deletion here. Example: known {A attr 1, B attr 2, C attr 1} and
 * prefetched {A, D} give type 4 for A if its params differ, 1 for D, 2 for C and nothing for B.
 */
package com.cloud.sdk.abtest;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

class PrefetchHandler {

    /**
     * Known experiments keyed by name; only read here, never modified.
     */
    private final HashMap<String, ExpMeta> expMetas;

     PrefetchHandler(HashMap<String, ExpMeta> expMetas) {
        this.expMetas = expMetas;
    }

    /**
     * 比较prefetch到的expMetas信息与数据库中的信息，记录更新了的、删除了的实验
     */
    HashMap<String, ChangedExpMeta> computeExpChanges(ArrayList<ExpMeta> newExpMetas) {
        HashMap<String, ChangedExpMeta> changedExpMetas = new HashMap<>();
        ABTestLog.debug("PrefetchHandler","prefetchedExpMetas: prefetchedExpMetas=[%s]",newExpMetas);
        ABTestLog.debug("PrefetchHandler","prefetchedExpMetas: mExpMetaHashMap=[%s]",expMetas);
        HashSet<String> needToDeleteExpNameSet = new HashSet<>(expMetas.keySet());
        // 属性为2的实验不参与下线判断
        for (String expName : expMetas.keySet()) {
            if (expMetas.get(expName).expAttribute == 2) {
                needToDeleteExpNameSet.remove(expName);
            }
        }
        for (ExpMeta newExpMeta : newExpMetas) {
            String expName = newExpMeta.expName;
            if (expMetas.containsKey(expName)) {
                ExpMeta oldExpMeta = expMetas.get(expName);
                try {
                    int changeType = diffExpMeta(newExpMeta, oldExpMeta);
                    if (changeType != 0) {
                        changedExpMetas.put(expName,
                                new ChangedExpMeta(newExpMeta, changeType));
                    }
                } catch (RuntimeException exception) {
                    ABTestLog.printException(exception);
                }
            } else {
                // Attribute 3 forces state 3; any other new experiment keeps state 3 if it already
                // had it and otherwise starts at 1, and states 2 and 3 make ModifyHandler set
                // join_ts on insert.
                if(newExpMeta.expAttribute == 3) {
                    newExpMeta.expState = 3;
                }else if (newExpMeta.expState != 3) {
                    newExpMeta.expState = 1;
                }

                changedExpMetas.put(expName, new ChangedExpMeta(newExpMeta,
                        1));
            }
            needToDeleteExpNameSet.remove(newExpMeta.expName);
        }
        //若数据库中存在的expMeta而新的实验不存在，则认为实验下线
        if (!needToDeleteExpNameSet.isEmpty()) {
            for (String expName : needToDeleteExpNameSet) {
                ExpMeta tempMeta = expMetas.get(expName);
                // The stored meta is used since no new one exists; type 2 makes ModifyHandler
                // delete only the basic row.
                changedExpMetas.put(expName,
                        new ChangedExpMeta(tempMeta, 2));
            }
        }
        return changedExpMetas;
    }

    /**
     * Returns only 0 or 4. A name or diversion mismatch throws. Params count as changed if counts
     * differ, if a name is missing from the old params, or if any value or isConsistent flag
     * differs for the same name.
     */
    private static int diffExpMeta(ExpMeta newExpMeta, ExpMeta oldExpMeta)
            throws RuntimeException {
        int changeTypeflag = 0;
        if (!TextUtils.equals(newExpMeta.expName, oldExpMeta.expName)) {
            throw new RuntimeException(
                    String.format("diffChange: different expName!!! oldName=[%s], newName=[%s]",
                            oldExpMeta.expName, newExpMeta.expName));
        }
        if (!TextUtils.equals(newExpMeta.diversion, oldExpMeta.diversion)) {
            throw new RuntimeException(
                    String.format("diffChange: different diversion!!! expName=[%s], oldDiv=[%s], newDiv=[%s]",
                            oldExpMeta.expName, oldExpMeta.diversion, newExpMeta.diversion));
        }
        if (newExpMeta.params.size() != oldExpMeta.params.size()) {
            changeTypeflag = 4;
        } else {
            // With equal sizes, looping over the new names is enough: any extra new name implies
            // an old name is missing, which the null check catches.
            for (String paramName : newExpMeta.params.keySet()) {
                if (oldExpMeta.params.get(paramName) == null
                        || !TextUtils
                        .equals(newExpMeta.params.get(paramName).paramValue,
                                oldExpMeta.params.get(paramName).paramValue)
                        || newExpMeta.params.get(paramName).isConsistent != oldExpMeta.params
                        .get(paramName).isConsistent) {
                    changeTypeflag = 4;
                    break;
                }
            }
        }
        return changeTypeflag;
    }
}
