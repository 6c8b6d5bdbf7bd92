package com.pay.billing.manager.listener;

import com.pay.billing.bean.BiPurchaseInfo;

import java.util.List;

/** Told of the result of each purchase flow. */
public interface PurchaseCallback {
    /** @param finished true when the flow ended in the store window (no retry follows) */
    void onPurchaseFailed(int code, String sku, boolean finished);

    void onPurchaseSuccess(String token, List<BiPurchaseInfo> purchases);
}
