package com.pay.billing.manager.listener;

/** Told of the result of acknowledging a purchase (response code and purchase token). */
public interface QueryListener {
    default void onQueryResult(int code, String purchaseToken) {
        onAcknowledgeResult(code, purchaseToken);
    }

    void onAcknowledgeResult(int code, String purchaseToken);
}
