package com.pay.billing;

import com.pay.billing.manager.PurchaseManager;

/** Short access to the purchase tools BillingKit installed. */
public final class BillingKitTools {
    private BillingKitTools() {
    }

    public static PurchaseManager purchase() {
        return BillingKit.getTools();
    }
}
