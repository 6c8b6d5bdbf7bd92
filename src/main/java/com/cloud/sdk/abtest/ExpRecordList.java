/*
 * Wraps a list of `ExpRecord` entries, which starts empty.
 */
package com.cloud.sdk.abtest;

import java.util.ArrayList;

class ExpRecordList {
    public ArrayList<ExpRecord> expRecords;

    ExpRecordList() {
        expRecords = new ArrayList<ExpRecord>();
    }
}
