/*
 * Describes one experiment: its name, state code, attribute, diversion, join time and its own
 * parameters. It also converts between state codes and their text names. Codes 1 to 5 map to
 * "prefetch", "need-sync", "synced", "abandon-not-synced" and "abandon-and-synced"; unknown input
 * maps to 0 or to the empty string. Other handlers read and overwrite `expState` directly.
 */
package com.cloud.sdk.abtest;

import android.text.TextUtils;

import java.util.HashMap;

class ExpMeta {
    public String expName;
    public int expState;
    public int expAttribute;
    public String diversion;
    public long joinTimestamp;
    public HashMap<String,ExpParamData> params = new HashMap<String,ExpParamData>();

    public ExpMeta(){ }

    /**
     * Comparison is exact and case-sensitive, and null or unrecognised text gives 0.
     */
    static int parseExpState(String stateStr) {
        if (TextUtils.equals(stateStr, "prefetch")) {
            return 1;
        } else if (TextUtils.equals(stateStr, "need-sync")) {
            return 2;
        } else if (TextUtils.equals(stateStr, "synced")) {
            return 3;
        } else if (TextUtils.equals(stateStr, "abandon-not-synced")) {
            return 4;
        } else if (TextUtils.equals(stateStr, "abandon-and-synced")) {
            return 5;
        }

        return 0;
    }
    /**
     * The inverse of `parseExpState` for codes 1 to 5; 0 or any other code gives the empty string.
     */
    static String expStateName(int state) {
        if (state == 1) {
            return "prefetch";
        } else if (state == 2) {
            return "need-sync";
        } else if (state == 3) {
            return "synced";
        } else if (state == 4) {
            return "abandon-not-synced";
        } else if (state == 5) {
            return "abandon-and-synced";
        }

        return "";
    }

    public ExpMeta(String expName, int expState, int expAttribute, String diversionName,
                   long joinTimestamp) {
        this.expName = expName;
        this.expState = expState;
        this.expAttribute = expAttribute;
        this.diversion = diversionName;
        this.joinTimestamp = joinTimestamp;
    }
    @Override
    public String toString() {
        return "ExpMeta{" +
                "expName='" + expName + '\'' +
                ", expState=" + expState +
                ", expAttribute=" + expAttribute +
                ", diversion='" + diversion + '\'' +
                ", joinTimestamp=" + joinTimestamp +
                ", params=" + params +
                '}';
    }
}
