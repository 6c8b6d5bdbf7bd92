/*
 * Maps a sync result string to a code: "ack" gives 0, "reject" gives 1, anything else, including
 * null, gives 2.
 */
package com.cloud.sdk.abtest;

import android.text.TextUtils;

class AckCodeParser {
    static int parseAckCode(String syncResult) {
        if (TextUtils.equals(syncResult, "ack")) {
            return 0;
        } else if (TextUtils.equals(syncResult, "reject")) {
            return 1;
        } else {
            return 2;
        }
    }
}
