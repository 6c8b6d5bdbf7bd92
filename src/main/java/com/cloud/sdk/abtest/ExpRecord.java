package com.cloud.sdk.abtest;

/** One experiment reported in a sync: state 0 joined (with its join time), 1 abandoned. */
class ExpRecord {
    final String expName;
    final int expAttribute;
    final int state;
    long joinTimestamp;

    ExpRecord(String expName, int expAttribute, int state) {
        this.expName = expName;
        this.expAttribute = expAttribute;
        this.state = state;
    }
}
