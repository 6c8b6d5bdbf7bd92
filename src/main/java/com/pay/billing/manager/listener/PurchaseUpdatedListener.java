package com.pay.billing.manager.listener;

import com.pay.billing.bean.BiPurchaseInfo;

import java.util.List;

/** A purchase flow callback in billing terms: an error code, or the orders bought. */
public interface PurchaseUpdatedListener extends PurchaseCallback {
    void onBillingError(int error, String skuId, boolean isFinished);

    void onBillingSuccess(String skuId, List<BiPurchaseInfo> orderDetail);

    @Override
    default void onPurchaseFailed(int code, String sku, boolean finished) {
        onBillingError(code, sku, finished);
    }

    @Override
    default void onPurchaseSuccess(String token, List<BiPurchaseInfo> purchases) {
        onBillingSuccess(token, purchases);
    }
}
