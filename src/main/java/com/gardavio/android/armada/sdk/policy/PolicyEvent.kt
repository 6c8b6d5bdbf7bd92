/*
 * Names each recorded policy event with its SQLite table and the uri path that PolicyProvider maps
 * back to that table.
 */
package com.gardavio.android.armada.sdk.policy

import android.content.Context
import android.net.Uri

enum class PolicyEvent(val tableName: String, val policyPath: String) {
    Request("request_records", "/policy_request"),
    Fill("fill_records", "/policy_fill"),
    NoFill("no_fill_records", "/policy_no_fill"),
    Impression("impression_records", "/policy_impression"),
    Click("click_records", "/policy_click"),
    FastClick("fast_click_records", "/policy_fast_click");

    internal fun getUri(context: Context): Uri {
        // The authority starts with the host app's package name.
        return Uri.parse("content://${context.packageName}.com.gardavio.android.armada.policy$policyPath")
    }
}
