/*
 * Persists waiting purchases in a key-value store named bi_purchase, each one as JSON under its
 * order id. loadAll rebuilds the list from every stored entry and deletes the entries it cannot
 * read back. remove deletes by the same order-id key that save writes.
 */
package com.pay.billing.manager;

import android.content.Context;

import com.pay.billing.bean.BiPurchase;
import com.pay.billing.util.JsonUtil;
import com.pay.billing.util.KeyValueStore;
import com.pay.billing.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

class PurchaseCache {

    private KeyValueStore store;

    public PurchaseCache(Context context) {
        store = new KeyValueStore(context, "bi_purchase");
    }

    public List<BiPurchase> loadAll() {
        List<BiPurchase> list = new ArrayList<>();
        Map<String, ?> map = store.getAll();
        if (map != null && !map.isEmpty()) {
            List<String> invalidKeys = new ArrayList<>();
            Set<? extends Map.Entry<String, ?>> entries = map.entrySet();
            for (Map.Entry<String, ?> entry : entries) {
                boolean isEffect = false;
                Object value = entry.getValue();
                String key = entry.getKey();
                // A value that is not a String, or JSON that fails to parse, leaves isEffect
                // false, so its key is queued for removal. A parse failure is printed and never
                // thrown to the caller.
                if (value instanceof String) {
                    try {
                        BiPurchase puo = JsonUtil.fromJson((String) value, BiPurchase.class);
                        list.add(puo);
                        isEffect = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (!isEffect) {
                    invalidKeys.add(key);
                }
            }
            // drop entries that could not be deserialized
            for (String invalidKey : invalidKeys) {
                // Removal runs only after the whole map has been read, so the entry loop never
                // sees the store change under it.
                remove(invalidKey);
            }
        }
        return list;
    }

    public void save(BiPurchase puo) {
        try {
            // The key is the order id, so saving another purchase with the same order id targets
            // the same key. If building the JSON throws, the purchase is not stored and only a
            // warning is logged.
            store.put(puo.getOrderId(), JsonUtil.toJson(puo));
        } catch (IOException exception) {
            Logger.warn("enqueue: exception occur when build orderInfoExt json");
            exception.printStackTrace();
        }
    }

    public void remove(String orderId) {
        store.remove(orderId);
    }
}
