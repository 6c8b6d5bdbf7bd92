/*
 * Compares the default parameters fetched remotely (`prefetchParams`) with the local default table
 * (`currentParams`). It returns the rows that need changing, each tagged with a change type: 0
 * means present only remotely, 1 means present in both with different values, and 2 means present
 * only locally. Neither input map is modified.
 */
package com.cloud.sdk.abtest;

import android.text.TextUtils;

import java.util.HashMap;

class DefaultParamHandler {

    private final HashMap<String, ExpParamData> prefetchParams;
    private final HashMap<String, ExpParamData> currentParams;

    DefaultParamHandler(HashMap<String, ExpParamData> prefetchParams, HashMap<String, ExpParamData> currentParams) {
        this.prefetchParams = prefetchParams;
        this.currentParams = currentParams;
    }

    /**
     * 比对本地默认参数表与远程获取的参数，生成要修改的参数的集合
     *
     * @return 要修改的参数的集合
     */
    HashMap<String, ValueFlag> computeParamChanges() {
        // Example: remote {a=1, b=2} against local {b=3, c=4} yields a as type 0, b as type 1 with
        // value "2", and c as type 2 with value "4". Parameters whose values are equal produce no
        // entry.
        HashMap<String, ValueFlag> changedParams = new HashMap<>();
        ABTestLog.debug("DefaultParamHandler", "handleDefaultParamChange: mPrefetchResult=[%s]", prefetchParams.toString());
        ABTestLog.debug("DefaultParamHandler", "handleDefaultParamChange: mCurrentResult=[%s]", currentParams.toString());

        // First, for each result param inserted, check whether exist in current dict,
        // and if none, add, or update.
        for (String key : prefetchParams.keySet()) {
            ExpParamData resultParam = prefetchParams.get(key);
            ExpParamData currentParam = currentParams.get(key);
            if (currentParam == null) {
                changedParams.put(key, new ValueFlag(key, resultParam.paramValue, resultParam.isConsistent, 0));
            } else {
                // `TextUtils.equals` treats two null values as equal, so a pair of null values
                // counts as unchanged.
                if (!TextUtils.equals(resultParam.paramValue, currentParam.paramValue)) {
                    changedParams.put(key, new ValueFlag(key, resultParam.paramValue, resultParam.isConsistent, 1));
                }
            }
        }

        // Then, for each local param, check whether exist in result dict,
        // and if none, record it with type 2, or update.
        for (String key : currentParams.keySet()) {
            ExpParamData resultParam = prefetchParams.get(key);
            ExpParamData currentParam = currentParams.get(key);
            if (resultParam == null) {
                // A local-only parameter keeps its local value and flag.
                changedParams.put(key, new ValueFlag(key, currentParam.paramValue, currentParam.isConsistent, 2));
            } else {
                if (!TextUtils.equals(resultParam.paramValue, currentParam.paramValue)) {
                    // This repeats the entry the first loop already produced for the same key,
                    // with the same remote value.
                    changedParams.put(key, new ValueFlag(key, resultParam.paramValue, resultParam.isConsistent, 1));
                }
            }
        }

        return changedParams;
    }
}
