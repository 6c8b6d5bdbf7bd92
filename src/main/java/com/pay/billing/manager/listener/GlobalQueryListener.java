package com.pay.billing.manager.listener;

import com.pay.billing.bean.BiPurchaseInfo;

import java.util.List;

/**
 * Told of the purchases a query found (code 0 = OK). The billing manager reports through
 * onQueryResult, the purchase manager's global hook through onQueryComplete; a listener
 * implements whichever one it handles, the others hand over to it.
 */
public interface GlobalQueryListener {
    default void onQueryComplete(int code, List<BiPurchaseInfo> purchases) {
        onQueryResult(code, purchases);
    }

    default void onQueryResult(int code, List<BiPurchaseInfo> purchases) {
        onGlobalOrdersQueried(code, purchases);
    }

    default void onGlobalOrdersQueried(int code, List<BiPurchaseInfo> purchases) {
    }
}
