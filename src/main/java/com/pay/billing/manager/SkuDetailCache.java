/*
 * Persists SkuDetailsBean objects as JSON in a KeyValueStore named "bi_sku_detail", keyed by
 * product id, and stamps each one with its fetch time when saved.
 */
package com.pay.billing.manager;

import android.content.Context;
import android.text.TextUtils;

import com.pay.billing.bean.SkuDetailsBean;
import com.pay.billing.util.JsonUtil;
import com.pay.billing.util.KeyValueStore;

import java.io.IOException;

class SkuDetailCache {
    private KeyValueStore store;

    public SkuDetailCache(Context context) {
        store = new KeyValueStore(context, "bi_sku_detail");
    }

    public void saveSkuDetail(SkuDetailsBean skuDetail) {
        // A null bean or an empty product id is skipped, since the id is the storage key.
        if (skuDetail != null && !TextUtils.isEmpty(skuDetail.getProductId())) {
            try {
                // The caller's bean is changed: its fetch time is set before it is serialized.
                skuDetail.setFetchTime(System.currentTimeMillis());
                store.putString(skuDetail.getProductId(), JsonUtil.toJson(skuDetail));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public SkuDetailsBean loadSkuDetail(String skuId) {
        // A missing id yields the empty default, which goes to JsonUtil; null is returned when
        // parsing throws or when the store returns null.
        String data = store.getString(skuId, "");
        if (data != null) {
            try {
                return JsonUtil.fromJson(data, SkuDetailsBean.class);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }
}
