/*
 * Pairs a bid payload with a unit id; either may be null.
 */
package com.gardavio.android.armada.api

data class BidExtraInfo(var payload: String?, var unitId: String?)
