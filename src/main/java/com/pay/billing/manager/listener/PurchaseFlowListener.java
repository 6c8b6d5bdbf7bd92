package com.pay.billing.manager.listener;

/** Told of the result of consuming a purchase (response code and purchase token). */
public interface PurchaseFlowListener {
    default void onFlowResult(int code, String purchaseToken) {
        onConsumeResult(code, purchaseToken);
    }

    void onConsumeResult(int code, String purchaseToken);
}
