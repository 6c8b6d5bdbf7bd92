/*
 * Remembers each product's type in a KeyValueStore named "bi_sku_type", keyed by product id; empty
 * ids are not stored.
 */
package com.pay.billing.manager;

import android.content.Context;
import android.text.TextUtils;

import com.pay.billing.util.KeyValueStore;

class SkuTypeCache {
    private KeyValueStore store;

    public SkuTypeCache(Context context) {
        store = new KeyValueStore(context, "bi_sku_type");
    }

    public void saveSkuType(String productId, String skuType) {
        if (TextUtils.isEmpty(productId)) {
            return;
        }
        store.putString(productId, skuType);
    }

    public String getSkuType(String productId) {
        // Any stored value other than "subs", including a missing entry, reads back as "inapp".
        String sku = store.getString(productId, "");
        return TextUtils.equals(sku, "subs")
                ? "subs" : "inapp";
    }
}
