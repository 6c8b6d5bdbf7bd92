/*
 * Turns JSON objects into the SDK's value types: experiment metadata with parameters,
 * per-experiment sync results, bare parameter maps and local experiment suites. parseExpMeta,
 * parseSyncResult and parseParams pass JSONException on for missing or mistyped fields.
 * parseExpMeta also throws IllegalArgumentException for an unknown status or type string, so
 * callers must handle both. parseSuites catches JSONException itself and returns what it has built
 * up to that point.
 */
package com.cloud.sdk.abtest;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class JsonConfigParser {
    /**
     * Every field is required: getString, getJSONObject and getInt throw JSONException for a
     * missing key. The parameters are parsed before status and type are checked, so a bad status
     * is reported only after that work.
     */
    static ExpMeta parseExpMeta(JSONObject expInfo) throws JSONException, IllegalArgumentException {
        String expName = expInfo.getString("exp_name");
        String status = expInfo.getString("status");
        String attribute = expInfo.getString("exp_type");
        String diversion = expInfo.getString("diversion");
        HashMap<String, ExpParamData> params = new HashMap<>();
        JSONObject paramsInfo = expInfo.getJSONObject("params");
        for (Iterator<String> it = paramsInfo.keys(); it.hasNext(); ) {
            final String paramName = it.next();
            final JSONObject paramInfo = paramsInfo.getJSONObject(paramName);
            final String paramVal = paramInfo.getString("param_value");
            final int isConsistent = paramInfo.getInt("is_consistent");
            ExpParamData paramData = new ExpParamData(paramVal);
            paramData.isConsistent = (isConsistent == 1);
            params.put(paramName, paramData);
        }
        ExpMeta expMeta = new ExpMeta();
        expMeta.expName = expName;
        expMeta.diversion = diversion;
        // Status strings map to state codes, compared case-sensitively: "confirm" gives 3 and
        // "prefetch" gives 1. Any other value is rejected.
        if (TextUtils.equals(status, "confirm")) {
            expMeta.expState = 3;
        } else if (TextUtils.equals(status, "prefetch")) {
            expMeta.expState = 1;
        } else {
            throw new IllegalArgumentException(String.format("invalid status: [%s]", status));
        }
        // Example: exp_type "local_divert" gives attribute 2. The four accepted strings map to 0
        // through 3, the range DbConfigReader.loadExpMetas accepts.
        if (TextUtils.equals(attribute, "change_tolerable")) {
            expMeta.expAttribute = 0;
        } else if (TextUtils.equals(attribute, "consistent_experience")) {
            expMeta.expAttribute = 1;
        } else if (TextUtils.equals(attribute, "local_divert")) {
            expMeta.expAttribute = 2;
        } else if (TextUtils.equals(attribute, "biz_server_trigger")) {
            expMeta.expAttribute = 3;
        } else {
            throw new IllegalArgumentException(String.format("invalid attribute: [%s]", attribute));
        }
        expMeta.params = params;
        return expMeta;
    }

    /**
     * Requires exp_name, sync_result and err_msg. sync_result "ack" becomes status 0, "reject"
     * becomes 1 and anything else becomes 2.
     */
    static SyncResultData parseSyncResult(JSONObject jsonObject) throws JSONException {
        String expName = jsonObject.getString("exp_name");
        String syncResult = jsonObject.getString("sync_result");
        String errMsg = jsonObject.getString("err_msg");
        int resultStatus = AckCodeParser.parseAckCode(syncResult);
        SyncResultData resultData = new SyncResultData();
        resultData.resultStatus = resultStatus;
        resultData.expName = expName;
        resultData.errorMessage = errMsg;
        return resultData;
    }

    /**
     * Unlike parseExpMeta, a missing is_consistent is allowed and counts as not consistent,
     * through the default 0. A null object yields an empty map, but every entry still needs
     * param_value.
     */
    static HashMap<String, ExpParamData> parseParams(JSONObject jsonObject) throws JSONException {
        HashMap<String, ExpParamData> result = new HashMap<>();
        if (jsonObject != null) {
            for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
                final String paramName = it.next();
                final JSONObject paramInfo = jsonObject.getJSONObject(paramName);
                final String paramVal = paramInfo.getString("param_value");
                final int isConsistent = paramInfo.optInt("is_consistent", 0);
                ExpParamData paramData = new ExpParamData(paramVal);
                paramData.isConsistent = (isConsistent == 1);
                result.put(paramName, paramData);
            }
        }
        return result;
    }

    /**
     * version and exp_suites are required; if either is missing or mistyped, the exception is
     * logged and the result as built so far is returned. A failure partway through the array keeps
     * the suites already added.
     */
    public static LocalExpSuitesInfo parseSuites(JSONObject json) {
        LocalExpSuitesInfo result = new LocalExpSuitesInfo();
        if (json != null) {
            try {
                result.version = json.getInt("version");
                JSONArray arr = json.getJSONArray("exp_suites");
                if (arr != null && arr.length() > 0) {
                    for (int i = 0; i < arr.length(); ++i) {
                        JSONObject temp = arr.getJSONObject(i);
                        if (temp != null) {
                            String jsonStr = temp.toString();
                            if (jsonStr != null) {
                                LocalConfig suite = LocalConfigParser.parseConfig(jsonStr);
                                // Suites are keyed by baseExpName, so a base name repeated in the
                                // array keeps the later suite.
                                if (result.expSuites != null) {
                                    result.expSuites.put(suite.baseExpName, suite);
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                ABTestLog.printException(e);
            }
        }
        return result;
    }
}
