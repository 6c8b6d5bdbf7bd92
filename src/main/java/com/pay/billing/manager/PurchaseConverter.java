package com.pay.billing.manager;

import com.pay.billing.bean.BiPurchaseInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PurchaseConverter {

    /**
     * Convert purchases to internal structure.
     *
     * @param purchases purchases returned by the billing client
     * @param key       key used for purchase signature verification
     * @param verify    whether purchases failing signature verification are skipped
     * @return internal purchase information ready for building purchase record, or null if there are no purchases
     */
    static List<BiPurchaseInfo> convert(List<com.android.billingclient.api.Purchase> purchases, String key, boolean verify) {
        // Null or empty input returns null, not an empty list. Non-empty input where every
        // purchase is skipped returns an empty list.
        if (purchases == null || purchases.isEmpty()) {
            return null;
        }
        List<BiPurchaseInfo> goods = new ArrayList<>();
        for (com.android.billingclient.api.Purchase purchase : purchases) {
            try {
                // With verify false, every purchase is converted. An exception skips only the
                // purchase that raised it.
                if (!verify || verify(key, purchase)) {
                    goods.add(new BiPurchaseInfo(purchase.getOriginalJson(), purchase.getSignature()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return goods;
    }

    /**
     * Check the purchase signature is correct.
     *
     * @param purchase Includes signed data with key information.
     * @return true if the signature is valid, false otherwise or on an I/O error.
     */
    public static boolean verify(String key, com.android.billingclient.api.Purchase purchase) {
        // Only IOException is turned into false here. Other exceptions reach the caller, and
        // convert catches them per purchase.
        boolean b = false;
        try {
            b = SignatureVerifier.verify(key, purchase.getOriginalJson(), purchase.getSignature());
        } catch (IOException e) {
            // treated as a failed verification
        }
        return b;
    }

}
